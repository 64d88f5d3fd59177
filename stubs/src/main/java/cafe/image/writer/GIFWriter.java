/*
 * Stand-in for the animated GIF writer of the ICAFE image library (cafe.image.writer.GIFWriter), which no
 * registry here serves. Only what com.welrania.via.utils.GIFWriter calls; the frames are written with
 * ImageIO's GIF writer.
 */
package cafe.image.writer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class GIFWriter {

	/** Writes one animated GIF: a frame per call, each shown for its delay; the animation loops. */
	public class Streamer {
		private final ImageWriter writer;
		private final ImageOutputStream ios;

		Streamer(final OutputStream out) throws IOException {
			this.writer = ImageIO.getImageWritersByFormatName("gif").next();
			this.ios = ImageIO.createImageOutputStream(out);
			this.writer.setOutput(this.ios);
			this.writer.prepareWriteSequence(null);
		}

		public void addFrame(final BufferedImage img, final int delayMS) throws IOException {
			final IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
			final String format = meta.getNativeMetadataFormatName();
			final IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
			final IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
			gce.setAttribute("disposalMethod", "none");
			gce.setAttribute("userInputFlag", "FALSE");
			gce.setAttribute("transparentColorFlag", "FALSE");
			gce.setAttribute("delayTime", Integer.toString(Math.max(0, delayMS / 10)));
			gce.setAttribute("transparentColorIndex", "0");
			root.appendChild(gce);
			final IIOMetadataNode appExts = new IIOMetadataNode("ApplicationExtensions");
			final IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
			loop.setAttribute("applicationID", "NETSCAPE");
			loop.setAttribute("authenticationCode", "2.0");
			loop.setUserObject(new byte[] { 1, 0, 0 });
			appExts.appendChild(loop);
			root.appendChild(appExts);
			meta.mergeTree(format, root);
			writer.writeToSequence(new IIOImage(img, null, meta), null);
		}

		public void close() throws IOException {
			writer.endWriteSequence();
			ios.close();
			writer.dispose();
		}
	}

	public Streamer writeAnimatedGIF(final OutputStream out) throws IOException {
		return new Streamer(out);
	}
}

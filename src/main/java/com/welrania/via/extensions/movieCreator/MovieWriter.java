package com.welrania.via.extensions.movieCreator;

import ch.randelshofer.media.avi.AVIOutputStream;
import ch.randelshofer.media.quicktime.QuickTimeWriter;

import com.welrania.utils.UncheckedIOException;
import com.welrania.via.utils.GIFWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.prores.ProresEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

/**
 * This class provides the ability to create a movie with a certain encoding from a set of frames.
 * Release all file locks by calling {@link #close()}.
 */
public class MovieWriter {
    private static final Logger log = LogManager.getLogger(MovieWriter.class);

    /**
     * Marker image that tells the worker threads to stop
     */
    private static final BufferedImage SENTINEL = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

    /**
     * The encoding of the movie
     */
    public enum Encoding {
        /** JPEG encoding in a QuickTime container (.mov) */
        MOV_JPEG,
        /** PNG encoding in a QuickTime container (.mov) */
        MOV_PNG,
        /** Animation encoding in a QuickTime container (.mov) */
        MOV_ANIMATION,

        /** JPEG encoding in a AVI container (.avi) */
        AVI_JPEG,
        /** PNG encoding in a AVI container (.avi) */
        AVI_PNG,

        /**
         * H264 encoding, will create a MP4 container (.mp4) regardless of the output file value.
         */
        JCODEC_H264,
        /** GIF encoding, will create a GIF movie (.gif) */
        GIF,
        /** Apples proRes format, will create a MP4 container (.mp4) regardless of the output file value */
        PRORES,
        /** ffmpeg&H264 encoding */
        FFMPEG_H264,
        /** ffmpeg&VP9 encoding */
        FFMPEG_VP9,
        /** ffmpeg&AV1 encoding */
        FFMPEG_AV1,
    }

    /** Default quality for a movie */
    private float quality = 0.9f;
    /** The movie writer, it writes and closes the outputFile */
    private final FrameWriter writer;
    /** number of frames added to the video */
    private int frameCounter = 0;
    /** Scaling factor for the images, 1 means no scaling. */
    private double scaling = 1d;
    /** Background color for the image, {@code null} if no color should be used. */
    private Color backgroundColor = null;

    /**
     * Threads that prepare a frame for writing, e.g. scaling or background color.
     * If the image already has the target size, there is no backgroundColor set and it is of type
     * {@link BufferedImage#TYPE_INT_RGB}, the scaling/background draw operation is skipped for the images.
     */
    private final Thread[] imagePrepareThreads = new Thread[2];
    /** The queue for all images that are not prepared yet */
    private final LinkedBlockingDeque<MovieWriter.Frame> imagePrepareQueue = new LinkedBlockingDeque<>(10);

    /**
     * Threads that encode the prepared frames.
     */
    private final Thread[] imageEncodeThreads = new Thread[2];
    /** The queue for all images that are not encoded yet */
    private final LinkedBlockingDeque<MovieWriter.Frame> imageEncodeQueue = new LinkedBlockingDeque<>(10);

    /** This thread writes the encoded frames in order to the output file.
     */
    private final Thread frameWriterThread;
    /** Stores the frames that need to be written to disk. */
    private final LinkedBlockingDeque<MovieWriter.Frame> frameWriterQueue = new LinkedBlockingDeque<>(10);

    private static final int alphaR = 255;
    private static final int alphaG = 255;
    private static final int alphaB = 255;

    /**
     * Create a new movie.
     * @param encoding The encoding format of the new movie.
     * @param fps frames per second of the movie.
     * @param outputFile The storage location of the movie
     */
    public MovieWriter(Encoding encoding, double fps, File outputFile) {
        this.outputFile = outputFile;
        switch (encoding) {
            case MOV_JPEG:
            case MOV_PNG:
            case MOV_ANIMATION:
            case AVI_JPEG:
            case AVI_PNG:
            case JCODEC_H264:
            case GIF:
            case PRORES:
            case FFMPEG_H264:
            case FFMPEG_VP9:
            case FFMPEG_AV1:
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                FrameWriter writer;
                switch (encoding) {
                    case MOV_JPEG:
                    case MOV_PNG:
                    case MOV_ANIMATION:
                        writer = new QtWriter(this.outputFile, fps, encoding);
                        break;
                    case AVI_JPEG:
                    case AVI_PNG:
                        writer = new AviWriter(this.outputFile, fps, encoding);
                        break;
                    case JCODEC_H264:
                        writer = new H264Writer(this.outputFile, fps);
                        break;
                    case GIF:
                        writer = new GifMovieWriter(this.outputFile, fps);
                        break;
                    case PRORES:
                        writer = new ProResWriter(this.outputFile, fps);
                        break;
                    case FFMPEG_H264:
                    case FFMPEG_VP9:
                    case FFMPEG_AV1:
                        writer = new FFMpegWriter(this.outputFile, fps, encoding);
                        break;
                    default:
                        throw new IllegalArgumentException("Encoding not supported: " + encoding.toString());
                }

                this.writer = writer;
                this.writer.setQuality(quality);

                this.frameWriterThread = new Thread(new Writer(frameWriterQueue, writer), "img2movie-frameWriter");
                this.frameWriterThread.start();
                break;

            default: throw new IllegalArgumentException("Encoding not supported: " + encoding.toString());
        }
    }

    /**
     * Set the new quality for the current video.
     * @param quality Quality between 0 and 1. 1 is perfect and 0 is the lowest quality possible.
     */
    public void setQuality(float quality) {
        this.quality = quality;
        writer.setQuality(quality);
    }

    /**
     * Sets the scaling for images. 1 - no scaling 0.5 half the size, ...
     * For values not equal to one images are scaled.
     * @param scaling scaling factor for the images
     */
    public void setScaling(double scaling) {
        this.scaling = scaling;
    }

    /**
     * Paint color to set a background for a texture with alpha channel
     * @param color color for the background of an alpha texture. {@code null} to disable
     */
    public void setAddBackgroundForTransparency(Color color) {
        this.backgroundColor = color;
    }

    /**
     * Add a frame to your current movie
     * @param img frame to be added
     * @throws IOException Error writing data to the movie
     */
    public void addFrame(BufferedImage img) throws IOException {
        // The first frame fixes the target size and the background color for all later frames, so
        // setScaling and setAddBackgroundForTransparency only take effect if called before the
        // first addFrame.
        if (frameCounter == 0) {
            setup(img);
        }

        try {
            // Each frame is put on all three queues in the same order, so the writer thread sees
            // frames in frame-number order while preparation and encoding run in parallel. The
            // queues hold at most 10 frames each, so this call blocks while the pipeline is full.
            MovieWriter.Frame frame = new MovieWriter.Frame(frameCounter++, img);
            imagePrepareQueue.putLast(frame);
            // The encode queue may hand a frame to an encode thread before the frame is prepared;
            // the encoder then blocks on preparedImg until a preparation thread completes it.
            this.imageEncodeQueue.putLast(frame);
            this.frameWriterQueue.putLast(frame);
        } catch (InterruptedException e) {
            log.error("Problem adding frame to movie.", e);
        }
    }

    /**
     * Internally used setup method. Only activated after first frame
     * @param img first image that should be added to the movie
     */
    private void setup(BufferedImage img) {
        int width = img.getWidth();
        int height = img.getHeight();

        // Scaled size, rounded down to even numbers
        width = (int)((width * scaling) / 2) * 2;
        height = (int)((height * scaling) / 2) * 2;

        for (int i = 0; i < imagePrepareThreads.length; i++) {
            ImagePreparation imgPrepare = new ImagePreparation(imagePrepareQueue, width, height, this.backgroundColor);
            this.imagePrepareThreads[i] = new Thread(imgPrepare, "img2movie-imgPrepare-" + i);
            this.imagePrepareThreads[i].start();
        }

        for (int i = 0; i < imageEncodeThreads.length; i++) {
            ImageEncoding imgEncode = new ImageEncoding(imageEncodeQueue, writer);
            this.imageEncodeThreads[i] = new Thread(imgEncode, "img2movie-imgEncode-" + i);
            this.imageEncodeThreads[i].start();
        }
    }

    /**
     * Convert a list of images and add them to this movie.
     * This conversion will run asynchronously, the thread will be started immediately that operates on the images.
     * The movie is closed afterwards.
     * @param parentComponent parent of the progressbar.
     * @param files the movie will consist of the the content of all the files. The images will be added in the
     *     specified order.
     */
    public void batchConvert(Component parentComponent, File[] files) {
        SwingWorker<Object, Object> w = new SwingWorker<Object, Object>() {
            @Override
            protected Object doInBackground() {
                ProgressMonitor p = new ProgressMonitor(parentComponent,
                        "Creating " + MovieWriter.this.outputFile.getName(),
                        "Creating Movie...", 0, files.length);
                try {
                    for (int i = 0; i < files.length && !p.isCanceled(); i++) {
                        File f = files[i];
                        p.setNote("Processing " + f.getName());
                        p.setProgress(i);

                        BufferedImage fImg = ImageIO.read(f);
                        if (fImg != null) {
                            addFrame(fImg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    close();
                    p.close();
                }
                return null;
            }
        };

        w.execute();
    }

    /** The target file, where all images are encoded to a movie. */
    private final File outputFile;

    /**
     * Close the movie and release the file lock.
     */
    public void close() {
        try {
            // Two sentinels are queued because each preparation and each encode thread stops after
            // taking one sentinel. The writer thread stops at the first sentinel, and the second
            // one is left in its queue. Changing either thread count needs a matching number of
            // sentinels.
            for (int i = 0; i < Math.max(imagePrepareThreads.length, imageEncodeThreads.length); i++) {
                // Going through addFrame with frameCounter at 0 runs setup with the sentinel, so
                // closing a movie with no frames still starts the worker threads, which then take
                // the sentinels and stop.
                addFrame(SENTINEL);
            }

            // The writer must have written every frame before the sentinel before the FrameWriter
            // is closed. Otherwise frames still in flight would be written to a closed output.
            waitUntilFinished();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wait until the frame writer thread has finished, i.e. until all frames before the sentinel are written.<br>
     * In the case a thread gets interrupted while waiting, the method will return but the frames in
     * the buffer may not be exported completely.
     */
    void waitUntilFinished() {
        try {
            this.frameWriterThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Saves a counter and a frame within the same object */
    private static class Frame {
        final int frameNo;
        final BufferedImage img;
        final CompletableFuture<BufferedImage> preparedImg;
        final CompletableFuture<Object> encodedData;

        public Frame(int frameNo, BufferedImage img) {
            this.frameNo = frameNo;
            this.img = img;
            this.preparedImg = new CompletableFuture<>();
            this.encodedData = new CompletableFuture<>();
        }
    }


    private static class ImagePreparation implements Runnable {
        private final LinkedBlockingDeque<MovieWriter.Frame> frames;
        private final int width;
        private final int height;
        private final Color backgroundColor;

        public ImagePreparation(
                LinkedBlockingDeque<MovieWriter.Frame> frames, int width, int height, Color backgroundColor) {
            this.frames = frames;
            this.width = width;
            this.height = height;
            this.backgroundColor = backgroundColor;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    MovieWriter.Frame frame = frames.takeFirst();

                    // Sentinel frames never get a prepared image. This is only safe because encode
                    // and writer threads also stop on the sentinel and never wait on its futures.
                    if (frame.img == SENTINEL) {
                        return;
                    }

                    frame.preparedImg.complete(handleImage(frame.img));
                } catch (InterruptedException e) {
                    log.error("Problem preparing image.", e);
                }
            }
        }

        private BufferedImage handleImage(BufferedImage image) {
            // Fast path: the image is passed through without copying, so callers must not change
            // it after addFrame.
            if (image.getWidth() == width && image.getHeight() == height
                    && backgroundColor == null && image.getType() == BufferedImage.TYPE_INT_RGB) {
                return image;
            }

            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            if (backgroundColor != null) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, width, height);
            }
            // drawImage scales to the target size. With a background color it is painted first, so
            // transparent pixels show that color instead of black.
            g.drawImage(image, 0, 0, width, height, null);

            return img;
        }
    }

    private static class ImageEncoding implements Runnable {

        private final LinkedBlockingDeque<MovieWriter.Frame> frames;
        private final FrameWriter writer;

        public ImageEncoding(LinkedBlockingDeque<MovieWriter.Frame> frames, FrameWriter writer) {
            this.frames = frames;
            this.writer = writer;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    MovieWriter.Frame frame = frames.takeFirst();

                    if (frame.img == SENTINEL) {
                        return;
                    }

                    // encodeFrame blocks on the frame's preparedImg, so an encode thread may wait
                    // on a frame that a preparation thread has not reached yet.
                    writer.encodeFrame(frame);
                } catch (InterruptedException e) {
                    MovieWriter.log.error("Problem adding frame.", e);
                }
            }
        }
    }

    private static class Writer implements Runnable {

        private final LinkedBlockingDeque<MovieWriter.Frame> frames;
        private final FrameWriter writer;

        public Writer(LinkedBlockingDeque<MovieWriter.Frame> frames, FrameWriter writer) {
            this.frames = frames;
            this.writer = writer;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    MovieWriter.Frame frame = frames.takeFirst();

                    if(frame.img == SENTINEL) {
                        break;
                    }
                    // Only this single thread calls writeFrame, so the writers' sequential state
                    // (previous frame, timestamps, frame numbers) is not shared between threads.
                    writer.writeFrame(frame);
                } catch (IOException | InterruptedException e) {
                    MovieWriter.log.error("Problem adding frame.", e);
                }
            }
        }
    }

    /**
     * encodeFrame is called from several threads at once and has to complete frame.encodedData
     * (or, for FFmpeg, preparedImg). writeFrame is called in frame order from one thread and
     * blocks on that result.
     */
    private interface FrameWriter {
        void setQuality(float quality);
        void encodeFrame(Frame frame);
        void writeFrame(Frame frame) throws IOException;
        void close() throws IOException;
    }

    private static class QtWriter implements FrameWriter {
        private final File outputFile;
        private BufferedImage prevImg = null;
        private int[] prevData = null;
        private QuickTimeWriter qtOut = null;
        private int prevImgDuration = 0;
        private final QuickTimeWriter.VideoFormat format;
        private boolean opened = false;
        private final int timeScale;
        private static final int duration = 100;
        private int frameCount = 0;
        private float quality = 0.9f;

        QtWriter(File outputFile, double fps, Encoding encoding) {
            this.outputFile = outputFile;

            // The time scale has 100 units per frame, matching the per-frame duration of 100. For
            // example, 25 fps gives 2500 units per second.
            this.timeScale = (int)(fps * duration);

            switch (encoding) {
                case MOV_JPEG: format = QuickTimeWriter.VideoFormat.JPG; break;
                case MOV_PNG: format = QuickTimeWriter.VideoFormat.PNG; break;
                case MOV_ANIMATION: format = QuickTimeWriter.VideoFormat.RLE;  break;
                default:
                    throw new IllegalArgumentException("Encoding not supported: " + encoding.toString());
            }
        }

        @Override
        public void setQuality(float quality) {
            this.quality = quality;

            if (qtOut != null) {
                // TODO: Does setting a new quality have any effects? Same with the AVI encoder!
                qtOut.setCompressionQuality(0, quality);
            }
        }

        private void open(int width, int height) throws IOException {
            qtOut = new QuickTimeWriter(outputFile);
            qtOut.addVideoTrack(format, timeScale, width, height);
            // Every 30th written frame is a sync sample. Because repeated frames are merged, this
            // counts written frames, not input frames.
            qtOut.setSyncInterval(0, 30);
            qtOut.setCompressionQuality(0, quality);
            prevImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // prevData starts as a blank image but is only compared when frameCount > 0, so the
            // first frame is always taken as new.
            prevData = ((DataBufferInt)prevImg.getRaster().getDataBuffer()).getData();
            opened = true;
        }

        @Override
        public void encodeFrame(Frame frame) {
            try {
                BufferedImage img = frame.preparedImg.get();
                frame.encodedData.complete(img);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void writeFrame(Frame frame) throws IOException {
            try {
                BufferedImage img = (BufferedImage)frame.encodedData.get();
                if (!opened) {
                    open(img.getWidth(), img.getHeight());
                }

                // Identical consecutive frames are merged into one frame with a longer duration
                int[] data = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
                // Identical consecutive frames are written once with a summed duration. For
                // example, 3 equal frames become one frame of duration 300, i.e. 3 frame times. A
                // frame is only written once a different frame or close() follows.
                if (frameCount == 0 || !Arrays.equals(data, prevData)) {
                    if (prevImgDuration != 0) {
                        qtOut.writeFrame(0, prevImg, prevImgDuration);
                    }

                    prevImgDuration = duration;
                    prevData = data;
                    prevImg = img;
                } else {
                    prevImgDuration += duration;
                }
                frameCount++;
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void close() throws IOException {
            // The last pending frame is kept back until close, so skipping close loses it.
            if (prevImgDuration != 0) {
                qtOut.writeFrame(0, prevImg, prevImgDuration);
            }

            if (qtOut != null) {
                qtOut.close();
                qtOut = null;
            }
        }
    }

    private static class AviWriter implements FrameWriter {
        private AVIOutputStream aviOut = null;
        private final AVIOutputStream.VideoFormat format;
        private boolean opened = false;
        private final File outputFile;
        private final double fps;
        private float quality = 0.9f;

        AviWriter(File outputFile, double fps, Encoding encoding) {
            switch (encoding) {
                case AVI_JPEG: format = AVIOutputStream.VideoFormat.JPG; break;
                case AVI_PNG: format = AVIOutputStream.VideoFormat.PNG; break;
                default:
                    throw new IllegalArgumentException("Encoding not supported: " + encoding.toString());
            }

            this.outputFile = outputFile;
            this.fps = fps;
        }

        @Override
        public void setQuality(float quality) {
            this.quality = quality;

            if (aviOut != null) {
                aviOut.setVideoCompressionQuality(quality);
            }
        }

        private void open(int width, int height) throws IOException {
            // The number 24 is passed as the depth argument of AVIOutputStream.
            aviOut = new AVIOutputStream(outputFile, format, 24);
            aviOut.setTimeScale(1);
            // The frame rate is cut to an integer, so 29.97 fps becomes 29 fps.
            aviOut.setFrameRate((int)fps);
            aviOut.setVideoCompressionQuality(quality);
            aviOut.setVideoDimension(width, height);
            opened = true;
        }

        @Override
        public void encodeFrame(Frame frame) {
            try {
                BufferedImage img = frame.preparedImg.get();
                frame.encodedData.complete(img);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void writeFrame(Frame frame) throws IOException {
            try {
                BufferedImage img = (BufferedImage)frame.encodedData.get();
                if (!opened) {
                    open(img.getWidth(), img.getHeight());
                }
                aviOut.writeFrame(img);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void close() throws IOException {
            if (aviOut != null) {
                aviOut.close();
            }
        }
    }

    private static class H264Writer implements FrameWriter {
        private boolean opened = false;
        private final Rational fps;
        private long frameNo = 0L;
        private final SeekableByteChannel ch;
        private Transform transform;
        private H264Encoder encoder;
        private MuxerTrack outTrack;
        private final MP4Muxer muxer;
        private ByteBuffer out;
        private RateControl rateControl = new H264FixedRateControl(1024);
        private int timestamp;
        private final ObjectPool<EncoderContext> pool = new ObjectPool<EncoderContext>();

        H264Writer(File file, double fps) {
            // The fps is cut to an integer, e.g. 29.97 becomes 29 frames per second with a
            // timescale denominator of 1.
            this.fps = Rational.R((int)fps, 1);

            try {
                ch = NIOUtils.writableChannel(file);
                muxer = MP4Muxer.createMP4Muxer(ch, Brand.MP4);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            // There are ten pooled contexts, one more than the ten-frame queue capacity plus one.
            // encodeFrame blocks in borrowObject when all ten are in use until writeFrame returns
            // one.
            for (int i = 0; i < 10; i++) {
                pool.registerObject(new EncoderContext());
            }
        }

        @Override
        public void setQuality(float quality) {}

        /**
         * open is synchronized because both encode threads may see opened == false at the first
         * frame. The opened check inside keeps it to a single initialisation.
         */
        private synchronized void open(int width, int height) throws IOException {
            if (opened) return;

            encoder = new H264Encoder(rateControl);

            transform = ColorUtil.getTransform(ColorSpace.RGB, encoder.getSupportedColorSpaces()[0]);
            encoder.setKeyInterval(50);

            // This output buffer is reused for every frame. It holds 6 bytes per pixel, e.g.
            // 11,059,200 bytes for 1920x1080.
            out = ByteBuffer.allocate(width * height * 6);

            opened = true;

            this.outTrack = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.RGB));
        }

        @Override
        public void encodeFrame(Frame frame) {
            EncoderContext context = this.pool.borrowObject();
            try {
                final BufferedImage img = frame.preparedImg.get();
                if (!opened) {
                    open(img.getWidth(), img.getHeight());
                }

                // A pooled context keeps its picture between frames. This assumes all frames have
                // the size of the first frame, which setup guarantees.
                if (context.toEncode == null) {
                    context.toEncode = Picture.create(img.getWidth(), img.getHeight(), encoder.getSupportedColorSpaces()[0]);
                }

                Picture pic = MovieWriter.fromBufferedImageRGB8Bit(img, ColorSpace.RGB);
                // Perform conversion
                this.transform.transform(pic, context.toEncode);

                frame.encodedData.complete(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void writeFrame(Frame frame) throws IOException {
            try {
                EncoderContext context = (EncoderContext) frame.encodedData.get();
                out.clear();
                // Encoding happens here on the writer thread because the H.264 encoder carries
                // state between frames in order. The encode threads only convert colors.
                VideoEncoder.EncodedFrame result = encoder.encodeFrame(context.toEncode, out);
                // The context is returned only after encoding has read toEncode, so an encode
                // thread cannot overwrite it while it is still in use.
                this.pool.returnObject(context);
                outTrack.addFrame(Packet.createPacket(result.getData(), timestamp, fps.getNum(), fps.getDen(), frameNo,
                        result.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                // With the fps as num/1, the timestamp advances 1 per frame at a timescale of fps.
                timestamp += fps.getDen();
                frameNo += 1;
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void close() throws IOException {
            if (outTrack != null) {
                muxer.finish();
            }
            NIOUtils.closeQuietly(ch);
        }
    }

    private static class ProResWriter implements FrameWriter {
        private boolean opened = false;
        private final Rational fps;
        private long frameNo = 0L;
        private final SeekableByteChannel channel;
        private Transform transform;
        private ProresEncoder encoder;
        private MuxerTrack outTrack;
        private MP4Muxer muxer;
        private ByteBuffer out;
        private int timestamp;
        private ProresEncoder.Profile profile = ProresEncoder.Profile.STANDARD;
        private final ObjectPool<EncoderContext> pool = new ObjectPool<EncoderContext>();

        ProResWriter(File file, double fps) {
            this.fps = Rational.R((int) fps, 1);

            try {
                channel = NIOUtils.writableChannel(file);
                muxer = MP4Muxer.createMP4Muxer(channel, Brand.MP4);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            for (int i = 0; i < 10; i++) {
                pool.registerObject(new EncoderContext());
            }
        }

        @Override
        public void setQuality(float quality) {
            // Quality bands: below 0.25 gives PROXY, below 0.5 gives LT, below 0.75 gives
            // STANDARD, and the rest gives HQ. The profile is only read in open, so changes after
            // the first frame have no effect.
            if (quality < 0.25f) {
                profile = ProresEncoder.Profile.PROXY;
            } else if (quality < 0.5f) {
                profile = ProresEncoder.Profile.LT;
            } else if (quality < 0.75f) {
                profile = ProresEncoder.Profile.STANDARD;
            } else {
                profile = ProresEncoder.Profile.HQ;
            }
        }

        private synchronized void open(int width, int height) throws IOException {
            if(opened) return;

            encoder = new ProresEncoder(profile, false);
            transform = ColorUtil.getTransform(ColorSpace.RGB, encoder.getSupportedColorSpaces()[0]);
            out = ByteBuffer.allocate(width * height * 6);
            opened = true;

            this.outTrack = muxer.addVideoTrack(Codec.PRORES,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.RGB));
        }

        @Override
        public void encodeFrame(Frame frame) {
            EncoderContext context = this.pool.borrowObject();
            try {
                final BufferedImage img = frame.preparedImg.get();
                if (!opened) {
                    open(img.getWidth(), img.getHeight());
                }

                if (context.toEncode == null) {
                    context.toEncode = Picture.create(img.getWidth(), img.getHeight(),
                            encoder.getSupportedColorSpaces()[0]);
                }

                Picture pic = MovieWriter.fromBufferedImageRGB8Bit(img, ColorSpace.RGB);
                // Perform conversion
                this.transform.transform(pic, context.toEncode);

                frame.encodedData.complete(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void writeFrame(Frame frame) throws IOException {
            try {
                EncoderContext context = (EncoderContext) frame.encodedData.get();
                out.clear();
                VideoEncoder.EncodedFrame result = encoder.encodeFrame(context.toEncode, out);
                this.pool.returnObject(context);
                outTrack.addFrame(Packet.createPacket(result.getData(), timestamp, fps.getNum(), fps.getDen(), frameNo,
                        result.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                timestamp += fps.getDen();
                frameNo += 1;
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void close() throws IOException {
            if (outTrack != null) {
                muxer.finish();
            }
            NIOUtils.closeQuietly(channel);
        }
    }

    /**
     * Convert a source AWT image to Picture
     * @param src src
     * @param colorSpace colorSpace
     * @return picture
     */
    static Picture fromBufferedImageRGB8Bit(BufferedImage src, ColorSpace colorSpace) {
        Picture dst = Picture.create(src.getWidth(), src.getHeight(), colorSpace);
        fromBufferedImage8Bit(src, dst);
        return dst;
    }

    /**
     * Convert a source AWT image to Picture, transparent pixels are blended with white.
     * @param src src
     * @param dst dst
     */
    private static void fromBufferedImage8Bit(BufferedImage src, Picture dst) {
        byte[] dstData = dst.getPlaneData(0);

        // The output is packed 3 bytes per pixel in R, G, B order, and each value is shifted by
        // -128 into a signed byte. For example, 255 is stored as 127 and 0 as -128.
        for (int off = 0, i = 0; i < src.getHeight(); i++) {
            for (int j = 0; j < src.getWidth(); j++) {
                int rgb = src.getRGB(j, i);
                int alpha = (rgb >> 24) & 0xff;
                if (alpha == 0xff) {
                    dstData[off++] = (byte) (((rgb >> 16) & 0xff) - 128);
                    dstData[off++] = (byte) (((rgb >> 8) & 0xff) - 128);
                    dstData[off++] = (byte) ((rgb & 0xff) - 128);
                } else {
                    // Partly transparent pixels are blended with white (alphaR/G/B = 255). For
                    // example, red 200 at alpha 128 gives (200*128 + 255*127) >> 8 = 226, then 226
                    // - 128 = 98. Because of the shift by 8 instead of a division by 255, values
                    // come out slightly low.
                    int nalpha = 255 - alpha;
                    dstData[off++] = (byte) ((((rgb >> 16) & 0xff) * alpha + alphaR * nalpha >> 8) - 128);
                    dstData[off++] = (byte) ((((rgb >> 8) & 0xff) * alpha + alphaG * nalpha >> 8) - 128);
                    dstData[off++] = (byte) (((rgb & 0xff) * alpha + alphaB * nalpha >> 8) - 128);
                }
            }
        }
    }

    private static class EncoderContext {
        private Picture toEncode;
    }

    private static class GifMovieWriter implements FrameWriter {
        private final GIFWriter writer;
        private int delay;
        private int width = -1;
        private int height = -1;
        private boolean opened = false;

        GifMovieWriter(File file, double fps) {
            this.writer = new GIFWriter(file);
            // The delay is in milliseconds and cut to an integer, e.g. 30 fps gives 33 ms.
            this.delay = (int)(1000d/fps);
        }

        /** The gif movie writer does not use the quality parameter, at the moment */
        @Override
        public void setQuality(float quality) {
            /* empty */
        }

        private void open(int width, int height) {
            this.width = width;
            this.height = height;
            opened = true;
        }

        @Override
        public void encodeFrame(Frame frame) {
            try {
                BufferedImage img = frame.preparedImg.get();
                frame.encodedData.complete(img);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void writeFrame(Frame frame) {
            if (!opened) {
                // This uses the raw frame, not the prepared one, so scaling and background color
                // do not apply to GIF output.
                open(frame.img.getWidth(), frame.img.getHeight());
            }
            // TODO, scaling is disabled for the gif movies, the original frame is written.
            writer.addFrame(frame.img, delay);
        }

        @Override
        public void close() throws IOException {
            writer.close();
        }
    }

    public static class ObjectPool<T> {
        private LinkedBlockingQueue<T> pool = new LinkedBlockingQueue<>();

        public void registerObject(T object) {
            pool.add(object);
        }

        public T borrowObject() {
            try {
                // Blocks until an object is returned. Interruption is rethrown unchecked, which
                // the encoders catch and print.
                return pool.take();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        public void returnObject(T object) {
            if (object == null) {
                return;
            }

            pool.add(object);
        }
    }

    private static class FFMpegWriter implements FrameWriter {
        private static final int minCrfVP9 = 15;
        private static final int maxCrfVP9 = 35;
        private static final int minCrfx264 = 17;
        private static final int maxCrfx264 = 30;
        private static final int minCrfAV1 = 10;
        private static final int maxCrfAV1 = 40;

        /** Converter for alpha images */
        private static final ColorConvertOp convertToARGB = new ColorConvertOp(
                ColorModel.getRGBdefault().getColorSpace(), null);

        /** Movie settings */
        private final double fps;
        private float quality;
        private final File file;
        private final int codec;
        private final String codecName;
        private final RecorderConfigurator recorderConfigurator;
        private Map<String, String> videoOptions = new LinkedHashMap<>();

        /** Movie file objects */
        private boolean opened = false;
        private Java2DFrameConverter converter;
        private FFmpegFrameRecorder recorder;

        FFMpegWriter(File file, double fps, Encoding encoding) {
            this.fps = fps;
            this.file = file;
            BiFunction<Integer, Integer, RecorderConfigurator> defaultRecorderConfiguratorBuilder = (minCrf, maxCrf) ->
                    (recorder, width, height) -> {
                        // CRF depending on quality: 0 => maxCrf (detail loss), 1 => minCrf (no detail loss)
                        int crfRange = maxCrf - minCrf;
                        // For example, with VP9 (15..35) and quality 0.9: 15 + round(20 * 0.1) =
                        // 17. The quality is read when open runs, so only the value set before the
                        // first frame counts.
                        int crf = minCrf + Math.round(crfRange * (1f - quality));
                        recorder.setVideoBitrate(0);
                        recorder.setVideoQuality(crf);
                    };
            switch (encoding) {
                case FFMPEG_H264:
                    // MP4/H264
                    codec = 27;
                    codecName = null;
                    recorderConfigurator = (recorder, width, height) -> {
                        // H.264 uses a target bitrate instead of CRF, and quality 0 here turns off
                        // the quality setting in favour of the bitrate.
                        recorder.setVideoQuality(0);
                        recorder.setVideoBitrate(MovieWriter.calculateH264Bitrate(width, height, fps, quality));
                    };
                    break;
                case FFMPEG_VP9:
                    // WEBM/VP9
                    codec = 167;
                    codecName = null;
                    recorderConfigurator = defaultRecorderConfiguratorBuilder.apply(minCrfVP9, maxCrfVP9);
                    break;
                case FFMPEG_AV1:
                    // AV1
                    codec = 226;
                    codecName = null;
                    recorderConfigurator = defaultRecorderConfiguratorBuilder.apply(minCrfAV1, maxCrfAV1);
                    break;
                default:
                    codec = 0;
                    codecName = null;
                    recorderConfigurator = (recorder, width, height) -> {};
                    break;
            }
            // The quality is reset to 0.5 here, but the MovieWriter constructor calls setQuality
            // right after, so the initial value is 0.9.
            this.quality = 0.5f;
        }

        @Override
        public void setQuality(float quality) {
            this.quality = quality;
        }

        /**
         * Open the movie exporter, meaning it get's ready to receive data.<br>
         * Calls after the first one have no effect.
         * @param width width of a video frame
         * @param height height of a video frame
         * @throws IOException if the recorder cannot be started
         */
        private synchronized void open(int width, int height) throws IOException {
            if (this.opened) return;

            converter = new Java2DFrameConverter();
            recorder = FFmpegFrameRecorder.createDefault(file, width, height);
            if (codec != 0) {
                recorder.setVideoCodec(codec);
            } else {
                recorder.setVideoCodecName(codecName);
            }
            // YUV420P
            recorder.setPixelFormat(0);
            recorder.setFrameRate(fps);
            recorder.setVideoOptions(videoOptions);

            // Set options
            recorderConfigurator.configureRecorder(recorder, width, height);

            recorder.start();
            this.opened = true;
        }

        @Override
        public void encodeFrame(Frame frame) {
            try {
                final BufferedImage img = frame.preparedImg.get();

                if (img.getType() == BufferedImage.TYPE_INT_ARGB) {
                    // preparedImg is already completed at this point, so complete() has no effect.
                    // The ARGB conversion result is discarded, and writeFrame gets the prepared
                    // image as it is.
                    frame.preparedImg.complete(img);
                } else {
                    // Convert the image to ARGB
                    frame.preparedImg.complete(convertToARGB
                            .filter(img, new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB)));
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void writeFrame(Frame frame) {
            try {
                BufferedImage img = frame.preparedImg.get();
                if (!this.opened) {
                    open(img.getWidth(), img.getHeight());
                }
                // ARGB pixel format
                recorder.record(converter.convert(img), 25);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void close() throws IOException {
            if (recorder != null) {
                recorder.stop();
            }
            if (converter != null) {
                converter.close();
            }
        }
    }

    @FunctionalInterface
    private interface RecorderConfigurator {
        /**
         * Configures the recorder, using the parameters of the target video
         * @param recorder recorder to configure
         * @param width final image width of a video frame
         * @param height final image height of a video frame
         */
        void configureRecorder(FFmpegFrameRecorder recorder, int width, int height);
    }

    /**
     * Calculate a bitrate for the given parameters, considering the frame size and the frame rate of the movie.
     *
     * @param width image width of a single frame in the video in px
     * @param height image height of a single frame in the video in px
     * @param fps frames per second of the final video
     * @param quality quality between 0 and 1
     * @return target bits per second for the given parameters
     */
    public static int calculateH264Bitrate(int width, int height, double fps, float quality) {
        // Quality is mapped from 0..1 to 0.25..1. For example, quality 0 gives 0.25 and quality
        // 0.9 gives 0.925.
        double transformedQuality = (quality + 0.25d * (1d - quality));
        long pixelPerSecond = Math.round(width * height * fps);
        // For example, 1920x1080 at 25 fps with quality 1 gives 51,840,000 pixels per second / 2.5
        // = 20,736,000 bit/s. The int result overflows for very large frames or high fps.
        double recommendedBitRate = pixelPerSecond * transformedQuality / 2.5d;
        return (int) Math.round(recommendedBitRate);
    }
}

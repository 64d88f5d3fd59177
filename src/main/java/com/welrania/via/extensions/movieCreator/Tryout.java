/*
 * Manual benchmark that collects the .png files in a fixed screenshot folder, sorts them by name
 * and encodes them at 60 fps into eleven movies. These are one JCodec H.264 movie, four FFmpeg
 * H.264 movies at qualities 0.0, 0.2, 0.5 and 0.8, and three each of VP9 and AV1 at 0.2, 0.5 and
 * 0.8. Each MovieWriter is created, given a quality except the JCodec one, and handed the files
 * through batchConvert. waitUntilFinished is then called on it before the next writer is created.
 */
package com.welrania.via.extensions.movieCreator;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Tryout {

    private static final Logger LOG = LogManager.getLogger(Tryout.class);

    public static void main(String[] args) {
        File imgDir = new File("/Users/sampleuser/Desktop/screenshots/screenshots-2024-01-02_13-53-25");
        // listFiles returns null if the folder is missing or cannot be read, and Arrays.stream
        // then throws NullPointerException.
        File[] files = Arrays.stream(imgDir.listFiles()).filter(f -> f.getName().endsWith(".png")).collect(Collectors.toList()).toArray(new File[0]);
        // Plain String order, so frame numbers need zero padding: "img10.png" sorts before
        // "img2.png".
        Arrays.sort(files, (f1,f2) -> f1.getName().compareTo(f2.getName()));

        // Runs exactly once, with i = 0, which appears in every output name.
        for (int i=0;i<1;i++) {

            LOG.info("JCodec H264");
            // No setQuality call, so this writer keeps whatever quality MovieWriter uses by
            // default.
            MovieWriter mw = new MovieWriter(MovieWriter.Encoding.JCODEC_H264, 60.0, new File("/Users/sampleuser/tmp/xx_jcodec_h264_"+i+".mp4"));
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("OpenH264");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_H264, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_h264_"+i+"_0.0.mp4"));
            // Each output name carries the same quality value that setQuality receives.
            mw.setQuality(0.0f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("OpenH264");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_H264, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_h264_"+i+"_0.2.mp4"));
            mw.setQuality(0.2f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("OpenH264");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_H264, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_h264_" + i + "_0.5.mp4"));
            mw.setQuality(0.5f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("OpenH264");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_H264, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_h264_"+i+"_0.8.mp4"));
            mw.setQuality(0.8f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("VP9");
            // The VP9 and AV1 outputs go to .webm files, while the H.264 outputs use .mp4.
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_VP9, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_vp9_"+i+"_0.2.webm"));
            mw.setQuality(0.2f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("VP9");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_VP9, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_vp9_"+i+"_0.5.webm"));
            mw.setQuality(0.5f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("VP9");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_VP9, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_vp9_"+i+"_0.8.webm"));
            mw.setQuality(0.8f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("AV1");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_AV1, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_av1_"+i+"_0.2.webm"));
            mw.setQuality(0.2f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("AV1");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_AV1, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_av1_"+i+"_0.5.webm"));
            mw.setQuality(0.5f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();

            LOG.info("AV1");
            mw = new MovieWriter(MovieWriter.Encoding.FFMPEG_AV1, 60.0, new File("/Users/sampleuser/tmp/xx_ffmpeg_av1_"+i+"_0.8.webm"));
            mw.setQuality(0.8f);
            mw.batchConvert(null, files);
            mw.waitUntilFinished();
        }
        LOG.info("done.");
    }

}

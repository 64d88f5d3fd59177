/*
 * Holds the movie recorder and converter settings and keeps them mirrored into a configuration
 * group as string parameters. The constructor reads each known key from the group and falls back
 * to the field defaults when a key is absent. Each setter updates the field and writes the new
 * value straight back under the same key, so the group always holds the latest choice. Only the
 * two converter directory setters are public; the other setters are limited to this package.
 */
package com.welrania.via.extensions.movieCreator.prefs;

import com.welrania.via.extensions.movieCreator.MovieWriter.Encoding;
import com.welrania.via.io.config.Group;

public class RecorderPrefs
{
    /**
     * The backing group is read once in the constructor and then written on every setter call; the
     * getters read only the fields.
     */
    private Group prefsData;
    
    /**
     * These defaults apply only when the group has no value for the key: H.264 through the first
     * encoder, 24 frames per second and quality 0.55.
     */
    private Encoding encoding               = Encoding.JCODEC_H264;
    private int fps                         = 24;
    private float quality                   = 0.55f;

    private String outputDir                = "";
    private String convertInputDir          = "";
    private String convertOutputDir         = "";
    
    public RecorderPrefs(final Group prefsGroup)
    {
        this.prefsData = prefsGroup;
        
        // Any other stored text must match an Encoding constant name exactly, since valueOf throws
        // IllegalArgumentException for an unknown name.
        String encString = prefsData.getParamValue("encoding");
        if (encString != null) {
            // legacy value "H264" maps to the ffmpeg encoder
            if (encString.equals("H264"))
                encoding = Encoding.FFMPEG_H264;
            else
                encoding    = Encoding.valueOf(encString);
        }
        
        String fpsString = prefsData.getParamValue("fps");
        // A stored value such as "30" gives 30 fps; non-numeric text throws NumberFormatException
        // and stops construction.
        if (fpsString != null)
            fps     = Integer.parseInt(fpsString);
        
        String outputDirValue = prefsData.getParamValue("outputDir");
        if (outputDirValue != null)
            outputDir = outputDirValue; 
            
        String convertInputDirValue = prefsData.getParamValue("convertInputDir");
        if (convertInputDirValue != null)
            convertInputDir = convertInputDirValue; 
        
        String convertOutputDirValue = prefsData.getParamValue("convertOutputDir");
        if (convertOutputDirValue != null)
            convertOutputDir = convertOutputDirValue;
        
        String qualityValue = prefsData.getParamValue("quality");
        if (qualityValue != null)
            quality = Float.parseFloat(qualityValue);
    }
    
    public Encoding getEncoding()
    {
        return encoding;
    }

    public int getFps()
    {
        return fps;
    }
    
    public float getQuality()
    {
        return quality;
    }
    
    
    public String getOutputDir()
    {
        return outputDir;
    }

    
    void setEncoding(final Encoding encoding)
    {
        this.encoding = encoding;
        // The value is stored as the enum's toString text, which the constructor later passes back
        // to valueOf.
        prefsData.addParam("encoding", this.encoding.toString());
    }

    void setFps(final int fps)
    {
        this.fps = fps;
        // Stored as decimal text, for example 25 becomes "25", matching what Integer.parseInt
        // reads on the next load.
        prefsData.addParam("fps", Integer.toString(this.fps));
    }
    

    void setOutputDir(final String outputDir)
    {
        this.outputDir = outputDir;
        // Empty strings are stored as given; the constructor only skips null values, so an empty
        // directory round-trips as empty.
        prefsData.addParam("outputDir", this.outputDir);
    }

    public void setConvertInputDir(final String convertInputDir)
    {
        this.convertInputDir = convertInputDir;
        prefsData.addParam("convertInputDir", this.convertInputDir);
    }

    public void setConvertOutputDir(final String convertOutputDir)
    {
        this.convertOutputDir = convertOutputDir;
        prefsData.addParam("convertOutputDir", this.convertOutputDir);
    }

    public String getConvertInputDir()
    {
        return convertInputDir;
    }

    public String getConvertOutputDir()
    {
        return convertOutputDir;
    }

            
    void setQuality(final float quality)
    {
        this.quality = quality;
        // Float.toString keeps the float's shortest form, so 0.55f is saved as "0.55" and reads
        // back through Float.parseFloat to the same value.
        prefsData.addParam("quality", Float.toString(this.quality));
    }

}

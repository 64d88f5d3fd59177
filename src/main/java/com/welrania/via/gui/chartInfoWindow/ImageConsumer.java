/*
 * Callback that receives each BufferedImage, for example those passed in by
 * AnimatedChartExporter.generateImages.
 */
package com.welrania.via.gui.chartInfoWindow;

import java.awt.image.BufferedImage;

public interface ImageConsumer {
    
    public void handleImage(BufferedImage img);
}

/*
 * Builds a row of controls above a chart: two text fields for the export size in pixels, preset to
 * 800 by 600, and PNG, PDF and GIF buttons. Each button's listener first asks getFile for a target
 * through a save dialog. It then parses the two fields and has the chart paint itself at that
 * size: onto an ARGB image for PNG, onto a Swing2PDF page for PDF, or frame by frame through the
 * AnimatedChartExporter into a GIFWriter. getFile keeps its own recent folder in the model's
 * preferences under the key "chartinfo".
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.scharts.api.SChart;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.utils.GIFWriter;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has different buttons that allow saving of a graph to a variety of file formats
 */
class SChartOptionsPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(SChartOptionsPanel.class);

    private final ViaModel model;
    private final SChart chart;
    /**
     * May be null; the constructor then hides and disables the GIF button and never gives it a
     * listener.
     */
    private final AnimatedChartExporter animatedChartExporter;
    /**
     * Read only when a button is pressed, so each export uses whatever text the field holds at
     * that moment.
     */
    private final JTextField width;
    private final JTextField height;
    
    /**
     * Creates a new panel
     * 
     * @param component
     *            The chart to export
     */
    public SChartOptionsPanel(SChart component, AnimatedChartExporter chartExporter, ViaModel model) {
        this.model = model;
        this.chart = component;
        this.animatedChartExporter = chartExporter;
        setOpaque(false);

        final JLabel lblExport = new JLabel("Export");
        
        width = new JTextField();
        width.setText("800");
        width.setColumns(5);
        
        final JLabel lblX = new JLabel("x");
        
        height = new JTextField();
        height.setText("600");
        height.setColumns(5);
        
        final JLabel lblPx = new JLabel("px");

        JButton btnPng = new JButton("PNG");
        btnPng.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                final File file = getFile("png", "Image Files, *.png");
                if (file != null) {
                    // Parsing runs after the dialog and outside any try, so text such as "800px"
                    // makes parseInt throw NumberFormatException only after a file was chosen.
                    final int width = Integer.parseInt(SChartOptionsPanel.this.width.getText());
                    final int height = Integer.parseInt(SChartOptionsPanel.this.height.getText());
                    // TYPE_INT_ARGB keeps an alpha channel, so areas the chart leaves unpainted
                    // stay transparent in the PNG; a width or height of 0 or less makes this
                    // constructor throw IllegalArgumentException.
                    BufferedImage bImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = bImg.createGraphics();

                    // The chart fills the whole image at the typed size, e.g. 800 by 600 pixels.
                    chart.paint(g2, width, height);
                    try {
                        ImageIO.write(bImg, "png", file);
                    } catch (IOException e1) {
                        // A write failure is printed to standard error and the listener returns
                        // normally.
                        e1.printStackTrace();
                    }
                }
            }
        });
        
        JButton btnPdf = new JButton("PDF");
        btnPdf.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File file = getFile("pdf", "Adobe PDF, *.pdf");
                if (file != null) {

                    int width = Integer.parseInt(SChartOptionsPanel.this.width.getText());
                    int height = Integer.parseInt(SChartOptionsPanel.this.height.getText());
                    try {
                        // The stream is closed by Swing2PDF.close, not here.
                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file), 32768);
                        // The page size in PDF units equals the typed pixel size, e.g. 800 by 600.
                        Swing2PDF pdf = new Swing2PDF(output, width, height);
                        chart.paint(pdf.getGraphics2D(), width, height);
                        // Must follow paint, since close disposes the Graphics2D and only then
                        // places the drawn content on the page.
                        pdf.close();
                    } catch (Exception e1) {
                        // Catches any failure while creating, drawing or closing the PDF and only
                        // logs it; the size parsing above is outside this try.
                        log.error(e1);
                    }
                }
            }
        });

        JButton btnGif = new JButton("GIF");

        // Places every control in one row in the order label, width, "x", height, "px", PNG, PDF,
        // GIF, and aligns them on their baselines vertically; the trailing gap may shrink to zero
        // or grow to take extra width.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(lblExport)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(width, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(lblX)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(height, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(lblPx)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnPng)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnPdf)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnGif)
                    .addContainerGap(0, Short.MAX_VALUE))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblExport)
                    .addComponent(width, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblX)
                    .addComponent(height, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblPx)
                    .addComponent(btnPng)
                    .addComponent(btnPdf)
                    .addComponent(btnGif))
        );
        setLayout(groupLayout);
        
        // The layout already holds btnGif, so it is hidden and disabled rather than removed.
        if (animatedChartExporter == null) {
            btnGif.setVisible(false);
            btnGif.setEnabled(false);
        } else {
            btnGif.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    final File file = getFile("gif", "GIF Animation, *.gif");
                    if (file != null) {
                        final int width = Integer.parseInt(SChartOptionsPanel.this.width.getText());
                        final int height = Integer.parseInt(SChartOptionsPanel.this.height.getText());
                        
                        // When showSettings returns false, no GIFWriter is created and nothing is
                        // exported.
                        if (animatedChartExporter.showSettings()) {
                            GIFWriter writer = new GIFWriter(file);
                            animatedChartExporter.generateImages(width, height, new ImageConsumer() {
                                
                                @Override
                                public void handleImage(BufferedImage image) {
                                    // Each image the exporter produces becomes one GIF frame, with
                                    // 300 passed to addFrame as its delay.
                                    writer.addFrame(image, 300);
                                }
                            });
                            writer.close();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Returns the file picked in a save dialog filtered to one extension, or null if none was
     * picked. On success the parent folder is stored, so the next chart export opens there.
     */
    File getFile(String fileEnding, String description) {
        final ViaFileChooser dlg = new ViaFileChooser();
        dlg.addFileFilter(fileEnding, description, fileEnding);
        
        // Use a different path than for the other export (CSV, Table,...)
        dlg.setInitialDirectory(model.getPreferences().getRecentPath("chartinfo"));
        
        // A null result means no file; every caller checks for it before exporting.
        File f = dlg.saveFile();

        if (f != null) {
            // update recent path, only remember the folder
            model.getPreferences().setRecentPath("chartinfo", f.getParentFile().getAbsolutePath());
        }
        return f;
    }
}

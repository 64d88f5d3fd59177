/*
 * Renders ten variants of a MatrixLinearFlowChart from one 4x5 matrix and five stop labels into
 * 800x600 images, writing each one to its own PNG in the working directory. Every method follows
 * the same sequence: create the image and chart, set the labels and data, apply the variant's
 * styling, call paint with the image's size, then write the file. The variants differ in colours,
 * fonts, offsets, overlap mode, totals display and label rotation, and some also set sublabels.
 * main runs all ten in turn, and they share no state.
 */
package com.welrania.scharts.demo;

import com.welrania.scharts.matrixflow.MatrixLinearFlowChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

class MatrixLinearFlow {
    /**
     * Minimal render that sets only the labels and data and leaves every other option at its
     * default.
     */
    private static void standard() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stop 3","Stop 4","Stop 5");
        // Four rows against five columns, with non-zero values only where the column index exceeds
        // the row index; the last column receives from every row. For example, row 0 sums to 1+1+5
        // = 7 and column 4 sums to 5+2+1+3 = 11.
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        // The width and height are given as literals that match the 800x600 image, so resizing the
        // image also means changing these two numbers.
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowsChart_standard.png"));
    }
    /**
     * Exercises most of the styling setters at once: sublabels, a three-colour arc gradient, a
     * background colour, title and subtitle, custom fonts, point radius, offsets, insets, and
     * totals with per-element colours.
     */
    private static void colorful() throws IOException {
        // This is the only variant that uses a TYPE_4BYTE_ABGR image; all the others use
        // TYPE_INT_ARGB.
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_4BYTE_ABGR);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stop 3","Stop 4","Stop 5");
        chart.setSublabels("id=1.111","id=2.222","id=3.333","id=4.444","id=5.555");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        chart.setArcGradient(Color.RED,Color.YELLOW,Color.GREEN);
        chart.setBackgroundColor(Color.LIGHT_GRAY);
        chart.setTitle("MatrixFlowChart");
        chart.setSubtitle("A colorful example with many custom settings");
        // Both fonts come from Font.decode with a family name and are then restyled through
        // deriveFont, bold for the subtitle and italic for the labels.
        chart.setSubtitleFont(Font.decode("Serif").deriveFont(Font.BOLD));
        chart.setLabelFont(Font.decode("Monospaced").deriveFont(Font.ITALIC));
        chart.setPointRadius(7);
        chart.setLabelOffset(35);
        chart.setSublabelOffset(45);
        chart.setInsets(50,10);
        chart.setTotalsOffset(20);
        chart.setShowTotals(true);
        // These colours are built with the single-int Color constructor, which ignores the top
        // byte, so all five are fully opaque.
        chart.setTitleColor(new Color(0xFF0000));
        chart.setSubtitleColor(new Color(0xFFFF00));
        chart.setLabelColor(new Color(0x00FF00));
        chart.setSublabelColor(new Color(0x00FFFF));
        chart.setTotalsColor(new Color(0x0000FF));
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowChart_colorful.png"));
    }
    /**
     * A single arc colour replaces the default colouring, and a title is added.
     */
    private static void black() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stop 3","Stop 4","Stop 5");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        // With hasalpha true, the top byte 0x7f gives alpha 127 out of 255, so the arcs are drawn
        // in roughly half-transparent black.
        chart.setArcColor(new Color(0x7f000000,true));
        chart.setTitle("MatrixFlowChart");
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowChart_black.png"));
    }

    /**
     * Same data with overlapping turned off and totals shown; the variants below build on this
     * setup.
     */
    private static void nonOverlapping() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stop 3","Stop 4","Stop 5");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        chart.setOverlapping(false);
        chart.setShowTotals(true);
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowsChart_nonOverlapping.png"));
    }
    private static void nonOverlapping_black() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stop 3","Stop 4","Stop 5");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        chart.setOverlapping(false);
        // An alpha of 0xAF, which is 175 out of 255, makes these black arcs more opaque than the
        // 127 used in black().
        chart.setArcColor(new Color(0xAF000000,true));
        chart.setShowTotals(true);
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowsChart_nonOverlapping_black.png"));
    }

    private static void nonOverlapping_colorful() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stop 3","Stop 4","Stop 5");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        chart.setOverlapping(false);
        // Uses the same red-yellow-green gradient as colorful(), but without the other styling
        // changes.
        chart.setArcGradient(Color.RED,Color.YELLOW,Color.GREEN);
        chart.setShowTotals(true);
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowsChart_nonOverlapping_colorful.png"));
    }


    /**
     * Rotates the labels by -45 and uses one long label and one long sublabel, so the rotated text
     * is longer than the rest.
     */
    private static void nonOverlapping_rotated_m45() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stopopopopop 3","Stop 4","Stop 5");
        chart.setSublabels("id=1.111","id=2.222","id=3.333","id=4.44444444444","id=5.555");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        chart.setOverlapping(false);
        chart.setLabelRotation(-45);
        chart.setShowTotals(true);
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowsChart_rotated_m45.png"));
    }
    /**
     * Mirrors the -45 case at +45 with the same long third label, but sets no sublabels.
     */
    private static void nonOverlapping_rotated_p45() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stopopopopop 3","Stop 4","Stop 5");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        chart.setOverlapping(false);
        chart.setLabelRotation(45);
        chart.setShowTotals(true);
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowsChart_rotated_p45.png"));
    }
    /**
     * Rotates the labels by -90 and sets no sublabels.
     */
    private static void nonOverlapping_rotated_m90() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stopopopopop 3","Stop 4","Stop 5");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        chart.setOverlapping(false);
        chart.setLabelRotation(-90);
        chart.setShowTotals(true);
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowsChart_rotated_m90.png"));
    }
    /**
     * Rotates the labels by +90 and sets the long sublabels again, so the two ±90 cases differ in
     * both angle and sublabels.
     */
    private static void nonOverlapping_rotated_p90() throws IOException {
        BufferedImage img = new BufferedImage(800,600,BufferedImage.TYPE_INT_ARGB);
        MatrixLinearFlowChart chart = new MatrixLinearFlowChart();
        chart.setLabels("Stop 1","Stop 2","Stopopopopop 3","Stop 4","Stop 5");
        chart.setSublabels("id=1.111","id=2.222","id=3.333","id=4.44444444444","id=5.555");
        chart.setData(
                new double[][]{
                        {0, 1, 1, 0, 5},
                        {0, 0, 4, 7, 2},
                        {0, 0, 0, 3, 1},
                        {0, 0, 0, 0, 3},
                }
        );
        chart.setOverlapping(false);
        chart.setLabelRotation(90);
        chart.setShowTotals(true);
        chart.paint((Graphics2D) img.getGraphics(),800, 600);
        ImageIO.write(img,"png",new File("MatrixFlowsChart_rotated_p90.png"));
    }

    /**
     * Each call creates and writes its own image, so the renders run independently and any one of
     * them can be removed without affecting the rest.
     */
    public static void main(String[] args) throws IOException {
        standard();
        colorful();
        black();
        nonOverlapping();
        nonOverlapping_black();
        nonOverlapping_colorful();
        nonOverlapping_rotated_m45();
        nonOverlapping_rotated_p45();
        nonOverlapping_rotated_m90();
        nonOverlapping_rotated_p90();
    }
}

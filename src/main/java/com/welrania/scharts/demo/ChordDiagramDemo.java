/*
 * Renders three chord diagrams from one 5x5 matrix into 1600x1200 ARGB images and saves each as a
 * PNG in the working directory. Each method builds a fresh ChordDiagram, sets data, labels and
 * styling through setters, paints onto the image's Graphics2D at the image's own width and height,
 * then writes the file. Because nothing is shared between the methods, main simply runs them one
 * after another.
 */
package com.welrania.scharts.demo;

import com.welrania.scharts.chord.ChordDiagram;
import com.welrania.utils.symbols.Symbols;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

class ChordDiagramDemo {

    /**
     * Baseline render: the numbers are shown and the incoming and outgoing sides both get a
     * triangle symbol, with sizes of equal magnitude and opposite sign.
     */
    private static void standard() throws IOException {
        BufferedImage img = new BufferedImage(1600,1200,BufferedImage.TYPE_INT_ARGB);

        ChordDiagram chart = new ChordDiagram();
        // The five rows and five columns line up with the five labels below; the diagonal is zero
        // except in the fourth row, whose fourth entry is 5. Row sums run 3, 24, 21, 23 and 10.
        chart.setData(new double[][]{
                {  0,  1,  2,  0,  0},
                {  5,  0, 10,  2,  7},
                {  1,  2,  0, 10,  8},
                {  1,  4,  3,  5, 10},
                {  0, 10,  0,  0,  0},
        },null);
        chart.setLabels(new String[] {"Bus 1","Bus 2","Bus 3","S-Bahn","Ende/Start"});
        chart.setGapSize(70);
        chart.setTitle("Hello World");
        chart.setSubtitle("foo bar baz");
        chart.setIncomingSymbol(Symbols.TRIANGLE,5);
        chart.setOutgoingSymbol(Symbols.TRIANGLE,-5);
        chart.setShowNumbers(true);
        // The image is written right after this call, so any setter called after painting would
        // not show up in the saved file.
        chart.paint((Graphics2D) img.getGraphics(), img.getWidth(), img.getHeight());


        ImageIO.write(img,"png",new File("ChordDiagram_standard.png"));
    }

    /**
     * Uses the same matrix and settings as standard(), but passes setData a five-entry boolean
     * array, one entry per label, in which only the second entry is false.
     */
    private static void standard_filtered() throws IOException {
        BufferedImage img = new BufferedImage(1600,1200,BufferedImage.TYPE_INT_ARGB);

        ChordDiagram chart = new ChordDiagram();
        chart.setData(new double[][]{
                {  0,  1,  2,  0,  0},
                {  5,  0, 10,  2,  7},
                {  1,  2,  0, 10,  8},
                {  1,  4,  3,  5, 10},
                {  0, 10,  0,  0,  0},
        },null,new boolean[]{true,false,true,true,true});
        chart.setLabels(new String[] {"Bus 1","Bus 2","Bus 3","S-Bahn","Ende/Start"});
        chart.setGapSize(70);
        chart.setTitle("Hello World");
        chart.setSubtitle("foo bar baz");
        chart.setIncomingSymbol(Symbols.TRIANGLE,5);
        chart.setOutgoingSymbol(Symbols.TRIANGLE,-5);
        chart.setShowNumbers(true);
        chart.paint((Graphics2D) img.getGraphics(), img.getWidth(), img.getHeight());


        ImageIO.write(img,"png",new File("ChordDiagram_standard_filtered.png"));
    }

    /**
     * Uses the same matrix and labels without symbols, with number display and colours both turned
     * off.
     */
    private static void monochrome() throws IOException {
        BufferedImage img = new BufferedImage(1600,1200,BufferedImage.TYPE_INT_ARGB);

        ChordDiagram chart = new ChordDiagram();
        chart.setData(new double[][]{
                {  0,  1,  2,  0,  0},
                {  5,  0, 10,  2,  7},
                {  1,  2,  0, 10,  8},
                {  1,  4,  3,  5, 10},
                {  0, 10,  0,  0,  0},
        },null);
        chart.setLabels(new String[] {"Bus 1","Bus 2","Bus 3","S-Bahn","Ende/Start"});
        chart.setGapSize(70);
        chart.setTitle("Hello World");
        chart.setSubtitle("foo bar baz");
        chart.setShowNumbers(false);
        chart.setUseColors(false);
        chart.paint((Graphics2D) img.getGraphics(), img.getWidth(), img.getHeight());

        ImageIO.write(img,"png",new File("ChordDiagram_monochrome.png"));
    }


    /**
     * Each call owns its chart and image, so changing the order only changes which PNG is written
     * first.
     */
    public static void main(String[] args) throws IOException {
        standard();
        standard_filtered();
        monochrome();
    }

}

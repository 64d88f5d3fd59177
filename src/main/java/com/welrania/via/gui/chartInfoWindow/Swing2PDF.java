/*
 * Wraps a one-page PDF whose page matches the given width and height, and hands out a Graphics2D
 * that draws into a template of the same size. Callers draw through getGraphics2D and then call
 * close once. close places the template at the page origin, finishes the document and closes the
 * stream given to the constructor.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Swing2PDF {
private static final Logger log = LogManager.getLogger(Swing2PDF.class);
    
    private final OutputStream out;
    private final Graphics2D g2;
    private final Document document;
    private final PdfContentByte cb;
    private final PdfTemplate tp;

    public Swing2PDF(OutputStream out, int width, int height) {
        this.out = out;
        final Rectangle pagesize = new Rectangle(width, height); 
        document = new Document(pagesize);
        final PdfWriter writer;
        try {
            writer = PdfWriter.getInstance(document, out);
        } catch (DocumentException e) {
            // Wraps the checked DocumentException so the constructor declares no exception.
            throw new RuntimeException(e);
        }
        document.addCreator("Welrania Via");
        document.open();
        
        cb = writer.getDirectContent();
        tp = cb.createTemplate(width, height);
        g2 = tp.createGraphics(width, height, new DefaultFontMapper());
    }
    
    public Graphics2D getGraphics2D() {
        return g2;
    }

    public void close() {
        // Disposing first ends drawing into the template before the template is placed on the
        // page.
        g2.dispose();
        cb.addTemplate(tp, 0, 0);

        document.close();
        try {
            out.close();
        } catch (IOException e) {
            log.error("Could not close stream: ", e);
        }
    }
}

// Replacement for libharu's Java PdfPage (the native library is not available here): a working
// page built on Apache PDFBox. Coordinates are PDF points with the origin at the bottom-left.
// Text is Helvetica at the size given by setFontSize; images are drawn at (x, y) with size w x h.
package org.libharu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PdfPage {
    public enum Size { A4 }
    public enum Direction { PORTRAIT }
    public enum TextAlign { LEFT }

    private static final float A4_WIDTH = 595.276f;
    private static final float A4_HEIGHT = 841.89f;
    private static final PDType1Font FONT = PDType1Font.HELVETICA;

    private final PDDocument doc;
    private final PDPage page = new PDPage(new PDRectangle(A4_WIDTH, A4_HEIGHT));
    private final boolean compress;
    private PDPageContentStream content;
    private float fontSize = 12f;

    PdfPage(PDDocument doc, boolean compress) {
        this.doc = doc;
        this.compress = compress;
        doc.addPage(page);
    }

    public void setSize(Size size, Direction direction) {
        page.setMediaBox(new PDRectangle(A4_WIDTH, A4_HEIGHT));
    }

    public float getWidth() {
        return page.getMediaBox().getWidth();
    }

    public float getHeight() {
        return page.getMediaBox().getHeight();
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    public float getTextWidth(String text) throws IOException {
        return FONT.getStringWidth(text) / 1000f * fontSize;
    }

    public void beginText() throws IOException {
        stream().beginText();
    }

    public void endText() throws IOException {
        stream().endText();
    }

    /** Draws one line of text starting at left, with the baseline placed so the glyphs stay in the band bottom..top. */
    public void textRect(float left, float top, float right, float bottom, String text, TextAlign align)
            throws IOException {
        float ascent = FONT.getFontDescriptor().getAscent() / 1000f * fontSize;
        float baseline = Math.max(bottom, top - ascent);
        PDPageContentStream cs = stream();
        cs.setFont(FONT, fontSize);
        cs.setTextMatrix(Matrix.getTranslateInstance(left, baseline));
        cs.showText(text);
    }

    public void drawJpegImage(byte[] jpeg, float x, float y, float width, float height) throws IOException {
        draw(JPEGFactory.createFromByteArray(doc, jpeg), x, y, width, height);
    }

    public void drawPngImage(byte[] png, float x, float y, float width, float height) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException("not a readable PNG image");
        draw(LosslessFactory.createFromImage(doc, image), x, y, width, height);
    }

    private void draw(PDImageXObject image, float x, float y, float width, float height) throws IOException {
        stream().drawImage(image, x, y, width, height);
    }

    private PDPageContentStream stream() throws IOException {
        if (content == null) {
            content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, compress);
        }
        return content;
    }

    /** Closes the page's content stream; called by PdfDocument before saving. */
    void finish() throws IOException {
        if (content != null) {
            content.close();
            content = null;
        }
    }
}

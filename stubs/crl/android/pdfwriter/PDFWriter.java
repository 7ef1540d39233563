// Replacement for crl.android.pdfwriter.PDFWriter (library not available here): a working writer
// built on Apache PDFBox. Pages are 595 x 842 points; addImage draws a Bitmap, re-encoded as JPEG,
// at one point per pixel with its bottom-left corner at (fromLeft, fromBottom); asString returns
// the saved PDF with each byte mapped to one ISO-8859-1 char.
package crl.android.pdfwriter;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PDFWriter {
    private static final PDRectangle PAGE_SIZE = new PDRectangle(595, 842);

    private final PDDocument doc = new PDDocument();
    private PDPage page;

    public PDFWriter() {
        newPage();
    }

    public void newPage() {
        page = new PDPage(PAGE_SIZE);
        doc.addPage(page);
    }

    public void addImage(int fromLeft, int fromBottom, Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        try {
            PDImageXObject image = JPEGFactory.createFromByteArray(doc, jpeg.toByteArray());
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true)) {
                cs.drawImage(image, fromLeft, fromBottom, bitmap.getWidth(), bitmap.getHeight());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String asString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            doc.save(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}

// Replacement for libharu's Java PdfDocument (the native library is not available here): a
// working document built on Apache PDFBox. Pages are A4 portrait until setSize is called;
// saveToFile writes the PDF, close releases it.
package org.libharu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    private final PDDocument doc = new PDDocument();
    private final List<PdfPage> pages = new ArrayList<>();
    // libharu modes are bit flags (15 = compress everything); 0 leaves page content uncompressed.
    private int compressionMode;

    public static PdfDocument createPdf() {
        return new PdfDocument();
    }

    public void setCompressionMode(int mode) {
        compressionMode = mode;
    }

    public PdfPage addPage() {
        PdfPage page = new PdfPage(doc, compressionMode != 0);
        pages.add(page);
        return page;
    }

    public void saveToFile(String path) throws IOException {
        for (PdfPage page : pages) page.finish();
        doc.save(path);
    }

    public void close() throws IOException {
        for (PdfPage page : pages) page.finish();
        doc.close();
    }
}

/*
 * Stand-in for Qoppa's com.qoppa.pdfPrint.PDFPrint, which prints a PDF file: hands on to PDFBox
 * (org.apache.pdfbox:pdfbox 2.0.x, PDFPageable/PDFPrintable). getVersion gives PDFBox's version.
 */
package com.qoppa.pdfPrint;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.apache.pdfbox.util.Version;

import com.qoppa.pdf.PDFException;
import com.qoppa.pdf.PrintSettings;

public class PDFPrint implements Printable {

    private final PDDocument document;
    private PrintSettings settings = new PrintSettings(true, false, true, true);

    /** Opens the PDF file; password is for an encrypted file (none is read here). */
    public PDFPrint(String fileName, Object password) throws PDFException {
        try {
            document = PDDocument.load(new File(fileName));
        } catch (IOException e) {
            throw new PDFException("Can't read " + fileName + ": " + e.getMessage(), e);
        }
    }

    /** The licence key of the library: none is needed, none is kept. */
    public static void setKey(String key) {
    }

    public static String getVersion() {
        return "PDFBox " + Version.getVersion();
    }

    public void setPrintSettings(PrintSettings settings) {
        this.settings = settings;
    }

    private Printable printable() {
        Scaling scaling = settings.shrinkToMargins && settings.expandToMargins ? Scaling.SCALE_TO_FIT
                : settings.shrinkToMargins ? Scaling.SHRINK_TO_FIT
                : settings.expandToMargins ? Scaling.STRETCH_TO_FIT : Scaling.ACTUAL_SIZE;
        return new PDFPrintable(document, scaling, false, 0, settings.centerInPage);
    }

    /** The document's pages, each on paper of its own size, printed with the settings. */
    public Pageable getPageable(PrinterJob job) {
        final PDFPageable pages = new PDFPageable(document, settings.autoRotate ? Orientation.AUTO : Orientation.PORTRAIT);
        final Printable printable = printable();
        return new Pageable() {
            public int getNumberOfPages() {
                return pages.getNumberOfPages();
            }

            public PageFormat getPageFormat(int pageIndex) {
                return pages.getPageFormat(pageIndex);
            }

            public Printable getPrintable(int pageIndex) {
                return printable;
            }
        };
    }

    public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
        return printable().print(g, format, pageIndex);
    }
}

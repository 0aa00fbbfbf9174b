/*
 * Stand-in for Qoppa's com.qoppa.pdf.PDFException: a PDF can't be read or printed.
 */
package com.qoppa.pdf;

public class PDFException extends Exception {

    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}

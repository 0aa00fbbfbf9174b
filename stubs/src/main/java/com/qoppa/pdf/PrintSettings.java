/*
 * Stand-in for Qoppa's com.qoppa.pdf.PrintSettings: how PDF pages are put on the paper: shrunk to
 * fit the printable area ("page fit"), expanded to fill it, turned to the paper's orientation,
 * centred on it.
 */
package com.qoppa.pdf;

public class PrintSettings {

    public final boolean shrinkToMargins;
    public final boolean expandToMargins;
    public final boolean autoRotate;
    public final boolean centerInPage;

    public PrintSettings(boolean shrinkToMargins, boolean expandToMargins, boolean autoRotate, boolean centerInPage) {
        this.shrinkToMargins = shrinkToMargins;
        this.expandToMargins = expandToMargins;
        this.autoRotate = autoRotate;
        this.centerInPage = centerInPage;
    }
}

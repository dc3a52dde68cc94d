/*
 * Carries the values a PDF.js web view page needs: the shared web-view context parameters plus a
 * PDF URL, a preview title, a row value and a file path.
 */
package com.prirarix.pctool.knowl.dto;

import com.prirarix.pctool.basic.ui.component.webview.BaseWebViewContextParams;

/**
 *
 * pdfjs参数JavaBean
 *
 */
public class PdfJsParams extends BaseWebViewContextParams {

    private String pdfUrl;
    private String previewTitle;

    private String row;
    private String filePath;

    public String getPdfUrl() {
        return pdfUrl;
    }

    /**
     * Each setter returns this, so callers can fill the parameters in one chained expression such
     * as new PdfJsParams().setPdfUrl(u).setPreviewTitle(t).
     */
    public PdfJsParams setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
        return this;
    }

    public String getPreviewTitle() {
        return previewTitle;
    }

    public PdfJsParams setPreviewTitle(String previewTitle) {
        this.previewTitle = previewTitle;
        return this;
    }

    public String getRow() {
        return row;
    }

    public PdfJsParams setRow(String row) {
        this.row = row;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public PdfJsParams setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }
}

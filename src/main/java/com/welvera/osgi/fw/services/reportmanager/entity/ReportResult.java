/*
 * The outcome of one report generation: its state and, once DONE, the bytes and names.
 */
package com.welvera.osgi.fw.services.reportmanager.entity;

/**
 * A mutable holder that the report manager fills in; a caller can receive it while it is RUNNING
 * and see it change later.
 */
public class ReportResult {

    /**
     * The array is stored and returned as given, without copying.
     */
    private byte[] report;
    /**
     * Only state is volatile, so another thread calling getState sees each new value once it is
     * set.
     */
    private volatile ReportState state;
    private String fileName;
    private String displayName;

    public byte[] getReport() {
        return report;
    }

    public void setReport(byte[] report) {
        this.report = report;
    }

    public ReportState getState() {
        return state;
    }

    public void setState(ReportState state) {
        this.state = state;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}

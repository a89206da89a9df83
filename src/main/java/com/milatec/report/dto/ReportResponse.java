/*
 * Adds a report type to the label and report name given to ReportDetail's constructor; all are set
 * once, at construction.
 */
package com.milatec.report.dto;

public class ReportResponse extends ReportDetail {
    private String reportType;

    public ReportResponse(String label, String reportName, String reportType) {
        super(label, reportName);
        this.reportType = reportType;
    }

    // Getters
    public String getReportType() {
        return reportType;
    }
}

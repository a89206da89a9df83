/*
 * Holds a display label and a report file name; the grouped listing sets the label to the file
 * name with ".jasper" removed.
 */
package com.milatec.report.dto;

public class ReportDetail {
    private String label;
    private String reportName;

    public ReportDetail(String label, String reportName) {
        this.label = label;
        this.reportName = reportName;
    }

    // Getters
    public String getLabel() {
        return label;
    }

    public String getReportName() {
        return reportName;
    }
}

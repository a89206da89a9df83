package com.milatec.report.dto;

public class ReportResponse {
    private String label;
    private String reportName;
    private String reportType;

    public ReportResponse(String label, String reportName, String reportType) {
        this.label = label;
        this.reportName = reportName;
        this.reportType = reportType;
    }

    // Getters
    public String getLabel() {
        return label;
    }

    public String getReportName() {
        return reportName;
    }

    public String getReportType() {
        return reportType;
    }
}

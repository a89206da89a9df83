/*
 * Carries a company name and a report type, readable only through getters.
 */
package com.milatec.report.dto;

public class CompanyRequest {
    private String companyName;
    private String reportType;

    // Getters
    public String getCompanyName() {
        return companyName;
    }

    public String getReportType() {
        return reportType;
    }
}

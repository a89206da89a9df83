/*
 * Exposes HTTP endpoints for generating reports, fetching rendered HTML pages and listing
 * per-company report files, and hands all real work to ReportService. A generate request is
 * checked field by field against fixed allow-lists before anything is rendered. HTML output is
 * written by the service to a temporary folder and returned as a URL that the GET endpoint later
 * serves from that same folder; PDF, XLSX and CSV are streamed straight into the servlet response
 * instead. The HTML URLs resolve only because TEMP_DIR here is built the same way as the service's
 * folder.
 */
package com.milatec.report.controller;

import com.milatec.report.dto.CompanyRequest;
import com.milatec.report.dto.ReportDetail;
import com.milatec.report.dto.ReportResponse;
import com.milatec.report.service.ReportService;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/reports")
public class ReportController {
    private final ReportService reportService;
    /**
     * Resolves to the JVM temp directory plus tp_reports, for example /tmp/tp_reports on a typical
     * Linux setup.
     */
    private final static String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/tp_reports";
    /**
     * Allow-list for the 'type' field; matching is exact and case-sensitive, so 'guide' is
     * rejected while 'Guide' passes.
     */
    private static final String[] ALLOWED_DOCUMENT_TYPES = {
        "Guide", "Receipt", "Warehouse", "LoadUnit", "Consolidated", 
        "Lockers", "Invoice", "Location", "Payment", "Dashboard", 
        "Pickup", "ShippingRequests"
    };
    
    /**
     * Allow-list for 'format'; compared case-sensitively, so 'PDF' is rejected here before the
     * service's case-insensitive handling is ever reached.
     */
    private static final String[] ALLOWED_DOCUMENT_FORMATS = {
        "html", "pdf", "xlsx", "csv"
    };

    @Autowired
    public ReportController(ReportService reportService) {
        this.reportService = reportService;
    }

    /**
     * Linear, case-sensitive membership test; value must be non-null, which every caller ensures
     * by checking for null or blank first.
     */
    private boolean validateAllowedValue(String value, String[] allowedValues) {
        for (String allowedValue : allowedValues) {
            if (value.equals(allowedValue)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Builds a 400 Bad Request whose JSON body carries an 'error' category and a human-readable
     * 'message'.
     */
    private ResponseEntity<?> createErrorResponse(String error, String message) {
        Map<String, String> errorResponse = new HashMap<>();
        errorResponse.put("error", error);
        errorResponse.put("message", message);
        return ResponseEntity.badRequest().body(errorResponse);
    }

    @PostMapping("/generate")
    public ResponseEntity<?> generateReport(
            HttpServletResponse response,
            @RequestBody Map<String, Object> requestBody
    ) throws Exception {
        try {
            // Each field is cast directly from the parsed JSON, so a non-string value such as a
            // number for 'name' raises ClassCastException, which falls through to the catch block
            // and is rethrown.
            String company = (String) requestBody.get("company");
            String type = (String) requestBody.get("type");
            String name = (String) requestBody.get("name");
            String format = (String) requestBody.get("format");
            // params may be absent; it then stays null and the service starts from an empty
            // parameter map.
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) requestBody.get("params");
            
            // Checks run in a fixed order (company, name, type, format), so each request reports
            // only the first failing field.
            if(company == null || company.trim().isEmpty()) {
                return createErrorResponse("Required parameter", "The 'company' parameter cannot be null or empty");
            }
            
            if(name == null || name.trim().isEmpty()) {
                return createErrorResponse("Required parameter", "The 'name' parameter cannot be null or empty");
            }
            
            if(type == null || type.trim().isEmpty()) {
                return createErrorResponse("Required parameter", "The 'type' parameter cannot be null or empty");
            }
            
            // Validation uses the untrimmed value: a type of ' Guide' passes the blank check above
            // but fails here.
            boolean isValidType = validateAllowedValue(type, ALLOWED_DOCUMENT_TYPES);
            if(!isValidType) {
                return createErrorResponse("Invalid value", "The 'type' parameter must be one of the following values: " + 
                    String.join(", ", ALLOWED_DOCUMENT_TYPES));
            }
            
            if(format == null || format.trim().isEmpty()) {
                return createErrorResponse("Required parameter", "The 'format' parameter cannot be null or empty");
            }
            
            boolean isValidFormat = validateAllowedValue(format, ALLOWED_DOCUMENT_FORMATS);
            if(!isValidFormat) {
                return createErrorResponse("Invalid value", "The 'format' parameter must be one of the following values: " + 
                    String.join(", ", ALLOWED_DOCUMENT_FORMATS));
            }
            
            // For pdf, xlsx and csv the service writes the report bytes and closes the response
            // stream itself, so the empty 200 returned afterwards adds no body of its own.
            if(format.equalsIgnoreCase("html")) {
                String reportUrl = reportService.generateReport(company, type, name, params, format);
                Map<String, String> responseBody = new HashMap<>();
                responseBody.put("url", reportUrl);
                return ResponseEntity.ok(responseBody);
            } else {
                reportService.generateReport(response, company, type, name, params, format);
                return ResponseEntity.ok().build();
            }
        } catch (Exception e) {
            // Check if the exception is related to a missing Jasper file
            if (e.getMessage() != null && e.getMessage().contains("Could not find Jasper file")) {
                // Matched by message text: the service's 'Could not find Jasper file' exception
                // becomes 404 with the resolved template path appended, while a missing subreport
                // or YAML entry uses other wording and is rethrown.
                Map<String, String> errorResponse = new HashMap<>();
                errorResponse.put("error", "Report not found");
                errorResponse.put("message", "The requested report does not exist in the system " + e.getMessage());
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(errorResponse);
            }
            // Re-throw other exceptions
            throw e; 
        }
    }

    /**
     * Serves a previously generated HTML page from the temp folder by file name; pages already
     * removed by the service's periodic sweep (older than an hour) answer 404.
     */
    @GetMapping("/html/{filename}")
    public ResponseEntity<Resource> getHtmlReport(
            @PathVariable String filename
    ) {
        try {
            Path filePath = Paths.get(TEMP_DIR, filename);
            Resource resource = new UrlResource(filePath.toUri());

            if (resource.exists() && resource.isReadable()) {
                return ResponseEntity.ok()
                        .header("Content-Type", "text/html")
                        .body(resource);
            } else {
                return ResponseEntity.notFound().build();
            }
        } catch (Exception e) {
            // Any failure while building the path or resource, such as a malformed file name, is
            // reported as 404 rather than 500.
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Answers 204 No Content when nothing matches, including when the type or company folder does
     * not exist.
     */
    @PostMapping("/list-custom-by-type")
    public ResponseEntity<List<ReportResponse>> getCustomReportsByType(@RequestBody CompanyRequest request) {
        List<ReportResponse> reportes = reportService.obtenerReportesPersonalizadosPorTipo(request);
        
        if (reportes.isEmpty()) {
            return ResponseEntity.noContent().build();
        } else {
            return ResponseEntity.ok(reportes);
        }
    }
    
    /**
     * Busca en todos los tipos de reportes disponibles los reportes personalizados
     * para una empresa específica
     * 
     * @param request Contiene el nombre de la empresa
     * @return Mapa de reportes personalizados agrupados por tipo
     */
    @PostMapping("/list-custom")
    public ResponseEntity<Map<String, List<ReportDetail>>> getCustomReports(@RequestBody CompanyRequest request) {
        // Always 200, even with an empty map, because the service logs read errors and returns
        // whatever it collected.
        Map<String, List<ReportDetail>> resultado = reportService.obtenerReportesAgrupados(request);
        return ResponseEntity.ok(resultado);
    }
}

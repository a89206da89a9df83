package com.milatec.report;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class ReportControllerTest {
    private static Path root;

    @Autowired
    private MockMvc mvc;

    // Carpeta de reportes temporal con carpetas propias de la empresa ACME
    @DynamicPropertySource
    static void reportsPath(DynamicPropertyRegistry registry) throws Exception {
        root = Files.createTempDirectory("reports");
        Path acme = Files.createDirectories(root.resolve("Guide/ACME"));
        Files.createFile(acme.resolve("Guide.jasper"));
        Files.createFile(acme.resolve("Encabezado_ACME.jasper"));
        Files.createFile(acme.resolve("TermCond.jasper"));
        Files.createFile(acme.resolve("notas.txt"));
        Files.createFile(Files.createDirectories(root.resolve("Invoice/ACME")).resolve("Factura.jasper"));
        Files.createFile(Files.createDirectories(root.resolve("Payment/ACME")).resolve("TermCond.jasper"));
        Files.createDirectories(root.resolve("Receipt"));
        registry.add("jasper.reports.path", () -> root + "/");
    }

    private ResultActions postJson(String path, String body) throws Exception {
        return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void listCustomByTypeLeavesOutHeadersAndOtherFiles() throws Exception {
        postJson("/reports/list-custom-by-type", "{\"companyName\": \"ACME\", \"reportType\": \"Guide\"}")
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.length()").value(1))
            .andExpect(jsonPath("$[0].label").value("Guide"))
            .andExpect(jsonPath("$[0].reportName").value("Guide.jasper"))
            .andExpect(jsonPath("$[0].reportType").value("Guide"));

        postJson("/reports/list-custom-by-type", "{\"companyName\": \"Otra\", \"reportType\": \"Guide\"}")
            .andExpect(status().isNoContent());
    }

    @Test
    void listCustomGroupsByTypeWithReports() throws Exception {
        postJson("/reports/list-custom", "{\"companyName\": \"ACME\"}")
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.length()").value(2))
            .andExpect(jsonPath("$.Guide[0].reportName").value("Guide.jasper"))
            .andExpect(jsonPath("$.Invoice[0].label").value("Factura"))
            .andExpect(jsonPath("$.Invoice[0].reportName").value("Factura.jasper"));
    }
}

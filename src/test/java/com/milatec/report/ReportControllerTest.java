/*
 * Integration tests that start the full Spring context and call the report endpoints through
 * MockMvc. Before the context starts, a temporary reports tree is built and its path registered as
 * jasper.reports.path. The tree holds the sample Guide reports, an ACME copy recompiled with its
 * own header and a half-second query delay, a Beta copy without its header subreport, and
 * placeholder files for other report types. The generate helpers build the JSON body for each
 * generate test, while other tests post raw JSON to the listing endpoints or call the service's
 * cleanup by reflection. Tests share the static root and the java.io.tmpdir/tp_reports folder.
 */
package com.milatec.report;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.FileSystemUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.milatec.report.service.ReportService;

import net.sf.jasperreports.engine.JasperCompileManager;

@SpringBootTest
@AutoConfigureMockMvc
class ReportControllerTest {
    /**
     * Static because the property method that fills it is static; a later test also builds the
     * expected missing-subreport path from it.
     */
    private static Path root;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ReportService reportService;

    // Carpeta de reportes temporal: el ejemplo Guide y carpetas propias de las empresas ACME y Beta
    @DynamicPropertySource
    static void reportsPath(DynamicPropertyRegistry registry) throws Exception {
        // Runs once per class, before the context reads jasper.reports.path, so the service sees
        // the finished tree from its first request.
        root = Files.createTempDirectory("reports");
        Path sample = Paths.get("src/main/resources/reports/Guide");
        Path guide = Files.createDirectories(root.resolve("Guide"));
        Files.copy(sample.resolve("Guide.jasper"), guide.resolve("Guide.jasper"));
        Files.copy(sample.resolve("Encabezado.jasper"), guide.resolve("Encabezado.jasper"));
        // Copia propia de ACME con su Encabezado; su Guide espera medio segundo en la consulta
        Path acme = Files.createDirectories(guide.resolve("ACME"));
        // Appends a PostgreSQL pg_sleep(0.5) to the query, so ACME's fill lasts at least half a
        // second and overlaps the concurrent Milatec fill.
        compilar(sample.resolve("Guide.jrxml"), "document_id]]>", "document_id FROM pg_sleep(0.5)]]>", acme.resolve("Guide.jasper"));
        // Swaps the company name in the header text, so the output shows whose Encabezado was
        // actually filled.
        compilar(sample.resolve("Encabezado.jrxml"), "Milatec", "ACME", acme.resolve("Encabezado.jasper"));
        // These empty files must not count as reports: the list-by-type test expects only
        // Guide.jasper from this folder.
        Files.createFile(acme.resolve("Encabezado_ACME.jasper"));
        Files.createFile(acme.resolve("TermCond.jasper"));
        Files.createFile(acme.resolve("notas.txt"));
        // Copia propia de Beta sin su Encabezado.jasper
        Files.copy(sample.resolve("Guide.jasper"), Files.createDirectories(guide.resolve("Beta")).resolve("Guide.jasper"));
        // With these, ACME has Guide and Invoice reports; Payment holds only a TermCond file and
        // Receipt has no ACME folder, so the grouped listing expects exactly two types.
        Files.createFile(Files.createDirectories(root.resolve("Invoice/ACME")).resolve("Factura.jasper"));
        Files.createFile(Files.createDirectories(root.resolve("Payment/ACME")).resolve("TermCond.jasper"));
        Files.createDirectories(root.resolve("Receipt"));
        // The trailing slash is kept in the registered value, for anything that appends sub-paths
        // directly to it.
        registry.add("jasper.reports.path", () -> root + "/");
    }

    /**
     * Edits the jrxml as plain text and compiles the result straight into destino; String.replace
     * changes every occurrence of texto.
     */
    private static void compilar(Path jrxml, String texto, String cambio, Path destino) throws Exception {
        try (OutputStream out = Files.newOutputStream(destino)) {
            JasperCompileManager.compileReportToStream(
                new ByteArrayInputStream(Files.readString(jrxml).replace(texto, cambio).getBytes()), out);
        }
    }

    private ResultActions postJson(String path, String body) throws Exception {
        return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private ResultActions generate(String company, String type, String name, String format) throws Exception {
        // Defaults companyId to 7, which the content checks then look for.
        return generate(company, type, name, format, 7);
    }

    private ResultActions generate(String company, String type, String name, String format, int companyId) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("company", company);
        body.put("type", type);
        body.put("name", name);
        body.put("format", format);
        // documentId is always 42; only companyId varies, so two reports generated from the same
        // template can be told apart.
        body.put("params", Map.of("companyId", companyId, "documentId", 42));
        return postJson("/reports/generate", new ObjectMapper().writeValueAsString(body));
    }

    @Test
    void generateHtmlAnswersALinkThatServesTheReport() throws Exception {
        // The URL carries two digit groups plus an extra numeric suffix, which keeps two files
        // made within the same second from sharing a name.
        String url = JsonPath.read(generate("Milatec", "Guide", "Guide", "html")
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.url", matchesPattern("/reports/html/Guide_\\d{8}_\\d{6}_\\d+\\.html")))
            .andReturn().getResponse().getContentAsString(), "$.url");

        // The application itself serves the generated file, and the filled text proves that params
        // and the database connection both reached the report.
        mvc.perform(get(url))
            .andExpect(status().isOk())
            .andExpect(header().string("Content-Type", "text/html"))
            .andExpect(content().string(containsString("Milatec - Guia de envio")))
            .andExpect(content().string(containsString("Empresa: 7")))
            .andExpect(content().string(containsString("Documento: 42")))
            .andExpect(content().string(containsString("Base de datos: postgres")));

        // Otro HTML del mismo reporte en el mismo segundo no reemplaza al primero
        generate("Milatec", "Guide", "Guide", "html", 8).andExpect(status().isOk());
        // The second run used companyId 8, so still finding 7 here shows that the first file was
        // not overwritten.
        mvc.perform(get(url)).andExpect(content().string(containsString("Empresa: 7")));

        // An unknown HTML name gives 404 rather than an error body.
        mvc.perform(get("/reports/html/NoExiste.html")).andExpect(status().isNotFound());
    }

    @Test
    void generatePdfXlsxCsvAnswerTheFileAsBody() throws Exception {
        // Each row gives a format, its expected content type and a body prefix: PDF starts with
        // %PDF, XLSX is a zip and starts with PK, and CSV starts with the report title.
        String[][] formats = {
            {"pdf", "application/pdf", "%PDF"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "PK"},
            {"csv", "text/csv", "Milatec - Guia de envio"}
        };
        // Sin la carpeta temporal, que el servicio vuelve a crear
        FileSystemUtils.deleteRecursively(new File(System.getProperty("java.io.tmpdir") + "/tp_reports"));
        // Declared outside the loop so that, after the loop, it still holds the last body, which
        // is the CSV.
        String body = null;
        for (String[] f : formats) {
            // Unlike the HTML URL, the filename here has only the two digit groups and no extra
            // suffix.
            body = generate("Milatec", "Guide", "Guide", f[0])
                .andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith(f[1]))
                .andExpect(header().string("Content-Disposition", matchesPattern("inline; filename=Guide_\\d{8}_\\d{6}\\." + f[0])))
                .andReturn().getResponse().getContentAsString();
            // The binary bodies are read as text, but their ASCII prefixes still match.
            assertTrue(body.startsWith(f[2]), f[0]);
        }
        // El CSV (el último) lleva los valores de params
        assertTrue(body.contains("Empresa: 7") && body.contains("Documento: 42"), body);
    }

    @Test
    void generateChecksTheRequest() throws Exception {
        // Each row leaves out, or blanks, one of company, type, name or format; null, empty and
        // space-only values must all give the same error.
        String[][] requeridos = {
            {null, "Guide", "Guide", "pdf"}, {" ", "Guide", "Guide", "pdf"},
            {"Milatec", "Guide", null, "pdf"}, {"Milatec", "Guide", "", "pdf"},
            {"Milatec", null, "Guide", "pdf"}, {"Milatec", " ", "Guide", "pdf"},
            {"Milatec", "Guide", "Guide", null}, {"Milatec", "Guide", "Guide", " "}
        };
        for (String[] r : requeridos) {
            generate(r[0], r[1], r[2], r[3])
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Required parameter"));
        }
        // An unknown type and an unknown format are both rejected as invalid values, while a valid
        // request whose report file is missing gives 404.
        generate("Milatec", "Otro", "Guide", "pdf")
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.error").value("Invalid value"));
        generate("Milatec", "Guide", "Guide", "doc")
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.error").value("Invalid value"));
        generate("Milatec", "Guide", "NoExiste", "pdf")
            .andExpect(status().isNotFound())
            .andExpect(jsonPath("$.error").value("Report not found"));
    }

    @Test
    void generateFillsTheCompanyCopyWithItsOwnSubreports() throws Exception {
        // Milatec llena su Guide mientras el de ACME espera su consulta: cada uno con su Encabezado
        FutureTask<String> acme = new FutureTask<>(() ->
            generate("ACME", "Guide", "Guide", "csv").andReturn().getResponse().getContentAsString());
        new Thread(acme).start();
        // Waits 200 ms so the Milatec request starts while ACME's fill is still in progress; a
        // shared subreport location would then leak one header into the other output.
        Thread.sleep(200);
        String milatec = generate("Milatec", "Guide", "Guide", "csv").andReturn().getResponse().getContentAsString();
        assertTrue(milatec.contains("Milatec - Guia de envio"), milatec);
        // get() blocks until the ACME request finishes.
        assertTrue(acme.get().contains("ACME - Guia de envio"), acme.get());

        // Beta has Guide.jasper but no Encabezado.jasper, so the fill fails. The exception's cause
        // names the path inside Beta's folder, showing that the lookup stays in the company copy.
        Exception e = assertThrows(Exception.class, () -> generate("Beta", "Guide", "Guide", "pdf"));
        assertTrue(e.getCause().getMessage().contains(
            "Could not find subreport file: " + root + "/Guide/Beta/Encabezado.jasper"), e.getCause().getMessage());
    }

    @Test
    void cleanupDeletesGeneratedFilesOlderThanAnHour() throws Exception {
        File carpeta = new File(System.getProperty("java.io.tmpdir") + "/tp_reports");
        // createTempFile needs the tp_reports folder to exist already.
        File viejo = File.createTempFile("viejo", ".html", carpeta);
        File nuevo = File.createTempFile("nuevo", ".html", carpeta);
        // Sets the file 61 minutes back, just past the one-hour limit; nuevo keeps its current
        // time.
        viejo.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000);

        // Calls the method by name through reflection, so renaming it breaks this test.
        ReflectionTestUtils.invokeMethod(reportService, "cleanupOldFiles");

        assertFalse(viejo.exists());
        // A successful delete shows the new file survived cleanup, and it also removes the file.
        assertTrue(nuevo.delete());
    }

    @Test
    void listCustomByTypeLeavesOutHeadersAndOtherFiles() throws Exception {
        // Only Guide.jasper counts, and its label is the file name without the .jasper extension.
        postJson("/reports/list-custom-by-type", "{\"companyName\": \"ACME\", \"reportType\": \"Guide\"}")
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.length()").value(1))
            .andExpect(jsonPath("$[0].label").value("Guide"))
            .andExpect(jsonPath("$[0].reportName").value("Guide.jasper"))
            .andExpect(jsonPath("$[0].reportType").value("Guide"));

        // A company with no folder of its own gets 204 No Content.
        postJson("/reports/list-custom-by-type", "{\"companyName\": \"Otra\", \"reportType\": \"Guide\"}")
            .andExpect(status().isNoContent());
    }

    @Test
    void listCustomGroupsByTypeWithReports() throws Exception {
        // The result is a map keyed by type; Payment and Receipt do not appear because they have
        // no listable ACME reports.
        postJson("/reports/list-custom", "{\"companyName\": \"ACME\"}")
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.length()").value(2))
            .andExpect(jsonPath("$.Guide[0].reportName").value("Guide.jasper"))
            .andExpect(jsonPath("$.Invoice[0].label").value("Factura"))
            .andExpect(jsonPath("$.Invoice[0].reportName").value("Factura.jasper"));
    }
}

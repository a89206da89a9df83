/*
 * Renders compiled JasperReports templates kept under a configured folder and lists the templates
 * each company has. A render resolves the template as <root><type>/<company>/<name>.jasper when
 * that file is readable, otherwise <root><type>/<name>.jasper, fills it over a database connection
 * with the request parameters, a locale and copies of the subreports declared in a classpath YAML
 * file, then exports HTML to a temp folder or streams PDF, XLSX or CSV to the servlet response.
 * The temp folder is shared with the controller, which serves the HTML files from it. A
 * single-thread scheduler started in init deletes files there older than an hour every 15 minutes
 * until cleanup stops it. rootPath is set only in init, so the listing methods rely on that
 * lifecycle hook having run.
 */
package com.milatec.report.service;

import com.milatec.report.dto.CompanyRequest;
import com.milatec.report.dto.ReportDetail;
import com.milatec.report.dto.ReportResponse;
import com.milatec.report.model.DatabaseConnection;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.Yaml;

@Service
public class ReportService {
    private final DatabaseConnection databaseConnection;
    /**
     * One background thread runs the periodic temp-file sweep; it is started in init and shut down
     * in cleanup.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final static String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/tp_reports";

    /**
     * Also used as the initial delay, so the first sweep happens 15 minutes after startup.
     */
    private static final long CLEANUP_INTERVAL = 15; // minutes
    /**
     * Files last modified more than 60 minutes (3,600,000 ms) before a sweep are deleted.
     */
    private static final long FILE_MAX_AGE = 60; // minutes
    private static final Logger logger = LoggerFactory.getLogger(ReportService.class);

    /**
     * Normalized form of jasperReportsPath used only by the two listing methods; rendering instead
     * concatenates jasperReportsPath as a plain string.
     */
    private Path rootPath;
    
    /**
     * Rendering appends the type directly to this string, so it needs a trailing separator: a
     * value of reports/ with type Guide gives reports/Guide/.
     */
    @Value("${jasper.reports.path}")
    private String jasperReportsPath;
    
    @Value("${servicio.base-de-datos}")
    private String nombreBaseDeDatos;

    @Autowired
    public ReportService(DatabaseConnection databaseConnection) {
        this.databaseConnection = databaseConnection;
    }

    @PostConstruct
    public void init() {
        // Creates the temp folder with any missing parents; the boolean result (false if it
        // already exists or cannot be made) is ignored.
        new File(TEMP_DIR).mkdirs();

        scheduler.scheduleAtFixedRate(
            this::cleanupOldFiles,
            CLEANUP_INTERVAL,
            CLEANUP_INTERVAL,
            TimeUnit.MINUTES
        );

        // normalize only drops redundant '.' and '..' segments; a missing folder merely logs a
        // warning, after which the per-type listing returns an empty list and the grouped listing
        // logs an error and returns an empty map.
        rootPath = Paths.get(jasperReportsPath).normalize();

        // 🔍 Warning on startup if path does not exist (does not throw exception)
        if (!Files.exists(rootPath)) {
            logger.warn("⚠️ La ruta de reportes no existe en el arranque: {}", jasperReportsPath);
        }
    }
    
    /**
     * Busca reportes personalizados por tipo según la empresa proporcionada en la solicitud
     * 
     * @param request Contiene el tipo de reporte y nombre de la empresa
     * @return Lista de reportes personalizados para la empresa en el tipo especificado
     */
    public List<ReportResponse> obtenerReportesPersonalizadosPorTipo(CompanyRequest request) {
        // Construir la ruta a la carpeta de la empresa dentro del tipo de reporte
        Path carpetaEmpresa = rootPath.resolve(request.getReportType()).resolve(request.getCompanyName());
        
        // Verificar si la carpeta de la empresa existe
        if (!Files.exists(carpetaEmpresa) || !Files.isDirectory(carpetaEmpresa)) {
            return List.of(); // Si no existe, devolver lista vacía
        }    
        // Buscar archivos .jasper en la carpeta de la empresa
        try (Stream<Path> archivos = Files.list(carpetaEmpresa)) {
            // Keeps names ending in .jasper (a case-sensitive check, so X.JASPER is skipped) and
            // drops any whose lower-cased name contains "encabezado" or "termcond"; Guide.jasper
            // under type Receipt yields label Guide, file Guide.jasper, type Receipt, in the
            // unspecified order of Files.list.
            return archivos
                .filter(f -> f.toString().endsWith(".jasper"))
                .filter(f -> !f.getFileName().toString().toLowerCase().contains("encabezado")) 
                .filter(f -> !f.getFileName().toString().toLowerCase().contains("termcond")) 
                .map(f -> {
                    String archivo = f.getFileName().toString();
                    // replace strips every '.jasper' occurrence, not only the suffix, so
                    // x.jasper.jasper becomes label x.
                    String etiqueta = archivo.replace(".jasper", "");
                    return new ReportResponse(
                        etiqueta, 
                        archivo,
                        request.getReportType()
                    );
                })
                .collect(Collectors.toList());
        } catch (IOException e) {
            // Registrar error pero no interrumpir la ejecución
            logger.error("Error al leer archivos en {}", carpetaEmpresa, e);
            // A listing I/O error is logged and yields an empty list, which the controller turns
            // into 204.
            return List.of();
        }
    }
    
    /**
     * Busca en todos los tipos de reportes disponibles los reportes personalizados
     * para una empresa específica
     * 
     * @param request Contiene el nombre de la empresa
     * @return Mapa de reportes personalizados agrupados por tipo
     */
    public Map<String, List<ReportDetail>> obtenerReportesAgrupados(CompanyRequest request) {
        // Mapa para almacenar todos los reportes encontrados, agrupados por tipo
        final Map<String, List<ReportDetail>> mapaFinal = new HashMap<>();

        // Obtener todos los tipos de reporte disponibles (carpetas en el directorio raíz)
        try (Stream<Path> carpetasTipos = Files.list(rootPath)) {
            // Each immediate subfolder of rootPath is treated as a report type; plain files at
            // that level are ignored.
            carpetasTipos
                .filter(Files::isDirectory)
                .forEach(tipoFolder -> {                    
                    // Obtener el nombre del tipo de reporte
                    String nombreTipo = tipoFolder.getFileName().toString();
                    
                    // Ruta a la carpeta de la empresa dentro del tipo actual
                    Path rutaEmpresa = tipoFolder.resolve(request.getCompanyName());
                    
                    // Verificar si existe la carpeta para esta empresa en este tipo
                    if (Files.exists(rutaEmpresa) && Files.isDirectory(rutaEmpresa)) {
                        // Same filtering as the per-type listing, but each hit becomes a
                        // ReportDetail of label and file name, grouped under the type folder's
                        // name.
                        try (Stream<Path> archivos = Files.list(rutaEmpresa)) {
                            List<ReportDetail> reportes = archivos
                                .filter(f -> f.toString().endsWith(".jasper"))
                                .filter(f -> !f.getFileName().toString().toLowerCase().contains("encabezado"))
                                .filter(f -> !f.getFileName().toString().toLowerCase().contains("termcond")) 
                                .map(f -> new ReportDetail(f.getFileName().toString().replace(".jasper", ""), 
                                                          f.getFileName().toString()))
                                .collect(Collectors.toList());
                            
                            // Types where the company has no qualifying file are left out, so
                            // every key in the map has at least one report.
                            if (!reportes.isEmpty()) {
                                mapaFinal.put(nombreTipo, reportes);
                            }
                        } catch (IOException e) {
                            // Capturar la excepción pero continuar con el siguiente tipo
                        }
                    }
                });
        } catch (IOException e) {
            // If rootPath cannot be opened, the error is logged and the still-empty map is
            // returned.
            logger.error("Error leyendo rootPath", e);
        }

        return mapaFinal;
    }

    /**
     * At shutdown, stops new sweeps, waits up to 60 seconds for a running one to finish, then
     * interrupts it; being interrupted while waiting also forces shutdownNow.
     */
    @PreDestroy
    public void cleanup() {
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Deletes every entry in the temp folder whose age exceeds FILE_MAX_AGE; a file written 50
     * minutes before a sweep is kept and is removed by the next sweep, when it is 65 minutes old.
     */
    private void cleanupOldFiles() {
        try {
            File tempDir = new File(TEMP_DIR);
            if (!tempDir.exists()) return;

            // listFiles returns null when the path is not a directory or cannot be read, which
            // ends the sweep.
            File[] files = tempDir.listFiles();
            if (files == null) return;

            long currentTime = System.currentTimeMillis();
            for (File file : files) {
                long fileAge = currentTime - file.lastModified();
                if (fileAge > TimeUnit.MINUTES.toMillis(FILE_MAX_AGE)) {
                    // The boolean result is ignored, so a file that cannot be deleted is simply
                    // tried again on the next sweep.
                    file.delete();
                }
            }
        } catch (Exception e) {
            // Catching everything keeps the scheduled task alive, since a periodic task that
            // throws is never run again by the executor.
            e.printStackTrace();
        }
    }

    /**
     * Builds name_yyyyMMdd_HHmmss.format, so name Sales and format PDF at 14:05:09 give
     * Sales_<yyyyMMdd>_140509.pdf; name is used untrimmed here.
     */
    private String generateFileName(String name, String format) {
        StringBuilder fileName = new StringBuilder();

        fileName.append(name); 
        fileName.append("_").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")));
        fileName.append(".").append(format.toLowerCase());
        
        return fileName.toString();
    }

    /**
     * Resolves the template, opens a database connection, builds the fill parameters including
     * subreport copies, and fills the report; the finally block closes the connection whether
     * filling succeeds or fails.
     */
    private JasperPrint generateJasperPrint(String company, String type, String name, Map<String, Object> params) throws Exception {
        String jasperFileName = name.trim() + ".jasper";
        
        // Only name is trimmed: for type Invoice, company X and name Main,
        // <root>Invoice/X/Main.jasper is used if it exists and is readable, else
        // <root>Invoice/Main.jasper.
        String rootFolder = jasperReportsPath + type + "/";
        String subRootFolder = rootFolder + company + "/";
        
        File subDirFile = new File(subRootFolder + jasperFileName);
        
        if (subDirFile.exists() && subDirFile.canRead()) {
            rootFolder = subRootFolder;
        }
        
        String jasperPath = rootFolder + jasperFileName;
        Connection conn = null;

        try {
            // The connection is taken before the template is loaded, so a missing template still
            // opens a connection, which the finally block then closes.
            conn = databaseConnection.getConnection();

            JasperReport jasperReport = null;
            InputStream jasperStream = null;

            try {
                // Only FileNotFoundException becomes the 'Could not find Jasper file' message the
                // controller maps to 404; an unreadable or corrupt template fails inside JRLoader
                // with a different exception.
                jasperStream = new FileInputStream(new File(jasperPath));
                jasperReport = (JasperReport) JRLoader.loadObject(jasperStream);
                jasperStream.close();
            } catch (FileNotFoundException e) {
                throw new Exception("Could not find Jasper file: " + jasperPath, e);
            }

            // A supplied params map is used directly, so the locale and SUBREPORT_DIR_ entries
            // added below land in the caller's map; a null params gets a fresh HashMap.
            Map<String, Object> parameters = params != null ? params : new HashMap<>();

            //Request params
            if(params != null && params.containsKey("companyId")) 
                parameters.put("companyId", params.get("companyId"));

            if(params != null && params.containsKey("start_date")) 
                parameters.put("start_date", params.get("start_date"));

            if(params != null && params.containsKey("end_date")) 
                parameters.put("end_date", params.get("end_date"));

            if(params != null && params.containsKey("documentId")) 
                parameters.put("documentId", params.get("documentId"));
            
            // Procesar el parámetro language y configurar el Locale
            if(params != null && params.containsKey("language")) {
                parameters.put("language", params.get("language"));
                
                // Configurar el Locale para el reporte basado en el idioma proporcionado
                Object languageObj = params.get("language");
                // Only the exact string 'en' selects en_US; any other string, including 'EN' or
                // 'en-US', and any non-string value fall back to es_VE, while the raw language
                // value is still passed on as a parameter.
                if (languageObj instanceof String languageCode) {
                    Locale locale;
                    
                    if ("en".equals(languageCode)) {
                        locale = new Locale("en", "US");
                    } else {
                        // Por defecto o si es español
                        locale = new Locale("es", "VE");
                    }
                    
                    // Agregar el Locale a los parámetros del reporte con la constante correcta
                    parameters.put(JRParameter.REPORT_LOCALE, locale);
                } else {
                    // Idioma no válido, establecer español por defecto
                    parameters.put(JRParameter.REPORT_LOCALE, new Locale("es", "VE"));
                }
            } else {
                // Si no se proporciona idioma, establecer español por defecto
                parameters.put(JRParameter.REPORT_LOCALE, new Locale("es", "VE"));
            }

            // LÓGICA DE SUBREPORTES
            ClassPathResource resource = new ClassPathResource("reports/config/reports-config.yaml");
            // The YAML is read from the classpath on every render; its top level is keyed by type,
            // then by report name, and each report entry holds a 'subreports' list of maps with a
            // 'name'.
            InputStream inputStream = resource.getInputStream();

            Yaml yaml = new Yaml();

            // Load the SnakeYAML config file as a Map
            Map<String, Object> config = yaml.load(inputStream);

            // Access the specific report configuration
            Map<String, Object> reportConfig = (Map<String, Object>) config.get(type.trim());
            
            // Lookups use the trimmed type and name as exact, case-sensitive keys; a missing type
            // or name fails the whole render with a message the controller does not map to 404.
            if (reportConfig == null) {
                throw new Exception("Could not find report config for type: " + type);
            }
            System.out.println("Keys in reportConfig: " + reportConfig.keySet()); // LOG THE KEYS

            Map<String, Object> report = (Map<String, Object>) reportConfig.get(name.trim());
            
            if (report == null) {
                throw new Exception("ERROR: The report configuration name '" + name.trim() + "' was not found under type '" + type + "'. Check for case sensitivity or invisible characters in the YAML/request.");
            }

            // Subreports declared for this report
            List<Map<String, Object>> subreports = (List<Map<String, Object>>) report.get("subreports");

            // La carpeta temporal puede haberse borrado después del arranque
            new File(TEMP_DIR).mkdirs();

            // Load each subreport and add them to the parameters
            for (Map<String, Object> subreport : subreports) {
                // A report entry with an empty subreports list skips this loop, while an entry
                // with no 'subreports' key leaves the list null and the loop throws
                // NullPointerException; each name must be a string.
                String subreportName = (String) subreport.get("name");

                String subreportJasperPath = null;

                // Subreports live in the company subfolder when the main report does
                if(subDirFile.exists() && subDirFile.canRead()) {
                    // Subreports follow the main template's folder choice: with company X and
                    // subreport Detail under Invoice, the path is Invoice/X/Detail.jasper when the
                    // company template was used, otherwise Invoice/Detail.jasper, with no fallback
                    // between them.
                    subreportJasperPath = type + "/" + company + "/" + subreportName + ".jasper";
                } else {
                    subreportJasperPath = type + "/" + subreportName + ".jasper";
                }
                                                
                String fullSubreportPath = jasperReportsPath + subreportJasperPath;

                InputStream subreportStream;
                // Try to get the subreport file from the reports folder
                try {
                    subreportStream = new FileInputStream(new File(fullSubreportPath));
                } catch (FileNotFoundException e) {
                    // This wording lacks 'Could not find Jasper file', so the controller rethrows
                    // it instead of answering 404.
                    throw new Exception("Could not find subreport file: " + fullSubreportPath, e);
                }

                // Load the compiled subreport
                JasperReport compiledSubreport = (JasperReport) JRLoader.loadObject(subreportStream);
                subreportStream.close();

                // Save a copy of its own in the temporary folder and point the main report to it by path
                File subreportCopy = File.createTempFile(subreportName + "_", ".jasper", new File(TEMP_DIR));
                // createTempFile adds a unique part, e.g. Detail_<digits>.jasper, so concurrent
                // renders never overwrite each other's copies; the copies stay until the periodic
                // sweep deletes them.
                JRSaver.saveObject(compiledSubreport, subreportCopy);
                // The main template gets the copy's absolute path through a parameter named
                // SUBREPORT_DIR_<name>, for example SUBREPORT_DIR_Detail.
                parameters.put("SUBREPORT_DIR_" + subreportName, subreportCopy.getAbsolutePath());
            }

            // Fills while the connection is still open; the finally block closes it only
            // afterwards and prints a close failure instead of throwing it.
            return JasperFillManager.fillReport(jasperReport, parameters, conn);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the report and writes it as an HTML file in the temp folder, returning the relative
     * URL served by the controller's GET endpoint; the format check comes after filling, so a
     * non-html format still runs the full query before failing.
     */
    public String generateReport(String company, String type, String name, Map<String, Object> params, String format) throws Exception {    
        try {
            JasperPrint jasperPrint = generateJasperPrint(company, type, name, params);
            String fileName = generateFileName(name, format);

            if (!format.equalsIgnoreCase("html")) {
                throw new Exception("Unsupported format: " + format);
            }

            File tempDir = new File(TEMP_DIR);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // The generated name minus '.html' plus '_' is the temp-file prefix, so
            // Sales_<stamp>.html becomes something like Sales_<stamp>_<digits>.html, unique per
            // call.
            File htmlFile = File.createTempFile(fileName.replace(".html", "_"), ".html", tempDir);

            JasperExportManager.exportReportToHtmlFile(jasperPrint, htmlFile.getAbsolutePath());

            return "/reports/html/" + htmlFile.getName();
        } catch (JRException e) {
            throw new Exception("Error generating report: " + e.getMessage(), e);
        }
    }

    /**
     * Fills the report and writes it straight into the servlet response with a matching content
     * type and an inline Content-Disposition carrying the generated file name, then closes the
     * stream.
     */
    public void generateReport(HttpServletResponse response, String company, String type, String name, Map<String, Object> params, String format) throws Exception {
        try {
            JasperPrint jasperPrint = generateJasperPrint(company, type, name, params);

            // The stream is obtained before the format switch, so an unsupported format throws
            // after filling but before any bytes are written.
            ServletOutputStream outputStream = response.getOutputStream();
            String fileName = generateFileName(name, format);
            
            // Format is lower-cased here, so 'PDF' would also be accepted, although the controller
            // lets only lower-case values through.
            switch (format.toLowerCase()) {
                case "pdf":
                    response.setContentType("application/pdf");
                    response.setHeader("Content-Disposition", "inline; filename=" + fileName);
                    JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream);
                    break;
                case "xlsx":
                    response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    response.setHeader("Content-Disposition", "inline; filename=" + fileName);
                    JRXlsxExporter exporter = new JRXlsxExporter();
                    exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                    // XLSX and CSV use the exporter API, each exporter bound to this one
                    // JasperPrint and to the response stream.
                    exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));
                    exporter.exportReport();
                    break;
                case "csv":
                    response.setContentType("text/csv");
                    response.setHeader("Content-Disposition", "inline; filename=" + fileName);
                    JRCsvExporter csvExporter = new JRCsvExporter();
                    csvExporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                    csvExporter.setExporterOutput(new SimpleWriterExporterOutput(outputStream));
                    csvExporter.exportReport();
                    break;
                default:
                    throw new Exception("Unsupported format: " + format);
            }

            // Closing the stream commits the response; the controller's empty 200 that follows
            // adds nothing to it.
            outputStream.close();
        } catch (JRException e) {
            throw new Exception("Error generating report: " + e.getMessage(), e);
        }
    }
}

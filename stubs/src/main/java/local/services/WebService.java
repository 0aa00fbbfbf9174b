/*
 * Part of the local stand-in for the maker's web site and print-services web service, over the
 * JDK's HTTP server:
 * - JOB_PATH issues a job per request and answers its id, the upload host (this machine and the
 *   SFTP port), user and password, one a line, and sets a PHPSESSID session cookie;
 * - VERSION_PATH answers the newest version number for the update check;
 * - the files under local/services/site (the store's product list and pictures), with @BASE@ in
 *   text files replaced by this service's address;
 * - /jobs/<id>/<file> serves a job's uploaded files;
 * - every other path answers a plain page naming it, so that the pages handed to the browser
 *   (help, store, downloads, order pages...) resolve; a page asked for with a jobid lists that
 *   job's uploaded files.
 */
package local.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebService {

    public static final String JOB_PATH = "/print/jobid";
    public static final String VERSION_PATH = "/version.txt";
    private static final String SITE = "local/services/site";

    private static final Logger logger = LoggerFactory.getLogger(WebService.class);

    private final HttpServer server;
    private final Jobs jobs;
    private final String version;
    private final SecureRandom random = new SecureRandom();
    private int uploadPort;

    /**
     * @param version the newest version number the update check is told (three digits)
     */
    public WebService(String host, int port, Jobs jobs, String version) throws IOException {
        this.jobs = jobs;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(JOB_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                issueJob(exchange);
            }
        });
        server.createContext(VERSION_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                log(exchange);
                send(exchange, 200, "text/plain", (WebService.this.version + "\n").getBytes("UTF-8"));
            }
        });
        server.createContext("/jobs/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                jobFile(exchange);
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                page(exchange);
            }
        });
    }

    /** Sets the SFTP port named in the job answers. */
    public void setUploadPort(int port) {
        uploadPort = port;
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void issueJob(HttpExchange exchange) throws IOException {
        log(exchange);
        Map<String, String> query = query(exchange);
        Jobs.Job job = jobs.issue();
        String session = cookie(exchange, "PHPSESSID");
        if (session == null) {
            session = new BigInteger(128, random).toString(36);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        String uploadHost = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + uploadPort;
        String answer = job.id + "\n" + uploadHost + "\n" + job.user + "\n" + job.password + "\n";
        logger.info("Issued job " + job.id + " (app=" + query.get("app") + ", session " + session +
                ") uploading to " + job.folder);
        send(exchange, 200, "text/plain", answer.getBytes("UTF-8"));
    }

    private void jobFile(HttpExchange exchange) throws IOException {
        log(exchange);
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File folder = parts.length == 4 ? jobs.getFolder(parts[2]) : null;
        File file = folder == null ? null : new File(folder, parts[3]);
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            send(exchange, 200, contentType(file.getName()), readAll(in));
        } finally {
            in.close();
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        log(exchange);
        String path = exchange.getRequestURI().getPath();
        InputStream in = path.contains("..") || path.endsWith("/") ? null :
            WebService.class.getClassLoader().getResourceAsStream(SITE + path);
        if (in != null) {
            byte[] content;
            try {
                content = readAll(in);
            } finally {
                in.close();
            }
            String type = contentType(path);
            if (type.startsWith("text/")) {
                content = new String(content, "UTF-8").replace("@BASE@", base(exchange)).getBytes("UTF-8");
            }
            send(exchange, 200, type, content);
            return;
        }

        Map<String, String> query = query(exchange);
        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>").append(escape(path)).append("</title></head><body>\n");
        html.append("<h1>").append(escape(path)).append("</h1>\n");
        html.append("<p>Page of the local stand-in for the web site.</p>\n");
        if (!query.isEmpty()) {
            html.append("<table>\n");
            for (Map.Entry<String, String> e : query.entrySet()) {
                html.append("<tr><td>").append(escape(e.getKey())).append("</td><td>")
                    .append(escape(e.getValue())).append("</td></tr>\n");
            }
            html.append("</table>\n");
        }
        File folder = jobs.getFolder(query.get("jobid"));
        if (folder != null) {
            String[] names = folder.list();
            Arrays.sort(names);
            html.append("<h2>Job ").append(escape(folder.getName())).append(": ")
                .append(names.length).append(" uploaded files</h2>\n<p>\n");
            for (String name : names) {
                String href = "/jobs/" + folder.getName() + "/" + escape(name);
                if (name.endsWith("_thumb.jpg")) {
                    html.append("<img src=\"").append(href).append("\" alt=\"").append(escape(name)).append("\">\n");
                }
            }
            html.append("</p>\n<ul>\n");
            for (String name : names) {
                html.append("<li><a href=\"/jobs/").append(folder.getName()).append('/').append(escape(name))
                    .append("\">").append(escape(name)).append("</a></li>\n");
            }
            html.append("</ul>\n");
        }
        html.append("</body></html>\n");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes("UTF-8"));
    }

    private void log(HttpExchange exchange) {
        logger.info(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            InetSocketAddress local = exchange.getLocalAddress();
            host = local.getAddress().getHostAddress() + ":" + local.getPort();
        }
        return "http://" + host;
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] nv = pair.trim().split("=", 2);
                    if (nv.length == 2 && nv[0].equals(name))
                        return nv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty())
                    continue;
                String[] nv = pair.split("=", 2);
                map.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length == 2 ? URLDecoder.decode(nv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return "image/jpeg";
        if (lower.endsWith(".pdf"))
            return "application/pdf";
        if (lower.endsWith(".html") || lower.endsWith(".htm"))
            return "text/html; charset=UTF-8";
        if (lower.endsWith(".properties") || lower.endsWith(".txt"))
            return "text/plain; charset=UTF-8";
        return "application/octet-stream";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

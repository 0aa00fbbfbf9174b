/*
 * Part of the local stand-in for the maker's web site and print-services web service, over Apache
 * HttpCore's classic server (which sends header names as they are written, as the program's cookie
 * handler looks up "Set-Cookie" exactly):
 * - JOB_PATH, on a port of its own over TLS, issues a job per request and answers its id, the
 *   upload host (this machine and the SFTP port), user and password, one a line, and sets a
 *   PHPSESSID session cookie; its key and a certificate for the host are made with the JDK's
 *   keytool on the first start into a JKS key store, which the program's JVM is given as its
 *   trust store (javax.net.ssl.trustStore);
 * - VERSION_PATH answers the newest version number for the update check;
 * - the files under local/services/site (the store's product list and pictures), with @BASE@ in
 *   text files replaced by the address they were asked at;
 * - every other path answers a plain page naming it and its query, so that the pages handed to
 *   the browser (help, store, downloads, order pages...) resolve.
 */
package local.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebService {

    public static final String JOB_PATH = "/print/jobid";
    public static final String VERSION_PATH = "/version.txt";
    private static final String SITE = "local/services/site";
    private static final ContentType TEXT = ContentType.create("text/plain", "UTF-8");
    private static final ContentType HTML = ContentType.create("text/html", "UTF-8");
    private static final String KEY_PASSWORD = "local-services";

    private static final Logger logger = LoggerFactory.getLogger(WebService.class);

    private final HttpServer server;
    private final HttpServer jobServer;
    private final Jobs jobs;
    private final String version;
    private final SecureRandom random = new SecureRandom();
    private int uploadPort;

    /**
     * @param jobPort the port of JOB_PATH over TLS, 0 for any free one
     * @param keyStore the JKS key store that keeps its key and certificate (made on the first start)
     * @param version the newest version number the update check is told (three digits)
     */
    public WebService(String host, int port, int jobPort, File keyStore, Jobs jobs, String version) throws IOException {
        this.jobs = jobs;
        this.version = version;
        jobServer = ServerBootstrap.bootstrap()
            .setLocalAddress(InetAddress.getByName(host))
            .setListenerPort(jobPort)
            .setServerInfo("local-services")
            .setSslContext(sslContext(host, keyStore))
            .registerHandler(JOB_PATH, new HttpRequestHandler() {
                public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
                    issueJob(request, response, context);
                }
            })
            .create();
        server = ServerBootstrap.bootstrap()
            .setLocalAddress(InetAddress.getByName(host))
            .setListenerPort(port)
            .setServerInfo("local-services")
            .registerHandler(VERSION_PATH, new HttpRequestHandler() {
                public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
                    log(request);
                    response.setEntity(new ByteArrayEntity(bytes(WebService.this.version + "\n"), TEXT));
                }
            })
            .registerHandler("*", new HttpRequestHandler() {
                public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
                    page(request, response, context);
                }
            })
            .create();
    }

    /** Sets the SFTP port named in the job answers. */
    public void setUploadPort(int port) {
        uploadPort = port;
    }

    public void start() throws IOException {
        jobServer.start();
        try {
            server.start();
        } catch (IOException e) {
            jobServer.shutdown(1, TimeUnit.SECONDS);
            throw e;
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getJobPort() {
        return jobServer.getLocalPort();
    }

    public void stop() {
        server.shutdown(1, TimeUnit.SECONDS);
        jobServer.shutdown(1, TimeUnit.SECONDS);
    }

    /** The TLS context of JOB_PATH, with keyStore's key; keytool makes it for host unless it is there. */
    private static SSLContext sslContext(String host, File keyStore) throws IOException {
        if (!keyStore.exists()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", KEY_PASSWORD,
                    "-keypass", KEY_PASSWORD, "-alias", "local-services", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + host, "-ext", "san=ip:" + host)
                .redirectErrorStream(true).start();
            String output = new String(readAll(keytool.getInputStream()), "UTF-8");
            try {
                if (keytool.waitFor() != 0)
                    throw new IOException("keytool could not make " + keyStore + ": " + output);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        try {
            return SSLContexts.custom()
                .loadKeyMaterial(keyStore, KEY_PASSWORD.toCharArray(), KEY_PASSWORD.toCharArray()).build();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void issueJob(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        log(request);
        Map<String, String> query = query(request);
        Jobs.Job job = jobs.issue();
        String session = cookie(request, "PHPSESSID");
        if (session == null) {
            session = new BigInteger(128, random).toString(36);
        }
        response.addHeader("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        HttpInetConnection connection = (HttpInetConnection) HttpCoreContext.adapt(context).getConnection();
        String uploadHost = connection.getLocalAddress().getHostAddress() + ":" + uploadPort;
        String answer = job.id + "\n" + uploadHost + "\n" + job.user + "\n" + job.password + "\n";
        logger.info("Issued job " + job.id + " (app=" + query.get("app") + ", session " + session +
                "), uploads into " + job.folder);
        response.setEntity(new ByteArrayEntity(bytes(answer), TEXT));
    }

    private void page(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        log(request);
        String path = uri(request).getPath();
        InputStream in = path == null || path.contains("..") || path.endsWith("/") ? null :
            WebService.class.getClassLoader().getResourceAsStream(SITE + path);
        if (in != null) {
            byte[] content;
            try {
                content = readAll(in);
            } finally {
                in.close();
            }
            ContentType type = contentType(path);
            if (type.getMimeType().startsWith("text/")) {
                content = bytes(new String(content, "UTF-8").replace("@BASE@", base(request, context)));
            }
            response.setEntity(new ByteArrayEntity(content, type));
            return;
        }

        Map<String, String> query = query(request);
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
        html.append("</body></html>\n");
        response.setEntity(new ByteArrayEntity(bytes(html.toString()), HTML));
    }

    private static void log(HttpRequest request) {
        logger.info(request.getRequestLine().toString());
    }

    private static URI uri(HttpRequest request) {
        try {
            return new URI(request.getRequestLine().getUri());
        } catch (URISyntaxException e) {
            return URI.create("/");
        }
    }

    /** The address a request was sent to, as http://host:port. */
    private static String base(HttpRequest request, HttpContext context) {
        Header host = request.getFirstHeader("Host");
        if (host != null) {
            return "http://" + host.getValue();
        }
        HttpInetConnection connection = (HttpInetConnection) HttpCoreContext.adapt(context).getConnection();
        return "http://" + connection.getLocalAddress().getHostAddress() + ":" + connection.getLocalPort();
    }

    private static String cookie(HttpRequest request, String name) {
        for (Header header : request.getHeaders("Cookie")) {
            for (String pair : header.getValue().split("[;,]")) {
                String[] nv = pair.trim().split("=", 2);
                if (nv.length == 2 && nv[0].equals(name))
                    return nv[1];
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpRequest request) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String query = uri(request).getRawQuery();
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

    private static ContentType contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png"))
            return ContentType.create("image/png");
        if (lower.endsWith(".properties"))
            return TEXT;
        return ContentType.APPLICATION_OCTET_STREAM;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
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

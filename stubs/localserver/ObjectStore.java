/*
 * Stand-in for the object storage that S3 and OSS uploads go to: a small HTTP server on
 * 127.0.0.1. Each PUT /bucket/key body is stored as the file <root>/bucket/key, and the reply's
 * ETag is the body's MD5, as both SDKs check it. S3's signed streaming bodies (aws-chunked) are
 * decoded first. The AWS SDK speaks only HTTPS to a region's endpoint, so with tls the store
 * serves HTTPS under a certificate for 127.0.0.1 that it makes with the JDK's keytool, and this
 * JVM's HttpsURLConnection is set to trust that certificate alone, as a device with the store's
 * certificate installed would.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ObjectStore {
    /** The port that stubs/s3-regions.xml sends S3 uploads to, over HTTPS. */
    public static final int PORT = 19000;

    public static HttpServer start(int port, File root, boolean tls) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (tls) {
            SSLContext context = selfSignedContext();
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        return serve(server, exchange -> handle(exchange, root));
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Starts server with handler on every path; a handler's exception answers 500. */
    static HttpServer serve(HttpServer server, Handler handler) {
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static SSLContext selfSignedContext() throws Exception {
        File keystore = new File(Files.createTempDirectory("object-store-tls").toFile(), "store.p12");
        char[] password = "object-store".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "store", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // The JDK's TLS sets up its signature schemes once, from the security providers of that
        // moment; done later, under Robolectric's Conscrypt, that fails. So do it now.
        context.createSSLEngine();
        return context;
    }

    private static void handle(HttpExchange exchange, File root) throws Exception {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) {
            body = decodeAwsChunked(body);
        }
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        File file = new File(root, path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            md5.append(String.format("%02x", b));
        }
        exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        exchange.sendResponseHeaders(200, -1);
        System.out.println("ObjectStore PUT " + path + " " + body.length + " bytes");
    }

    /** Each chunk is "<hex size>;chunk-signature=<sig>\r\n<data>\r\n", ending with a 0-size chunk. */
    private static byte[] decodeAwsChunked(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            String header = readLine(in);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                return out.toByteArray();
            }
            byte[] data = new byte[size];
            in.readFully(data);
            out.write(data);
            readLine(in);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("truncated aws-chunked body");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}

/*
 * Stand-in for the object storage that S3 and OSS uploads go to: a small HTTP server on
 * 127.0.0.1. Each PUT /bucket/key body is stored as the file <root>/bucket/key, and the reply's
 * ETag is the body's MD5, as both SDKs check it. S3's signed streaming bodies (aws-chunked) are
 * decoded first.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class ObjectStore {
    /** The port that stubs/s3-regions.xml sends S3 uploads to. */
    public static final int PORT = 19000;

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root);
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

/*
 * Stand-in for the three release servers, releases-main.example, releases-mirror.example and
 * releases-backup.example, which can't be had here. It is an HTTPS proxy on localhost: it answers
 * CONNECT for a host that has a subfolder in the folder it serves, then speaks TLS for that host
 * with the build's key store (target/stub.p12, made by mvn) and answers GET /latest.json with the
 * bytes of FOLDER/HOST/latest.json, or 404 when the file is missing. A host without a subfolder
 * is refused, as an unreachable host would be. Runs point https.proxyHost and https.proxyPort at
 * it and trust the key store through javax.net.ssl.trustStore.
 *
 * java stubs/ReleaseServers.java FOLDER [PORT]    (PORT 0 or none takes a free port)
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ReleaseServers {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 0, 50,
            InetAddress.getLoopbackAddress());
        System.out.println("Release servers: https.proxyHost=localhost https.proxyPort=" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> {
                try (Socket c = client) { serve(c, folder, tls); } catch (IOException ignored) { }
            }).start();
        }
    }

    private static void serve(Socket client, Path folder, SSLContext tls) throws IOException {
        // CONNECT releases-main.example:443 HTTP/1.1
        String[] connect = head(client.getInputStream()).split(" ");
        String host = connect.length > 1 ? connect[1].replaceFirst(":[0-9]+$", "") : "";
        Path site = folder.resolve(host).normalize();
        OutputStream out = client.getOutputStream();
        if (!connect[0].equals("CONNECT") || host.isEmpty() || !site.startsWith(folder) || !Files.isDirectory(site)) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        try (SSLSocket s = (SSLSocket)tls.getSocketFactory().createSocket(client, host, client.getPort(), false)) {
            s.setUseClientMode(false);
            // GET /latest.json?t=1766563200000 HTTP/1.1
            String[] get = head(s.getInputStream()).split(" ");
            Path file = site.resolve("latest.json");
            boolean found = get.length > 1 && get[1].replaceFirst("\\?.*", "").equals("/latest.json") &&
                Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            OutputStream o = s.getOutputStream();
            o.write(((found ? "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n" : "HTTP/1.1 404 Not Found\r\n") +
                "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            o.write(body);
            o.flush();
        }
    }

    /** Reads a request head up to its blank line, byte by byte so nothing after it is taken. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            b.write(c);
            if (b.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) break;
        }
        return b.toString(StandardCharsets.US_ASCII);
    }
}

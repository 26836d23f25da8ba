// Stand-in for the two outside servers that can't be reached here, on one port of this machine. The app's URLs stay
// as written: Java's proxy settings (http.proxyHost/Port, https.proxyHost/Port) bring its requests here.
// - Results site: GET http://www.dhankesari.com/download.php or /oldresultsdownload.php?filename=NAME serves the
//   file NAME from the results folder, or answers 404.
// - Network clock: CONNECT time.google.com:443, then TLS with the certificate in time.google.com.p12 (which the test
//   JVM trusts through javax.net.ssl.trustStore); it answers 200 with a Date header from this machine's clock.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StandInServer implements Closeable {
    private static final Set<String> RESULT_PATHS = Set.of("/download.php", "/oldresultsdownload.php");

    private final File resultsDir;
    private final SSLSocketFactory tlsSocketFactory;
    private final ServerSocket serverSocket;

    public StandInServer(File resultsDir) throws Exception {
        this.resultsDir = resultsDir;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagerFactory.getKeyManagers(), null, null);
        tlsSocketFactory = tls.getSocketFactory();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Points this JVM's http and https proxies at this server. */
    public void useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", serverSocket.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(serverSocket.getLocalPort()));
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> handle(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket connection = socket) {
            String[] request = readHead(connection.getInputStream()).split(" ");
            // The host named in CONNECT is never contacted: this server ends the tunnel itself
            // with the time.google.com certificate, where a real HTTPS proxy would connect to the
            // named host and relay bytes.
            if (request[0].equals("CONNECT")) {
                connection.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket tlsSocket = (SSLSocket) tlsSocketFactory.createSocket(connection, null, connection.getPort(), false);
                tlsSocket.setUseClientMode(false);
                readHead(tlsSocket.getInputStream());
                respond(tlsSocket.getOutputStream(), "200 OK", new byte[0]);
                tlsSocket.close();
                return;
            }
            // A plain request is answered from the results folder whatever host its URL names,
            // rather than forwarded as a proxy would.
            URI uri = URI.create(request[1]);
            String query = String.valueOf(uri.getQuery());
            File file = new File(resultsDir, query.replaceFirst("^filename=", ""));
            if (RESULT_PATHS.contains(uri.getPath()) && query.startsWith("filename=") && file.isFile()) {
                respond(connection.getOutputStream(), "200 OK", Files.readAllBytes(file.toPath()));
            } else {
                respond(connection.getOutputStream(), "404 Not Found", new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("stand-in server: " + e);
        }
    }

    /** Reads a request's head and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)) + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}

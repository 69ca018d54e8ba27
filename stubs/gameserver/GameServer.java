/*
 * Stand-in for the game's server (https://app.example), which cannot be reached here: it answers
 * the payment post (submit/google-payment) only. It listens on a free loopback port as an HTTPS
 * proxy: a client whose https.proxyHost / https.proxyPort point at it sends CONNECT, then speaks
 * TLS to it with a certificate for app.example that keytool makes when it starts; the client trusts
 * that certificate through javax.net.ssl.trustStore (getKeyStore, PASSWORD, type PKCS12).
 */
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Answers {"success": true} to a payment post that carries the session cookie appToken=<token>, a
 * signedData that parses as a purchase with an orderId, and a non-empty signature; otherwise
 * {"success": false}. Other paths answer 404.
 */
public class GameServer implements AutoCloseable {
    public static final String HOST = "app.example";
    public static final String PASSWORD = "game-server";

    private final File keyStore;
    private final SSLContext tls;
    private final ServerSocket serverSocket;

    /** Makes the key store for app.example in dir and starts listening. */
    public GameServer(File dir) throws Exception {
        keyStore = new File(dir, "game-server.p12");
        keyStore.delete();
        dir.mkdirs();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-validity", "1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptAll, "game-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public File getKeyStore() {
        return keyStore;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptAll() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "game-server-connection").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String connect = readHead(plain.getInputStream()).split("\r\n")[0];
            if (!connect.startsWith("CONNECT " + HOST + ":")) {
                plain.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false)) {
                secure.setUseClientMode(false);
                answer(secure.getInputStream(), secure.getOutputStream());
            }
        } catch (IOException e) {
            System.err.println("game server: " + e);
        }
    }

    private static void answer(InputStream in, OutputStream out) throws IOException {
        String[] head = readHead(in).split("\r\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < head.length; i++) {
            int colon = head[i].indexOf(':');
            if (colon > 0) headers.put(head[i].substring(0, colon).trim().toLowerCase(), head[i].substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(length);

        String status;
        String json = "";
        if (head[0].startsWith("POST /submit/google-payment ")) {
            status = "200 OK";
            json = "{\"success\": " + accepts(headers.get("cookie"), form(new String(body, StandardCharsets.UTF_8))) + "}";
        } else {
            status = "404 Not Found";
        }
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(answer);
        out.flush();
    }

    private static boolean accepts(String cookie, Map<String, String> form) {
        boolean session = false;
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue[0].equals("appToken") && nameValue.length == 2 && !nameValue[1].isEmpty()) session = true;
        }
        String signature = form.get("signature");
        return session && signature != null && !signature.isEmpty() && hasOrderId(form.get("signedData"));
    }

    private static boolean hasOrderId(String signedData) {
        try {
            JsonObject purchase = new Gson().fromJson(signedData, JsonObject.class);
            JsonElement orderId = purchase == null ? null : purchase.get("orderId");
            return orderId != null && orderId.isJsonPrimitive() && !orderId.getAsString().isEmpty();
        } catch (RuntimeException notAPurchase) {
            return false;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Reads a request's head, up to and without the blank line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) return text.substring(0, text.length() - 4);
        }
        throw new IOException("connection closed before the request's head ended");
    }
}

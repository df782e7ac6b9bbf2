/*
 * A stand-in for a game's Highway server, to run the library's example on this machine. It is not
 * the real Highway: it answers from the files of a data dir.
 *
 *   POST /hotlanes  "action":"balances" -> <data dir>/balances.json
 *                   "action":"assets"   -> <data dir>/assets.json, "{highway}" replaced by this
 *                                          server's address
 *   POST /fastlane  -> 200
 *   GET /files/<name> -> the file <name> of the data dir
 *   any other GET   -> 200, so that NetworkStateReceiver's web check reaches it through the JVM's
 *                      http.proxyHost/http.proxyPort
 *
 * Each request is printed on one line with its body. JDK only, on plain sockets: the JDK's
 * com.sun.net.httpserver answers 404 to the proxied "GET http://www.google.com HTTP/1.1" of the
 * web check, whose path is empty.
 *
 * Start: java stubs/HighwayServer.java <port> <data dir>
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighwayServer {

    private static final Pattern ACTION = Pattern.compile("\"action\":\"(\\w+)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dataDir = Paths.get(args[1]);
        String address = "http://127.0.0.1:" + port + "/";
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Highway stand-in at " + address + " serving " + dataDir);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> handle(socket, dataDir, address)).start();
            }
        }
    }

    private static void handle(Socket socket, Path dataDir, String address) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring("content-length:".length()).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String method = requestLine[0];
            String path = URI.create(requestLine[1]).getPath();
            System.out.println(method + " " + requestLine[1] + " " + body);

            int status = 200;
            byte[] reply = new byte[0];
            Path file = null;
            if (method.equals("POST") && path.equals("/hotlanes")) {
                Matcher action = ACTION.matcher(body);
                file = dataDir.resolve((action.find() ? action.group(1) : "none") + ".json");
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                file = dataDir.resolve(Paths.get(path.substring("/files/".length())).getFileName());
            } else if (!method.equals("GET") && !path.equals("/fastlane")) {
                status = 404;
            }
            if (file != null) {
                if (Files.isRegularFile(file)) {
                    reply = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                            .replace("{highway}", address).getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                }
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json"
                    + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(reply);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("Request failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}

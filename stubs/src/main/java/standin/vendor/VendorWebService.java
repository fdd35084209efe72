// Stand-in for the plug-in vendor's web service (its hosts can't be had here): a small server on this machine that
// does both exchanges that the plug-in has with it. Over HTTP it serves the files of a folder by their path (the
// update check reads the newest version from api/mbedwars/version there) and the page of each web setup session.
// Over TCP it speaks the web setup protocol: frames of [length int][packet id byte][fields], a string being its UTF-8
// bytes after their count (int). The plug-in opens a session (1), is told the page's address (2), and then gets the
// page's storage tests (3, answered by 4) and the finished setup (5, answered by 6); it may ask for a download (7),
// answered (8) with a file of the folder where the address's path names one.
package standin.vendor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class VendorWebService implements AutoCloseable {

    /** The version of the web setup protocol that this service speaks. */
    private static final int PROTOCOL_VERSION = 2;

    private final File folder;
    private final HttpServer http;
    private final ServerSocket setup;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private boolean closed;

    private VendorWebService(File folder) throws IOException {
        this.folder = folder;
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        setup = new ServerSocket(0, 50, loopback);
        final Thread acceptor = new Thread(this::accept, "Vendor web setup");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the service on free ports of this machine, serving the files of the folder. */
    public static VendorWebService start(File folder) throws IOException {
        return new VendorWebService(folder);
    }

    /** Starts the service and points the plug-in's settings for the vendor's addresses at it. */
    public static VendorWebService startForPlugin(File folder) throws IOException {
        final VendorWebService service = start(folder);
        System.setProperty("mbedwars.version.url", service.url("/api/mbedwars/version"));
        System.setProperty("mbedwars.setup.host", service.setup.getInetAddress().getHostAddress());
        System.setProperty("mbedwars.setup.port", String.valueOf(service.setup.getLocalPort()));
        return service;
    }

    public String url(String path) {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + path;
    }

    @Override
    public synchronized void close() {
        if (closed)
            return;
        closed = true;
        http.stop(0);
        try {
            setup.close();
        } catch (IOException ignored) {
        }
        for (Session session : sessions.values())
            session.close();
    }

    // ---- HTTP: files and the setup pages

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            final String path = exchange.getRequestURI().getPath();
            final String[] parts = path.split("/");
            if (parts.length >= 3 && parts[1].equals("setup")) {
                final Session session = sessions.get(parts[2]);
                if (session == null)
                    respond(exchange, 404, "text/plain", "No such setup session");
                else if (exchange.getRequestMethod().equals("GET") && parts.length == 3)
                    respond(exchange, 200, "text/html", session.page());
                else if (exchange.getRequestMethod().equals("POST") && parts.length == 3)
                    respond(exchange, 200, "text/plain", session.finish(form(exchange)));
                else if (exchange.getRequestMethod().equals("POST") && parts.length == 4 && parts[3].equals("storage-test"))
                    respond(exchange, 200, "text/plain", session.testStorage(form(exchange)));
                else
                    respond(exchange, 405, "text/plain", "Not allowed");
                return;
            }
            final byte[] file = file(path);
            if (file == null || !exchange.getRequestMethod().equals("GET"))
                respond(exchange, 404, "text/plain", "Not found");
            else {
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
            }
        }
    }

    /** The file of the folder that the path names, or null. */
    private byte[] file(String path) throws IOException {
        final File file = new File(folder, path).getCanonicalFile();
        if (!file.toPath().startsWith(folder.getCanonicalFile().toPath()) || !file.isFile())
            return null;
        return Files.readAllBytes(file.toPath());
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        final Map<String, String> values = new HashMap<>();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            final int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    // ---- TCP: the web setup protocol

    private void accept() {
        while (!setup.isClosed()) {
            try {
                final Socket socket = setup.accept();
                final Thread reader = new Thread(() -> serve(socket), "Vendor web setup connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try (socket) {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                final int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                if (length < 1)
                    return;
                final byte[] frame = new byte[length];
                in.readFully(frame);
                final DataInputStream packet = new DataInputStream(new ByteArrayInputStream(frame, 1, length - 1));
                if (frame[0] == 1 && session == null) {
                    session = new Session(socket, out, packet);
                    sessions.put(session.token, session);
                    session.sendResult();
                } else if (session == null) {
                    return; // the session must be opened first
                } else if (frame[0] == 4) {
                    packet.readInt(); // session id
                    final boolean success = packet.readBoolean();
                    final String error = !success && packet.readBoolean() ? readString(packet) : null;
                    session.storageTests.add(success ? "success" : "failure" + (error != null ? ": " + error : ""));
                } else if (frame[0] == 6) {
                    session.finishResults.add(readString(packet));
                } else if (frame[0] == 7) {
                    final long id = packet.readLong();
                    final byte[] data = download(readString(packet));
                    session.send(8, o -> {
                        o.writeLong(id);
                        o.writeBoolean(data != null);
                        if (data != null)
                            writeBytes(o, data);
                    });
                } else
                    return; // not of the protocol
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            if (session != null)
                sessions.remove(session.token);
        }
    }

    /** A file of the folder at the path of the address. */
    private byte[] download(String address) {
        try {
            return file(URI.create(address).getPath());
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        writeBytes(out, text.getBytes(StandardCharsets.UTF_8));
    }

    private interface Fields {
        void write(DataOutputStream out) throws IOException;
    }

    /** One server's setup session: what it offers, and the answers that the page waits for. */
    private final class Session {

        final String token = UUID.randomUUID().toString().replace("-", "");
        final Socket socket;
        final OutputStream out;
        final int protocolVersion, sessionId;
        final List<String> storageTypes = new ArrayList<>(), templates = new ArrayList<>(), languages = new ArrayList<>();
        final BlockingQueue<String> storageTests = new LinkedBlockingQueue<>(), finishResults = new LinkedBlockingQueue<>();

        Session(Socket socket, OutputStream out, DataInputStream start) throws IOException {
            this.socket = socket;
            this.out = out;
            protocolVersion = start.readInt();
            sessionId = start.readInt();
            start.readInt(); // setup version
            for (int i = start.readUnsignedShort(); i > 0; i--)
                storageTypes.add(readString(start));
            for (int i = start.readUnsignedShort(); i > 0; i--)
                templates.add(readString(start));
            for (int i = start.readUnsignedShort(); i > 0; i--) {
                languages.add(readString(start));
                readString(start); // language
                readString(start); // country
                readString(start); // description
            }
        }

        void sendResult() throws IOException {
            final boolean success = protocolVersion == PROTOCOL_VERSION;
            send(2, o -> {
                o.writeInt(sessionId);
                o.writeBoolean(success);
                o.writeBoolean(success);
                if (success)
                    writeString(o, url("/setup/" + token));
            });
        }

        synchronized void send(int id, Fields fields) throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(id);
            fields.write(data);
            final DataOutputStream frame = new DataOutputStream(out);
            frame.writeInt(bytes.size());
            bytes.writeTo(frame);
            frame.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        String page() {
            final StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Setup</title></head><body>"
                    + "<h1>Setup</h1><form method=\"post\">");
            select(page, "language", languages);
            select(page, "template", templates);
            select(page, "storage", storageTypes);
            for (String[] field : new String[][] { { "host", "localhost" }, { "port", "3306" }, { "database", "mbedwars" },
                    { "username", "root" }, { "password", "" }, { "auth-database", "admin" }, { "ip-display", "myserver.com" },
                    { "date-format", "dd.mm.yyyy" }, { "performance", "NORMAL" } })
                page.append("<p><label>").append(field[0]).append(" <input name=\"").append(field[0]).append("\" value=\"")
                        .append(field[1]).append("\"></label></p>");
            for (String check : new String[] { "metrics", "language-per-user", "ssl", "authenticate", "encrypt", "integrated-security" })
                page.append("<p><label><input type=\"checkbox\" name=\"").append(check).append("\" value=\"true\"> ")
                        .append(check).append("</label></p>");
            return page.append("<button>Finish</button></form></body></html>").toString();
        }

        private void select(StringBuilder page, String name, List<String> options) {
            page.append("<p><label>").append(name).append(" <select name=\"").append(name).append("\">");
            for (String option : options)
                page.append("<option>").append(option).append("</option>");
            page.append("</select></label></p>");
        }

        /** Sends the page's choices as the finished setup; the server's answer, or "no answer". */
        String finish(Map<String, String> form) throws IOException {
            finishResults.clear();
            send(5, o -> {
                o.writeBoolean(flag(form, "metrics"));
                writeString(o, form.getOrDefault("ip-display", "myserver.com"));
                writeString(o, form.getOrDefault("date-format", "dd.mm.yyyy"));
                writeString(o, form.getOrDefault("performance", "NORMAL"));
                writeString(o, form.getOrDefault("language", languages.isEmpty() ? "english" : languages.get(0)));
                o.writeBoolean(flag(form, "language-per-user"));
                writeString(o, form.getOrDefault("template", templates.isEmpty() ? "" : templates.get(0)));
                writeStorage(o, form);
            });
            return await(finishResults);
        }

        /** Asks the server to try the page's storage; its answer, or "no answer". */
        String testStorage(Map<String, String> form) throws IOException {
            storageTests.clear();
            send(3, o -> writeStorage(o, form));
            return await(storageTests);
        }

        private void writeStorage(DataOutputStream o, Map<String, String> form) throws IOException {
            final String type = form.getOrDefault("storage", "LOCAL");
            o.writeInt(sessionId);
            writeString(o, type);
            if (type.equals("LOCAL"))
                return;
            writeString(o, form.getOrDefault("host", "localhost"));
            o.writeShort(Integer.parseInt(form.getOrDefault("port", "3306")));
            writeString(o, form.getOrDefault("database", "mbedwars"));
            writeString(o, form.getOrDefault("username", "root"));
            writeString(o, form.getOrDefault("password", ""));
            o.writeBoolean(flag(form, "ssl"));
            o.writeBoolean(flag(form, "authenticate"));
            o.writeBoolean(flag(form, "encrypt"));
            o.writeBoolean(flag(form, "integrated-security"));
            writeString(o, form.getOrDefault("auth-database", "admin"));
        }

        private boolean flag(Map<String, String> form, String name) {
            return Boolean.parseBoolean(form.getOrDefault(name, "false"));
        }

        private String await(BlockingQueue<String> answers) {
            try {
                final String answer = answers.poll(60, TimeUnit.SECONDS);
                return answer != null ? answer : "no answer";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "no answer";
            }
        }
    }
}

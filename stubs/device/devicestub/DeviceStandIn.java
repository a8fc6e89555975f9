// Stand-in for the PC-side RGB keyboard service that the app drives over TCP port 5499.
// The real device and its service can't be had here, so this plays its part: it sends the
// banner "kind!version!name!password&", decodes the app's '&'-terminated Base64 JSON commands,
// prints and records them, and answers command 30 (pattern count) and 50 (macro name).
// Run: java stubs/device/devicestub/DeviceStandIn.java [address] [name] [password] [patternCount] [macroPrefix]
package devicestub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceStandIn {
    public static final int DEFAULT_PORT = 5499;
    public static final int PATTERN_COUNT_REQUEST = 30;
    public static final int MACRO_NAME_REQUEST = 50;
    public static final int MACRO_RUN = 51;
    public static final String KIND = "X1", VERSION = "1.0";

    /** One decoded command; data is empty when the message had no "Data". */
    public static final class Received {
        public final int command;
        public final Map<String, Object> data;
        Received(int command, Map<String, Object> data) { this.command = command; this.data = data; }
        @Override public String toString() { return "command " + command + " " + new TreeMap<>(data); }
    }

    private final String address, name, password, macroPrefix;
    private final int port, patternCount;
    private final List<Received> received = new ArrayList<>();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
    private final AtomicInteger macroRequests = new AtomicInteger();
    private volatile ServerSocket server;

    public DeviceStandIn(String address, int port, String name, String password, int patternCount, String macroPrefix) {
        this.address = address; this.port = port; this.name = name;
        this.password = password == null ? "" : password;
        this.patternCount = patternCount; this.macroPrefix = macroPrefix;
    }

    /** Binds and returns once listening; connections are accepted on a daemon thread. */
    public synchronized void start() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        server = s;
        Thread t = new Thread(() -> acceptLoop(s), "stand-in-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Closes the server socket and every open client socket. */
    public synchronized void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        synchronized (clients) {
            for (Socket c : clients) try { c.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }

    public List<Received> received() { synchronized (received) { return new ArrayList<>(received); } }

    public void clear() { synchronized (received) { received.clear(); } }

    /** Blocks until a command with this number has arrived (the first one recorded), or null on timeout. */
    public Received waitFor(int command, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Received r : received) if (r.command == command) return r;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    private void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                clients.add(c);
                Thread t = new Thread(() -> serve(c), "stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { return; } // server socket closed
        }
    }

    private void serve(Socket c) {
        try (Socket sock = c; InputStream in = sock.getInputStream(); OutputStream out = sock.getOutputStream()) {
            send(out, KIND + "!" + VERSION + "!" + name + "!" + password + "&");
            StringBuilder msg = new StringBuilder();
            for (int b; (b = in.read()) != -1; ) {
                if (b != '&') { msg.append((char) b); continue; }
                String text = msg.toString().trim();
                msg.setLength(0);
                if (!text.isEmpty()) handle(text, out); // a bare "&" is a heartbeat
            }
        } catch (IOException ignored) { // dropped by the peer or by stop()
        } finally { clients.remove(c); }
    }

    @SuppressWarnings("unchecked")
    private void handle(String text, OutputStream out) throws IOException {
        Map<String, Object> json, data;
        int command;
        try {
            json = (Map<String, Object>) new Json(new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8)).value();
            command = ((Number) json.get("command")).intValue();
            Object d = json.get("Data");
            data = d instanceof Map ? (Map<String, Object>) d : new LinkedHashMap<>();
        } catch (RuntimeException e) {
            System.out.println("undecodable message: " + text + " (" + e + ")");
            return;
        }
        Received r = new Received(command, Collections.unmodifiableMap(data));
        System.out.println(r);
        synchronized (received) { received.add(r); received.notifyAll(); }
        if (command == PATTERN_COUNT_REQUEST) {
            reply(out, "{\"Data\":{\"Pattern_count\":" + patternCount + "}}");
        } else if (command == MACRO_NAME_REQUEST) {
            String macro = macroPrefix + macroRequests.incrementAndGet();
            reply(out, "{\"Data\":{\"Macro_name\":\"" + macro.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}");
        }
    }

    private static void reply(OutputStream out, String json) throws IOException {
        send(out, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "&");
    }

    private static void send(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Tiny recursive JSON reader: objects, strings with escapes, numbers, true/false/null. */
    static final class Json {
        private final String s;
        private int i;
        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; skip();
                if (peek() == '}') { i++; return m; }
                for (char sep = ','; sep == ','; sep = next()) {
                    skip(); String k = string(); skip(); expect(':'); m.put(k, value()); skip();
                    if (peek() == '}') { i++; return m; }
                }
                throw new IllegalArgumentException("expected , or } at " + (i - 1));
            }
            if (c == '"') return string();
            // Unlike standard JSON, arrays are not read here: for a '[' no word matches and no
            // digit follows, so n stays empty and value() throws. That applies even when the array
            // is nested, as in {"Data":[1]}. handle() then catches the exception, prints
            // "undecodable message" and returns, so that command is neither recorded nor answered.
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            if (!n.matches("-?\\d+")) return Double.parseDouble(n);
            long v = Long.parseLong(n);
            return v == (int) v ? (Object) (int) v : (Object) v;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = next()) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = next();
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return b.toString();
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private char peek() { return i < s.length() ? s.charAt(i) : '\0'; }
        private char next() {
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i++);
        }
        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected '" + c + "' at " + (i - 1));
        }
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        String name = args.length > 1 ? args[1] : "Desk PC";
        String password = args.length > 2 ? args[2] : "";
        int patterns = args.length > 3 ? Integer.parseInt(args[3]) : 15;
        String prefix = args.length > 4 ? args[4] : "Macro ";
        DeviceStandIn standIn = new DeviceStandIn(address, DEFAULT_PORT, name, password, patterns, prefix);
        standIn.start();
        System.out.println("listening on " + address + ":" + DEFAULT_PORT);
        Thread.currentThread().join(); // serve until killed
    }
}

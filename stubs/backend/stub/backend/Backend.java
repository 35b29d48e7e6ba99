// Stands in for the app's backend API (the *.example hosts): an in-memory server on 127.0.0.1, HTTPS on 443 and HTTP on 80
// (JDK com.sun.net.httpserver behind a small relay), with a route table (method + path pattern -> handler), shared state
// (users, tokens, OTPs, seed data) and a main to run it alone. Each area registers its routes in a class named *Routes.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    public interface Handler { Reply handle(Req r) throws Exception; }

    public static final Gson GSON = new Gson();
    public static final String TRUST_STORE = "target/backend/truststore.p12", PASSWORD = "changeit";
    /** JVM-wide marker (a JDK-typed value, so it is shared by every class loader, e.g. Robolectric's sandboxes). */
    private static final String STARTED = "stub.backend.lastOtp";
    private static final Path DIR = Paths.get("target/backend");
    private static final SecureRandom RND = new SecureRandom();
    private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> OTPS = new ConcurrentHashMap<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private static JsonObject seed;

    private static final class Route {
        final String method; final Pattern pattern; final List<String> names; final Handler handler;
        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method; this.pattern = pattern; this.names = names; this.handler = handler;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        log("running; stop it with Ctrl-C");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM, after the trust store exists. Safe to call from every test's setup. */
    public static synchronized void start() {
        if (System.getProperties().containsKey(STARTED)) return;
        try {
            try (InputStream in = Files.newInputStream(Paths.get("stubs/backend/seed.json"))) {
                seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            SSLContext ssl = tls();
            registerAreas();
            HttpServer inner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 64);
            inner.createContext("/", Backend::serve);
            inner.setExecutor(POOL);
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            ServerSocket https = ssl.getServerSocketFactory().createServerSocket(443, 64, lo), http = new ServerSocket(80, 64, lo);
            // Started from a daemon thread so the inner server's dispatcher thread is a daemon too and never holds the JVM open.
            Thread t = new Thread(inner::start);
            t.setDaemon(true);
            t.start();
            t.join();
            for (ServerSocket front : new ServerSocket[]{https, http}) {
                Thread a = new Thread(() -> {
                    while (true) {
                        try {
                            Socket c = front.accept();
                            POOL.execute(() -> relay(c, inner.getAddress().getPort()));
                        } catch (IOException e) {
                            return;
                        }
                    }
                }, "backend-accept");
                a.setDaemon(true);
                a.start();
            }
            System.getProperties().put(STARTED, (Function<String, String>) OTPS::get);
            log("listening on https://127.0.0.1:443 and http://127.0.0.1:80");
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start (run as root from the project root): " + e, e);
        }
    }

    /** The last OTP the server sent to this e-mail (standing in for reading the mail), or null. */
    @SuppressWarnings("unchecked")
    public static String lastOtp(String email) {
        Object f = System.getProperties().get(STARTED);
        return f == null || email == null ? null : ((Function<String, String>) f).apply(email.trim().toLowerCase());
    }

    /** Adds a route. Pattern: a path with {name} segments, e.g. /api/tribe/{tribeId}/members; method "*" takes any. */
    public static void route(String method, String pattern, Handler handler) {
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(pattern);
        StringBuilder re = new StringBuilder();
        List<String> names = new ArrayList<>();
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]*)");
            names.add(m.group(1));
            last = m.end();
        }
        re.append(Pattern.quote(pattern.substring(last))).append("/?");
        Route r = new Route(method, Pattern.compile(re.toString()), names, handler);
        // Literal routes win over patterns: keep the list ordered by the number of {name} segments.
        int i = 0;
        while (i < ROUTES.size() && ROUTES.get(i).names.size() <= names.size()) i++;
        ROUTES.add(i, r);
    }

    public static JsonObject seed() { return seed; }
    public static long now() { return System.currentTimeMillis(); }
    public static void log(String msg) { System.out.println("[backend] " + msg); }

    public static User user(String email) { return email == null ? null : USERS.get(email.trim().toLowerCase()); }
    public static Collection<User> users() { return USERS.values(); }
    public static User addUser(User u) { USERS.put(u.email, u); return u; }

    public static String issueToken(User u) {
        String t = newId();
        TOKENS.put(t, u.email);
        return t;
    }
    public static User userForToken(String token) { return token == null ? null : user(TOKENS.get(token)); }

    /** Makes a 6-digit OTP for the e-mail, "sends" it by writing it to the log, and returns it. */
    public static String newOtp(String email) {
        String otp = String.format("%06d", RND.nextInt(1000000));
        OTPS.put(email, otp);
        log("OTP for " + email + ": " + otp);
        return otp;
    }

    public static String newId() {
        byte[] b = new byte[18];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Base64 HmacSHA256 of the bytes with the seed's hmacKey, as the app's HMACSigAuthOptions computes it. */
    public static String hmac(byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(str(seed, "hmacKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An ordered map from key/value pairs, for building answers. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The member as a string, or null when it is absent or JSON null. */
    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Front door for 443 (TLS) and 80: the app's HttpURLConnection sends JSON unencoded in query strings ({"...}), which
     * the JDK server rejects (400), so each connection's request line is percent-encoded here and its one exchange
     * (Connection: close) is passed to the inner server.
     */
    private static void relay(Socket client, int port) {
        try (Socket c = client; Socket in = new Socket("127.0.0.1", port)) {
            InputStream ci = new BufferedInputStream(c.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (head.size() < 65536 && !head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = ci.read();
                if (b < 0) return;
                head.write(b);
            }
            String h = head.toString("ISO-8859-1");
            int sp = h.indexOf(' '), end = h.indexOf("\r\n"), ver = h.lastIndexOf(" HTTP/", end);
            if (sp < 0 || ver <= sp) return;
            h = h.substring(0, sp + 1) + fixTarget(h.substring(sp + 1, ver)) + h.substring(ver, end + 2)
                    + "Connection: close\r\n" + h.substring(end + 2).replaceAll("(?im)^connection:[^\r\n]*\r\n", "");
            OutputStream io = in.getOutputStream();
            io.write(h.getBytes(StandardCharsets.ISO_8859_1));
            io.flush();
            POOL.execute(() -> copy(ci, io));
            copy(in.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Percent-encodes what java.net.URI refuses in a target sent raw; a raw target's '+' is a plain plus. */
    private static String fixTarget(String t) {
        StringBuilder b = new StringBuilder();
        boolean raw = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < t.length(); i++) {
                char ch = t.charAt(i);
                boolean escape = ch == '%' && i + 2 < t.length() && Character.digit(t.charAt(i + 1), 16) >= 0 && Character.digit(t.charAt(i + 2), 16) >= 0;
                boolean bad = ch <= 32 || ch >= 127 || "\"<>\\^`{|}[]".indexOf(ch) >= 0 || (ch == '%' && !escape);
                if (pass == 0) raw |= bad;
                else b.append(bad || ch == '+' ? String.format("%%%02X", (int) ch) : String.valueOf(ch));
            }
            if (!raw) return t;
        }
        return b.toString();
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(new Req(ex));
        } catch (Reply.Fail f) {
            reply = f.reply;
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.status(500, String.valueOf(t));
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + reply.status);
        reply.send(ex);
    }

    private static Reply dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route rt : ROUTES) {
            Matcher m = rt.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method.equals("*") && !rt.method.equals(r.method) && !(r.method.equals("HEAD") && rt.method.equals("GET"))) continue;
            for (int i = 0; i < rt.names.size(); i++) r.params.put(rt.names.get(i), decode(m.group(i + 1)));
            return rt.handler.handle(r);
        }
        return Reply.status(pathKnown ? 405 : 404, "no route for " + r.method + " " + r.path);
    }

    /** CoreRoutes, then every other *Routes class beside this one (each has a static register()). */
    private static void registerAreas() throws Exception {
        CoreRoutes.register();
        URL here = Backend.class.getResource("Backend.class");
        if (here == null || !"file".equals(here.getProtocol())) return;
        String[] names = new File(here.toURI()).getParentFile().list();
        Arrays.sort(names);
        for (String n : names) {
            if (n.endsWith("Routes.class") && !n.contains("$") && !n.equals("CoreRoutes.class")) {
                Class.forName("stub.backend." + n.substring(0, n.length() - 6), true, Backend.class.getClassLoader())
                        .getMethod("register").invoke(null);
            }
        }
    }

    /** Makes (once per host list) the key pair, whose SAN names every host in stubs/hosts, and the trust store. */
    private static SSLContext tls() throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : Files.readAllLines(Paths.get("stubs/hosts"), StandardCharsets.UTF_8)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++) san.append(",dns:").append(f[i]);
        }
        Path ks = DIR.resolve("server.p12"), ts = Paths.get(TRUST_STORE), cer = DIR.resolve("server.cer"), mark = DIR.resolve("san.txt");
        if (!Files.exists(ks) || !Files.exists(ts) || !Files.exists(mark)
                || !new String(Files.readAllBytes(mark), StandardCharsets.UTF_8).equals(san.toString())) {
            Files.createDirectories(DIR);
            for (Path p : new Path[]{ks, ts, cer, mark}) Files.deleteIfExists(p);
            keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=backend stand-in", "-ext", san.toString(), "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "backend", "-keystore", ks.toString(), "-storepass", PASSWORD, "-file", cer.toString());
            keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cer.toString(), "-keystore", ts.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.write(mark, san.toString().getBytes(StandardCharsets.UTF_8));
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            k.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(k, PASSWORD.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(DIR.resolve("keytool.log").toFile())).start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + " failed, see " + DIR.resolve("keytool.log"));
    }
}

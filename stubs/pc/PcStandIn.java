// Stand-in for the PC desktop program (the real one can't be had here): HTTPS /api/health, /api/session, / on <address>:18886,
// UDP PSDISCOVER1 echo on 0.0.0.0:18887, key + pairing token kept in <dataDir>. Run: java stubs/pc/PcStandIn.java <dataDir> <address>
// Settings (system property or environment) to start it misconfigured: pc.version/PC_VERSION (0.8.8), pc.app_id/PC_APP_ID,
// pc.role/PC_ROLE (capture), pc.san/PC_SAN (the IP in the certificate's subject alternative name; default <address>).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class PcStandIn {
    static final char[] PW = "changeit".toCharArray();
    static Path dir;

    public static void main(String[] a) throws Exception {
        dir = Files.createDirectories(Path.of(a[0])); String addr = a[1];
        String version = opt("pc.version", "PC_VERSION", "0.8.8"), appId = opt("pc.app_id", "PC_APP_ID", "patente-studio-original-lan-v080"), role = opt("pc.role", "PC_ROLE", "capture"), san = opt("pc.san", "PC_SAN", addr);
        Path index = Path.of(System.getProperty("pc.index", ProcessHandle.current().info().arguments().stream().flatMap(Arrays::stream)
                .filter(s -> s.endsWith("PcStandIn.java")).findFirst().map(s -> Path.of(s).resolveSibling("index.html").toString()).orElse("index.html")));
        Path ksFile = dir.resolve("key.p12"), tokFile = dir.resolve("token.txt");
        if (!Files.exists(ksFile)) keytool("-genkeypair", ksFile, san, "-keyalg", "EC", "-groupname", "secp256r1");
        KeyStore ks = load(ksFile);
        if (!hasIp((X509Certificate) ks.getCertificate("pc"), san)) { keytool("-selfcert", ksFile, san); ks = load(ksFile); }
        X509Certificate cert = (X509Certificate) ks.getCertificate("pc");
        if (!Files.exists(tokFile)) { byte[] b = new byte[24]; new SecureRandom().nextBytes(b); Files.writeString(tokFile, Base64.getUrlEncoder().withoutPadding().encodeToString(b)); }
        String token = Files.readString(tokFile).trim();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX"); kmf.init(ks, PW);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = bound(() -> HttpsServer.create(new InetSocketAddress(InetAddress.getByName(addr), 18886), 0));
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", x -> {
            String p = x.getRequestURI().getPath(), get = x.getRequestMethod();
            boolean ok = ("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"));
            log(get + " " + p + " token=" + (ok ? "ok" : "bad"));
            if (!get.equals("GET")) send(x, 404, "application/json", "{\"error\": \"not found\"}");
            else if (p.equals("/api/health")) send(x, 200, "application/json", "{\"app_id\": \"" + appId + "\", \"version\": \"" + version + "\", \"ip_recovery\": true}");
            else if (p.equals("/api/session")) send(x, ok ? 200 : 401, "application/json", ok ? "{\"role\": \"" + role + "\"}" : "{\"error\": \"unauthorized\"}");
            else if (p.equals("/") && Files.isReadable(index)) send(x, 200, "text/html", Files.readString(index));
            else send(x, 404, "application/json", "{\"error\": \"not found\"}");
        });
        https.start();

        DatagramSocket udp = bound(() -> new DatagramSocket(new InetSocketAddress(18887)));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (true) try {
                DatagramPacket pk = new DatagramPacket(buf, buf.length); udp.receive(pk);
                if (!new String(buf, 0, pk.getLength(), StandardCharsets.ISO_8859_1).startsWith("PSDISCOVER1 ")) continue;
                log("UDP PSDISCOVER1 from " + pk.getAddress().getHostAddress() + ":" + pk.getPort());
                udp.send(new DatagramPacket(buf, pk.getLength(), pk.getSocketAddress()));
            } catch (IOException e) { log("UDP error " + e); }
        });
        t.start();

        String qr = "https://" + addr + ":18886/#pin=" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) + "&pair=" + token;
        Files.writeString(dir.resolve("qr.txt.tmp"), qr + "\n");
        Files.move(dir.resolve("qr.txt.tmp"), dir.resolve("qr.txt"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        System.out.println(qr);
    }

    static String opt(String property, String env, String fallback) { return System.getProperty(property, Objects.requireNonNullElse(System.getenv(env), fallback)); }

    /** Opens a socket, waiting up to 15 s for a stand-in that was just stopped to let go of the port. */
    static <T> T bound(java.util.concurrent.Callable<T> open) throws Exception {
        for (int i = 0; ; i++) try { return open.call(); } catch (BindException e) { if (i == 75) throw e; Thread.sleep(200); }
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        try { Files.writeString(dir.resolve("requests.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (IOException ignored) {}
    }

    static boolean hasIp(X509Certificate c, String addr) throws Exception {
        return c.getSubjectAlternativeNames() != null && c.getSubjectAlternativeNames().stream().anyMatch(n -> (Integer) n.get(0) == 7 && addr.equals(n.get(1)));
    }

    static KeyStore load(Path f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(f)) { ks.load(in, PW); }
        return ks;
    }

    static void keytool(String cmd, Path ks, String addr, String... more) throws Exception {
        List<String> c = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), cmd, "-keystore", ks.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "pc", "-dname", "CN=PC stand-in", "-startdate", "-1d", "-validity", "3650", "-ext", "san=ip:" + addr));
        c.addAll(List.of(more));
        Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }
}

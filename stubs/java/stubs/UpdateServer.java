/*
 * Stand-in for the update index's host (raw.githubusercontent.com, unreachable here): HTTPS on 127.0.0.1:443 serving the files of
 * one folder under /example-owner/example-repo/main/patente-studio-android/ (query ignored, 404 otherwise), with the key made at
 * build time (target/android/update/tls.p12). Runs reach it through -Djdk.net.hosts.file and a trust store; tests call start/stop,
 * or run: java stubs/java/stubs/UpdateServer.java <folder> [keystore]
 */
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class UpdateServer {
  public static final String PREFIX = "/example-owner/example-repo/main/patente-studio-android/";
  public static HttpsServer start(Path folder) throws Exception { return start(folder, Path.of("target/android/update/tls.p12")); }
  public static HttpsServer start(Path dir, Path keystore) throws Exception {
    Path folder = dir.toAbsolutePath().normalize(); char[] pw = "changeit".toCharArray(); KeyStore ks = KeyStore.getInstance("PKCS12"); try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); kmf.init(ks, pw);
    // The default TLS provider: SunJSSE alone, Conscrypt under Robolectric (whose provider order breaks SunJSSE's EC groups in-process).
    SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", x -> { try (x) { String path = x.getRequestURI().getPath(); Path file = path.startsWith(PREFIX) ? folder.resolve(path.substring(PREFIX.length())).normalize() : null;
      if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file) || !x.getRequestMethod().equals("GET")) { x.sendResponseHeaders(404, -1); return; }
      x.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
      x.sendResponseHeaders(200, Files.size(file)); try (OutputStream out = x.getResponseBody()) { Files.copy(file, out); } } });
    server.start(); return server;
  }
  public static void main(String[] a) throws Exception { start(Path.of(a[0]), Path.of(a.length > 1 ? a[1] : "target/android/update/tls.p12")); System.out.println("UpdateServer on https://127.0.0.1:443" + PREFIX); }
}

// Stand-in for i.imgur.com, imgur.com, img.youtube.com, api.fxtwitter.com, pbs.twimg.com and api.modrinth.com.
package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 한 HTTPS 서버가 모든 사이트를 대신함: 요청은 파일 root/Host헤더/경로 (쿼리 무시), 없으면 404.
 * 키 저장소는 처음 시작할 때 JDK keytool로 target/ 아래에 만듦 (사이트 이름들을 SAN으로).
 */
public class WebServer {
    private static final Path KEY_STORE = Path.of("target", "web-stand-in.p12");
    private static final String HOSTS = "i.imgur.com,imgur.com,img.youtube.com,api.fxtwitter.com,pbs.twimg.com,api.modrinth.com";
    private static HttpsServer server;
    private static volatile Path root;

    public static synchronized void start(Path webRoot) throws Exception {
        root = webRoot.toAbsolutePath().normalize();
        if (server != null) return;
        if (!Files.exists(KEY_STORE)) {
            Files.createDirectories(KEY_STORE.getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=web-stand-in", "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"),
                    "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12", "-storepass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            // Unlike the real sites, every response is a fixed file picked only by Host and path,
            // with the query dropped, so requests that differ only in query get the same body, and
            // only 200 or 404 is ever sent.
            Path file = root.resolve(host).resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "web-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}

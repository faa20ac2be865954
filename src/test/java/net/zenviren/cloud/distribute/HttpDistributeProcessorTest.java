/*
 * Exercises the HTTP distribution processor end to end against local servers. The first test
 * queues three messages in two groups and plugs in its own request function, which calls a local
 * echo server. It then checks that every message reached that function with its group, that each
 * produced the expected result type, and that the processor's total Tps counted all three. The
 * second test starts an HTTPS server with a freshly generated self-signed certificate and expects
 * the request to end as an HttpRequestError.
 */
package net.zenviren.cloud.distribute;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.zenviren.cloud.distribute.HttpDistributeResult.HttpDistributeResultType;
import net.zenviren.testapp.EchoServer;

class HttpDistributeProcessorTest {

    @Test
    void distributesByGroupAndReportsResults() throws Exception {
        HttpServer server = EchoServer.start();
        HttpDistributeProcessor<String> p = new HttpDistributeProcessor<>("dist", 4, 2, 2000);
        // Thread-safe collections, because the callbacks can run on the processor's threads while
        // the test thread reads them.
        List<HttpDistributeResult<String>> results = new CopyOnWriteArrayList<>();
        Set<String> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
        // Records each group:data pair, then issues a GET for the data as a path. Status 200 maps
        // to Success, any other status to HttpResponseError, and an exception to HttpRequestError.
        p.setExecHttpRequest((client, msg) -> {
            seen.add(msg.getDistributeGroup() + ":" + msg.getData());
            try (CloseableHttpResponse r = (CloseableHttpResponse) client.execute(new HttpGet(EchoServer.url(server) + msg.getData()))) {
                boolean ok = r.getStatusLine().getStatusCode() == 200;
                return new HttpDistributeResult<>(msg, ok ? HttpDistributeResultType.Success : HttpDistributeResultType.HttpResponseError, "");
            } catch (Exception e) {
                return new HttpDistributeResult<>(msg, HttpDistributeResultType.HttpRequestError, e.toString());
            }
        });
        p.setOnDistributeFinished(results::add);
        try {
            p.addData("a", "/ok");
            p.addData("a", "/ok2");
            p.addData("b", "/fail");
            // Polls every 50 ms for at most 100 rounds, about 5 seconds, until all three results
            // have arrived.
            for (int i = 0; i < 100 && results.size() < 3; i++) {
                Thread.sleep(50);
            }
            // Compares sets, so the check holds whatever order the groups were handled in.
            assertEquals(Set.of("a:/ok", "a:/ok2", "b:/fail"), seen);
            // Sorting by enum order removes the dependence on completion order. The expected list
            // assumes Success is declared before HttpResponseError, and that the echo server
            // answers /fail with a status other than 200.
            assertEquals(List.of(HttpDistributeResultType.Success, HttpDistributeResultType.Success, HttpDistributeResultType.HttpResponseError),
                    results.stream().map(HttpDistributeResult::getResultType).sorted().collect(Collectors.toList()));
            Thread.sleep(1100); // a Tps counts whole seconds gone by
            // The three queued messages must all appear in the processor-wide per-minute count.
            assertEquals(3, p.getTotalTps().getTpm());
        } finally {
            // Shutting down in finally stops the processor and server even when an assertion
            // fails.
            p.shutdown();
            server.stop(0);
        }
    }

    @Test
    void httpsRefusesACertificateNoOneTrusts(@TempDir Path dir) throws Exception {
        // Generates a fresh RSA key pair in a temporary PKCS12 keystore with the JDK's keytool,
        // valid for the IP 127.0.0.1. An exit code of 0 confirms it was written before it is
        // loaded.
        String keystore = dir.resolve("server.p12").toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore, "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(keystore))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its self-signed certificate and no
        // trust settings are involved on its side.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            // A length of -1 sends the 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        HttpDistributeProcessor<String> p = new HttpDistributeProcessor<>("dists", 1, 1, 2000);
        List<HttpDistributeResult<String>> results = new CopyOnWriteArrayList<>();
        p.setExecHttpRequest((client, msg) -> {
            // Any response at all counts as Success here, so only a failure to connect, such as a
            // rejected handshake, gives HttpRequestError.
            try (CloseableHttpResponse r = (CloseableHttpResponse) client.execute(new HttpGet(msg.getData()))) {
                return new HttpDistributeResult<>(msg, HttpDistributeResultType.Success, "");
            } catch (Exception e) {
                return new HttpDistributeResult<>(msg, HttpDistributeResultType.HttpRequestError, e.toString());
            }
        });
        p.setOnDistributeFinished(results::add);
        try {
            p.addData("s", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
            for (int i = 0; i < 100 && results.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // get(0) throws if no result arrived within the polling window, which also fails the
            // test.
            assertEquals(HttpDistributeResultType.HttpRequestError, results.get(0).getResultType());
        } finally {
            p.shutdown();
            server.stop(0);
        }
    }
}

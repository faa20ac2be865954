package net.zenviren.cloud.distribute;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.zenviren.cloud.distribute.HttpDistributeResult.HttpDistributeResultType;
import net.zenviren.testapp.EchoServer;

class HttpDistributeProcessorTest {

    @Test
    void distributesByGroupAndReportsResults() throws Exception {
        HttpServer server = EchoServer.start();
        HttpDistributeProcessor<String> p = new HttpDistributeProcessor<>("dist", 4, 2, 2000);
        List<HttpDistributeResult<String>> results = new CopyOnWriteArrayList<>();
        Set<String> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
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
            for (int i = 0; i < 100 && results.size() < 3; i++) {
                Thread.sleep(50);
            }
            assertEquals(Set.of("a:/ok", "a:/ok2", "b:/fail"), seen);
            assertEquals(List.of(HttpDistributeResultType.Success, HttpDistributeResultType.Success, HttpDistributeResultType.HttpResponseError),
                    results.stream().map(HttpDistributeResult::getResultType).sorted().collect(Collectors.toList()));
            Thread.sleep(1100); // a Tps counts whole seconds gone by
            assertEquals(3, p.getTotalTps().getTpm());
        } finally {
            p.shutdown();
            server.stop(0);
        }
    }
}

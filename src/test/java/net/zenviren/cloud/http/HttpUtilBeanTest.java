/*
 * Runs HttpUtil as a Spring bean, configured through properties, inside the test application. One
 * test checks that the bean's settings took effect: the static debug type and a short request
 * timeout that makes the echo server's /slow path fail. The other checks that a URL naming a
 * service id is resolved through Spring Cloud's simple discovery client to the echo server.
 */
package net.zenviren.cloud.http;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.sun.net.httpserver.HttpServer;

import net.zenviren.testapp.EchoServer;
import net.zenviren.testapp.TestApplication;

/**
 * A short request timeout and a debug type of None, both checked in beanTakesTheSettings.
 */
@SpringBootTest(classes = TestApplication.class, properties = {"fxft.http.req-timeout=500", "fxft.http.debug=None"})
class HttpUtilBeanTest {

    static HttpServer server;

    @DynamicPropertySource
    static void serviceInstance(DynamicPropertyRegistry registry) throws Exception {
        server = EchoServer.start();
        registry.add("spring.cloud.discovery.client.simple.instances.user-service[0].uri", () -> EchoServer.url(server));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        // The bean setting changed a static field shared by other test classes, so the default is
        // restored afterwards.
        HttpUtil.defaultDebugType = HttpUtilConfig.HttpDebugType.ExcludeCookie;
    }

    @Autowired
    HttpUtil http;

    @Test
    void beanTakesTheSettings() {
        assertEquals(HttpUtilConfig.HttpDebugType.None, HttpUtil.defaultDebugType);
        // /slow takes longer than the configured timeout, so the call throws HttpUtilException.
        assertThrows(HttpUtilException.class, () -> http.get().url(EchoServer.url(server) + "/slow").executeString());
    }

    @Test
    void templatedUrlGoesThroughTheLoadBalancer() {
        // The host user-service is not a real host; the load balancer maps it to the echo server,
        // and the {id} placeholder is filled with 5.
        Map<?, ?> m = http.get().url("http://user-service/user/{id}").urlParams(5).execute(Map.class);
        assertEquals("/user/5", m.get("path"));
    }
}

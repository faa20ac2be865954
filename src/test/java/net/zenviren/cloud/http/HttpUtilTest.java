/*
 * Tests the HttpUtil builder without Spring, against a local echo server that reflects each
 * request back as JSON or XML. They cover URL placeholders, query and form parameters, headers,
 * JSON bodies, and the different ways of reading a reply: a plain map, a JsonRespData, a SpEL
 * evaluation and a JAXB-bound object. A final test checks that an error status raises
 * HttpUtilException.
 */
package net.zenviren.cloud.http;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpServer;

import net.zenviren.common.entity.JsonRespData;
import net.zenviren.testapp.EchoServer;

class HttpUtilTest {

    static HttpServer server;
    static String base;
    /**
     * Constructed directly, so it runs with the class's defaults and no bean configuration.
     */
    HttpUtil http = new HttpUtil();

    /**
     * JAXB target for the /xml reply: the root element must be named user, and the public fields
     * are bound by name.
     */
    @XmlRootElement(name = "user")
    public static class XmlUser {
        public String name;
        public int age;
    }

    @BeforeAll
    static void start() throws Exception {
        server = EchoServer.start();
        base = EchoServer.url(server);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getWithPlaceholdersParamsAndHeaders() {
        // urlParams(7) fills {id}, and the named param kind fills {kind}, giving /user/7/vip. q
        // matches no placeholder, so it goes into the query string with its space encoded as a
        // plus sign.
        Map<String, Object> m = http.get().url(base, "/user/{id}/{kind}").urlParams(7).params().addParam("kind", "vip").addParam("q", "a b").endParams()
                .headers().addHeader("X-Test", "yes").endHeaders().execute(new TypeReference<Map<String, Object>>() {});
        assertEquals("GET", m.get("method"));
        assertEquals("/user/7/vip", m.get("path"));
        assertTrue(((String) m.get("query")).contains("q=a+b"));
        // The echo server reports the X-Test header under the key test.
        assertEquals("yes", m.get("test"));
    }

    @Test
    void postFormQueryStringAndJsonBody() {
        // On a POST, params() go into the form body while queryString() params go onto the URL, as
        // the two checks below show.
        Map<?, ?> form = http.post().url(base + "/form").params().addParam("a", "1").endParams().queryString().addParam("t", "2").endParams()
                .execute(Map.class);
        assertEquals("a=1", form.get("body"));
        assertEquals("t=2", form.get("query"));
        Map<?, ?> json = http.put().url(base + "/json").setJsonRequest(Map.of("name", "ann")).execute(Map.class);
        assertEquals("PUT", json.get("method"));
        // The map is serialized compactly, with no spaces, and the content type is set to JSON.
        assertEquals("{\"name\":\"ann\"}", json.get("body"));
        assertTrue(((String) json.get("contentType")).contains("application/json"));
        // executeString returns the raw reply text, in which the echoed method appears as a quoted
        // JSON string.
        assertTrue(http.delete().url(base + "/x").executeString().contains("\"DELETE\""));
    }

    @Test
    void readReplyAsJsonRespSpelAndXml() {
        JsonRespData<Map<String, String>> r = http.get().url(base + "/resp").executeJsonResp(new TypeReference<Map<String, String>>() {});
        assertEquals(0, r.getCode());
        assertEquals("ok", r.getMessage());
        assertEquals("ann", r.getData().get("name"));
        // The SpEL expression indexes into the parsed reply as nested maps.
        assertEquals("ann", http.get().url(base + "/resp").executeSpEL().getValue("['data']['name']"));
        XmlUser u = http.get().url(base + "/xml").execute(XmlUser.class);
        assertEquals("ann", u.name);
        assertEquals(20, u.age);
    }

    @Test
    void failingStatusThrows() {
        HttpUtilException e = assertThrows(HttpUtilException.class, () -> http.get().url(base + "/fail").executeString());
        // The exception message carries the HTTP status code.
        assertTrue(e.getMessage().contains("code=500"));
    }
}

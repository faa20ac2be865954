/*
 * Checks the JSON helpers and the path from errors to responses: Jackson conversions and path
 * lookups, and how RestExecuter and Executer turn results and exceptions into values. It also
 * checks which fields JsonRespData reads and how error codes and request ids reach user messages.
 * Console output is captured so the last test can see what a failing exception handler logged.
 */
package net.zenviren.common.log;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import com.fasterxml.jackson.core.type.TypeReference;

import net.zenviren.common.entity.JsonRespData;
import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.exception.ErrorCodeException;
import net.zenviren.common.exception.ToUserError;
import net.zenviren.common.util.JacksonUtil;
import net.zenviren.common.util.JacksonUtilException;
import net.zenviren.common.util.ParseJsonMap;

@ExtendWith(OutputCaptureExtension.class)
class JsonAndErrorsTest {

    public static class Bean {
        public String name;
        public int age;
    }

    @Test
    void jacksonUtilConversions() {
        // The unknown property is ignored on parse rather than failing, and it is not written
        // back.
        Bean b = JacksonUtil.parseJsonString("{\"name\":\"ann\",\"age\":3,\"unknown\":1}", Bean.class);
        assertEquals("ann", b.name);
        assertEquals("{\"name\":\"ann\",\"age\":3}", JacksonUtil.toJsonString(b));
        List<Integer> l = JacksonUtil.parseJsonString("[1,2]", new TypeReference<List<Integer>>() {});
        assertEquals(List.of(1, 2), l);
        ParseJsonMap m = JacksonUtil.parseJsonToMap("{\"a\":{\"b\":[5,6]}}");
        // Path segments that are numbers index into lists, so a.b.1 is the second element, 6.
        assertEquals(6, m.getInt("a.b.1"));
        assertEquals(2, JacksonUtil.parseJsonToSpEl("[{\"x\":1},{\"x\":2}]").getValue("[1]['x']"));
        assertThrows(JacksonUtilException.class, () -> JacksonUtil.parseJsonToMap("{not json"));
    }

    @Test
    void restExecuterWrapsResultsAndErrors() {
        // Success wraps the result with code 10000; an ErrorCodeException passes its own code and
        // message; any other exception becomes code 9999 with a fixed message, so its detail is
        // not exposed.
        assertEquals("{\"code\":10000,\"message\":\"success\",\"data\":{\"a\":1}}", RestExecuter.build().run(alog -> Map.of("a", 1)));
        assertEquals("{\"code\":404,\"message\":\"missing\",\"data\":null}",
                RestExecuter.build().run(alog -> { throw new ErrorCodeException(404, "missing"); }));
        assertEquals("{\"code\":9999,\"message\":\"其他异常！\",\"data\":null}",
                RestExecuter.build().run(alog -> { throw new IllegalStateException("secret detail"); }));
    }

    @Test
    void jsonRespDataReadsTopLevelFieldsOnly() {
        // The code, message and data of the nested extra object must not override the top-level
        // ones.
        JsonRespData<List<String>> r = JsonRespData.ofJson(
                "{\"extra\":{\"code\":7,\"message\":\"inner\",\"data\":[\"no\"]},\"code\":3,\"message\":\"ok\",\"data\":[\"x\"]}",
                new TypeReference<List<String>>() {});
        assertEquals(3, r.getCode());
        assertEquals("ok", r.getMessage());
        assertEquals(List.of("x"), r.getData());
        JsonRespData<Object> nested = JsonRespData.ofJson("{\"code\":1,\"extra\":{\"code\":7,\"message\":\"inner\"}}", new TypeReference<Object>() {});
        assertEquals(1, nested.getCode());
        // A missing top-level message stays null even though the nested object has one.
        assertNull(nested.getMessage());
    }

    @Test
    void exceptionsCarryUserCodes() {
        ErrorCodeException e = new ErrorCodeException(401, "login first");
        assertEquals("[401]login first", ToUserError.getToUserMsg(e, false, "x"));
        // With the second argument true, the request id is appended to the message.
        assertTrue(ToUserError.getToUserMsg(e, true, "x").endsWith("(rid=" + e.getRid() + ")"));
        BubbleRunTimeException wrapped = new BubbleRunTimeException("outer", e);
        // The wrapper takes its error code and request id from the ErrorCodeException it wraps.
        assertEquals("401", wrapped.getErrorCode());
        assertEquals(e.getRid(), wrapped.getRid());
        // An exception without a user code yields the fallback, not its own message.
        assertEquals("fallback", ToUserError.getToUserMsg(new RuntimeException("hidden"), false, "fallback"));
        assertEquals(401, e.toJsonResponse(1, "m").getCode());
    }

    @Test
    void attrLogAndExecuterWithConvertedException(CapturedOutput output) {
        // Each log(key, value) appends [key=value] after the message.
        assertEquals("msg[a=1][b=x]", AttrLog.get("msg").log("a", 1).log("b", "x").toString());
        Executer<String> ex = Executer.build(String.class);
        ex.convertException(IllegalArgumentException.class, e -> "converted:" + e.getMessage());
        assertEquals("converted:bad", ex.run(alog -> { throw new IllegalArgumentException("bad"); }));

        Executer<String> failing = Executer.build(String.class);
        failing.convertException(IllegalArgumentException.class, e -> { throw new IllegalStateException("handler-broke"); });
        // When the converter itself throws, run returns null and the converter's error is printed
        // to standard output.
        assertNull(failing.run(alog -> { throw new IllegalArgumentException("first"); }));
        assertTrue(output.getOut().contains("handler-broke"));
    }
}

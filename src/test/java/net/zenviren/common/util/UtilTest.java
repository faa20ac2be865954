/*
 * Checks a set of small utilities: time parsing and formatting, CmppUtil message id bit fields,
 * and unsigned number types with their JSON. It also covers string concatenation, list looping, a
 * bounded FIFO queue, layered maps and JSON path lookups. Tree building, keyword and
 * keyword-expression matching, serialization, zip output, SignUtil signing and the table result
 * builder are covered too. Each test builds its own objects and checks them directly.
 */
package net.zenviren.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import net.zenviren.cloud.mvc.SignUtil;
import net.zenviren.common.collection.CombinedMap;
import net.zenviren.common.collection.FIFOQueue;
import net.zenviren.common.exception.BubbleException;
import net.zenviren.common.function.LoopConsumer;
import net.zenviren.common.jdbc.ColumnSet;
import net.zenviren.common.keyword.KeyWordExpMatcher;
import net.zenviren.common.keyword.KeyWordExpression;
import net.zenviren.common.keyword.KeyWordMatcher;
import net.zenviren.testapp.User;
import net.zenviren.web.component.table.TableResult;
import net.zenviren.web.component.table.TableResultBuilder;

class UtilTest {

    @Test
    void timeParseAndFormat() {
        LocalDateTime t = TimeUtil.parseToLdt("2024-01-31 13:05:09", TimeUtil.DefaultFmtType.View);
        // The Data format packs date and time into digits with no separators, while View2 uses
        // slashes.
        assertEquals("20240131130509", TimeUtil.format(t, TimeUtil.DefaultFmtType.Data));
        assertEquals("2024/01/31 13:05:09", TimeUtil.format(t, TimeUtil.DefaultFmtType.View2));
        // A Day pattern parses to midnight, and a Time pattern yields a LocalDateTime whose time
        // part is kept.
        assertEquals(LocalDateTime.of(2024, 1, 31, 0, 0), TimeUtil.parseToLdt("2024-01-31", TimeUtil.DefaultFmtType.Day));
        assertEquals(LocalTime.of(13, 5, 9), TimeUtil.parseToLdt("13:05:09", TimeUtil.DefaultFmtType.Time).toLocalTime());
        assertEquals("31.01", TimeUtil.format(t, TimeUtil.CustomFmtType.ofPattern("dd.MM")));
        // The DefaultNull variant returns null for an empty input instead of failing.
        assertNull(TimeUtil.parseToLdtDefaultNull("", TimeUtil.DefaultFmtType.View));
    }

    @Test
    void cmppMessageIdsCarryTimeAndMgwId() {
        CmppUtil.setMgwId(1234);
        LocalDateTime now = LocalDateTime.now();
        long id = CmppUtil.getMsgId();
        // The month sits in 4 bits from bit 53, the day in 5 bits from bit 48, and the MgwId in 13
        // bits from bit 18.
        assertEquals(now.getMonthValue(), (id >>> 53) & 0xF);
        assertEquals(now.getDayOfMonth(), (id >>> 48) & 0x1F);
        assertEquals(1234, (id >>> 18) & 0x1FFF);
        assertEquals(16, CmppUtil.getMsgIdHex().length());
        List<Long> ids = CmppUtil.getMsgIdList(3);
        assertEquals(3, ids.stream().distinct().count());
        // Thirteen bits hold at most 8191, so 8192 is rejected.
        assertThrows(RuntimeException.class, () -> CmppUtil.setMgwId(8192));
        int iid = CmppUtil.getIntMsgId();
        assertEquals(now.getMonthValue(), (iid >>> 24) & 0xF);
        // The int form keeps the month in 4 bits from bit 24 and prints as 8 hex digits, against
        // 16 for the long form.
        assertEquals(8, CmppUtil.getIntMsgIdHex().length());
    }

    @Test
    void unsignedNumbersAndTheirJson() {
        // of(-1) reads the bits as unsigned, 2^32 − 1 = 4294967295, and the value survives a trip
        // through its bytes.
        assertEquals(4294967295L, UnsignedInt.ofBytes(UnsignedInt.of(-1).getBytes()).getLong());
        assertEquals(65535, UnsignedShort.ofBytes(UnsignedShort.of(65535).getBytes()).getValue());
        assertEquals(200, UnsignedByte.of(200).getValue());
        // 65534 becomes four bytes, most significant first, printed as 0000FFFE.
        assertEquals("0000FFFE", ByteUtil.byteToHexStr(ByteUtil.intToByte(65534)));
        // Each unsigned type is written to JSON as its unsigned number, so -1 gives 4294967295,
        // 65535 and 255.
        assertEquals("[4294967295,65535,255]", JacksonUtil.toJsonString(List.of(UnsignedInt.of(-1), UnsignedShort.of(-1), UnsignedByte.of(-1))));
        assertEquals(4294967295L, JacksonUtil.parseJsonString("4294967295", UnsignedInt.class).getLong());
    }

    @Test
    void concatAndLoop() {
        // The condition drops 2 before joining; source(3) below counts 0 to 2.
        assertEquals("1,3", ConcatUtil.source(List.of(1, 2, 3)).value(String::valueOf).condition(i -> i != 2).concat(","));
        assertEquals("0-1-2", ConcatUtil.source(3).value(String::valueOf).concat("-"));
        List<Integer> list = new ArrayList<>(List.of(1, 2, 3, 4));
        // Returning REMOVE deletes the current element from the list itself, which leaves the odd
        // numbers.
        LoopUtil.loopList(list, i -> i % 2 == 0 ? LoopConsumer.LoopControl.REMOVE : LoopConsumer.LoopControl.CONTINUE);
        assertEquals(List.of(1, 3), list);
        List<Integer> sizes = new ArrayList<>();
        // Five elements in chunks of two give sizes 2, 2 and 1.
        LoopUtil.splitLoop(List.of(1, 2, 3, 4, 5), 2, c -> sizes.add(c.size()));
        assertEquals(List.of(2, 2, 1), sizes);
    }

    @Test
    void fifoQueueCombinedMapAndMapPaths() {
        FIFOQueue<Integer> q = new FIFOQueue<>(2);
        q.offer(1);
        q.offer(2);
        q.offer(3);
        // With capacity 2, the third offer pushes out the oldest element.
        assertEquals(List.of(2, 3), q.toList());

        Map<String, Object> inner = new HashMap<>(Map.of("a", 1, "b", 2));
        CombinedMap cm = new CombinedMap(new HashMap<>(Map.of("a", 9)));
        cm.addToMapList(inner);
        // The map given to the constructor wins for a shared key, while keys found only in an
        // added map are still returned.
        assertEquals(9, cm.get("a"));
        assertEquals(2, cm.get("b"));
        assertTrue(cm.containsKey("b"));

        ParseJsonMap m = JacksonUtil.parseJsonToMap("{\"a\":5,\"l\":[{\"x\":\"y\"}],\"f\":true}");
        assertEquals(5, m.getInt("a"));
        assertEquals("y", m.getString("l.0.x"));
        // "a" holds a number, so the path a.x finds nothing; getInt then falls back to the given
        // default, 7.
        assertNull(MapUtil.getValue(m, "a.x"));
        assertEquals(7, m.getInt("a.x", 7));
        assertTrue(m.getBoolean("f"));
        assertEquals(1, m.getListSize("l"));
    }

    /**
     * A tree node keyed by id with a parent id; a null parent marks a root.
     */
    public static class Node extends BaseTreeNode {
        final String id;
        final String parent;
        Node(String id, String parent) { this.id = id; this.parent = parent; }
        public String fetchNodeId() { return id; }
        public String fetchNodeParentId() { return parent; }
    }

    @Test
    void treeFromFlatNodes() {
        Collection<Node> tops = TreeUtil.toTree(List.of(new Node("1", null), new Node("2", "1"), new Node("3", "2"), new Node("4", null)));
        // Nodes 1 and 4 have no parent; 2 hangs under 1, and 3 under 2.
        assertEquals(2, tops.size());
        Node first = tops.iterator().next();
        assertEquals("2", ((Node) first.getChildren().get(0)).id);
        assertEquals("3", ((Node) first.getChildren().get(0).getChildren().get(0)).id);
    }

    @Test
    void keywordMatchers() {
        KeyWordMatcher m = new KeyWordMatcher();
        m.addKeyWordList(List.of("hello", "world", "low"));
        // Matches are substrings, so low is found inside hello and slowly.
        assertEquals(List.of("hello", "low", "world"), m.findAllKeyWordList("say hello world, slowly").stream().sorted().toList());
        assertNull(m.findKeyWord("nothing here"));

        KeyWordExpMatcher em = new KeyWordExpMatcher();
        em.addKeyWordExpression(new KeyWordExpression("pay|paid&(hi|hello)", 1));
        em.addKeyWordExpression(new KeyWordExpression("refund", 2));
        // The test expects the first expression to need a greeting as well as paid: without hi or
        // hello it does not match.
        assertEquals("pay|paid&(hi|hello)", em.matcherExp("hello, I paid").getExpstr());
        assertNull(em.matcherExp("I paid"));
        // When both expressions match, the one built with 2 is returned.
        assertEquals("refund", em.matcherExp("hello, I paid, refund").getExpstr());
    }

    @Test
    void serializeAndZip() throws Exception {
        ArrayList<String> data = new ArrayList<>(List.of("a", "b"));
        // Encoding to a String and decoding back gives an equal list.
        assertEquals(data, SerializeUtil.decodeObjectFromString(SerializeUtil.encodeObjectToString(data)));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipUtil.zip(bos, "f.txt", new ByteArrayInputStream("content".getBytes()));
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
            assertEquals("f.txt", zis.getNextEntry().getName());
            assertEquals("content", new String(zis.readAllBytes()));
        }
    }

    @Test
    void signBuildAndCheck() throws Exception {
        long now = System.currentTimeMillis();
        String sign = SignUtil.buildSign("secret", now, "a", 1);
        // An upper-case copy of the sign is accepted, so the comparison ignores case.
        SignUtil.checkMd5Sign(sign.toUpperCase(), "secret", String.valueOf(now), "a", 1);
        // A timestamp 700000 ms old is rejected with code 2001, and a changed parameter with 2002.
        BubbleException late = assertThrows(BubbleException.class,
                () -> SignUtil.checkMd5Sign(sign, "secret", String.valueOf(now - 700_000), "a", 1));
        assertEquals("2001", late.getErrorCode());
        BubbleException wrong = assertThrows(BubbleException.class, () -> SignUtil.checkMd5Sign(sign, "secret", String.valueOf(now), "a", 2));
        assertEquals("2002", wrong.getErrorCode());
    }

    @Test
    void tableResultBuilder() {
        // Returning null from the email column callback drops that column, and
        // setTableColumnChilden nests age under userName, leaving only id and userName at the top
        // level.
        TableResult<?> tr = TableResultBuilder.create().addTableColumns(User.class, ColumnSet.all())
                .addOrUpdateTableColumn("email", tc -> null)
                .setTableColumnChilden("userName", "age")
                .setSortable(TableResultBuilder.SortableType.custom, ColumnSet.of("id"))
                .setRowCount(10, net.zenviren.common.jdbc.value.PageBy.of(5, 2)).setRowData(List.of(1, 2)).putAttr("k", "v").build();
        assertEquals(List.of("id", "userName"), tr.getColumns().stream().map(c -> c.getKey()).toList());
        assertEquals(TableResultBuilder.SortableType.custom, tr.getColumns().iterator().next().getSortable());
        assertEquals("age", new ArrayList<>(tr.getColumns()).get(1).getChildren().get(0).getKey());
        // The total comes from setRowCount, not from the two rows set, and PageBy.of(5, 2) gives
        // page index 2.
        assertEquals(10, tr.getTotalCount());
        assertEquals(2, tr.getPageIndex());
        assertEquals("v", tr.getAttr().get("k"));
        assertTrue(JacksonUtil.toJsonString(tr).contains("\"totalCount\":10"));
    }
}

/*
 * Tests statements looked up by id from XML mapper files and SQL files, run through JdbcUtil, plus
 * a MyBatis-style mapper interface. Each test starts from tables reset to the same three users:
 * ann, bob and cat, with ids 1 to 3. The tests cover dynamic SQL tags (where, if, foreach, choose,
 * bind, set and trim), file-qualified ids, and sharding one statement over two physical tables.
 */
package net.zenviren.cloud.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.common.jdbc.JdbcUtilException;
import net.zenviren.common.jdbc.RowDataMap;
import net.zenviren.common.jdbc.ShardingSqlExecuter;
import net.zenviren.common.jdbc.vo.MultiDbTableName;
import net.zenviren.testapp.Tables;
import net.zenviren.testapp.TestApplication;
import net.zenviren.testapp.User;
import net.zenviren.testapp.UserMapper;

@SpringBootTest(classes = TestApplication.class)
class StatementByIdTest {

    @Autowired
    JdbcUtil ju;
    @Autowired
    UserMapper userMapper;

    @BeforeEach
    void reset() {
        Tables.reset(ju);
    }

    @Test
    void xmlStatementWithIncludeWhereIfAndText() {
        // minAge 30 keeps bob and cat, and the orderCol text puts cat first under age desc.
        List<RowDataMap> rows = ju.sqlById("user.find").addNameParam("minAge", 30).addNameParam("orderCol", "age desc").queryWithMap();
        assertEquals(2, rows.size());
        assertEquals("cat", rows.get(0).get("user_name"));
        // Without minAge the condition drops out and all three rows return.
        assertEquals(3, ju.sqlById("user.find").addNameParam("orderCol", "id").queryWithMap().size());
        assertEquals("ann", ju.sqlById("user.find").addNameParam("name", "ann").addNameParam("orderCol", "id").queryFirstWithMap().get("user_name"));
    }

    @Test
    void foreachOverAListWithNestedTests() {
        assertEquals(Arrays.asList("ann", "cat"), ju.sqlById("user.byIds").addNameParam("ids", Arrays.asList(1, 3)).queryFirstColString());
        // The list contains a null element; the statement still runs and returns bob and cat.
        assertEquals(Arrays.asList("bob", "cat"), ju.sqlById("user.nestedIf").addNameParam("ids", Arrays.asList(1, null, 2, 3)).queryFirstColString());
    }

    @Test
    void chooseTakesTheFirstTrueWhen() {
        // When both id and name are given, the id branch wins and returns bob; name alone returns
        // ann. With neither, the fallback returns all three rows.
        assertEquals(Arrays.asList("bob"), ju.sqlById("user.choose").addNameParam("id", 2).addNameParam("name", "ann").queryFirstColString());
        assertEquals(Arrays.asList("ann"), ju.sqlById("user.choose").addNameParam("name", "ann").queryFirstColString());
        assertEquals(3, ju.sqlById("user.choose").addNameParam("x", 1).queryFirstColString().size());
    }

    @Test
    void bindSetAndTrim() {
        // The bound pattern built from at matches only cat.
        assertEquals(Arrays.asList("cat"), ju.sqlById("user.like").addNameParam("key", "at").queryFirstColString());
        // setAge updates exactly one row, and the reread user then has the new age and a null
        // email.
        assertEquals(1, ju.sqlById("user.setAge").addNameParam("id", 2).addNameParam("age", 33).executeUpdate());
        User bob = ju.select(User.class).queryById(2L);
        assertEquals(33, bob.getAge());
        assertNull(bob.getEmail());
        assertEquals(2, ju.sqlById("user.trimText").queryOneInt());
        assertEquals(2, ju.sqlById("user.trimWord").queryOneInt());
    }

    @Test
    void sqlFileStatements() {
        assertEquals(2, ju.sqlById("countOlder").addNameParam("age", 25).queryOneInt());
        // firstName is defined in more than one SQL file, so the unqualified id throws, while
        // naming the file selects one definition each.
        assertThrows(JdbcUtilException.class, () -> ju.sqlById("firstName"));
        assertEquals("cat", ju.sqlByFileAndId("other", "firstName").queryOneString());
        assertEquals("ann", ju.sqlByFileAndId("user.sql", "firstName").queryOneString());
        // Runs amountsOf once per physical table, each mapped from t_order, and collects the rows
        // into one list; only one row exists for uid 2, with amount 200.
        ShardingSqlExecuter se = ju.shardingSqlById("amountsOf")
                .setMultiDbTableNameList(MultiDbTableName.of("t_order", "t_order_1"), MultiDbTableName.of("t_order", "t_order_2"));
        se.addNameParam("uid", 2);
        List<Integer> amounts = new ArrayList<>();
        se.query(Integer.class, amounts, false);
        assertEquals(Arrays.asList(200), amounts);
    }

    @Test
    void mapperInterface() {
        List<User> users = userMapper.findByMinAge(30);
        // Results come back as bob and then cat.
        assertEquals(Arrays.asList("bob", "cat"), Arrays.asList(users.get(0).getUserName(), users.get(1).getUserName()));
        assertEquals("bob", userMapper.findById(2L).getUserName());
        assertEquals(3, userMapper.countAll());
        assertEquals(Arrays.asList("ann", "cat"), userMapper.namesByIds(Arrays.asList(1L, 3L)));
        // The rename is checked by reading the user back through JdbcUtil.
        userMapper.rename(1L, "amy");
        assertEquals("amy", ju.select(User.class).queryById(1L).getUserName());
    }
}

/*
 * Runs JdbcUtil against the Spring Boot test application, resetting the tables before every test.
 * It checks inserts, conditional selects, paging, grouping, updates, deletes, DAO calls and raw
 * SQL with named, typed and index parameters. It also covers batch updates, joins, sharded tables,
 * transactions and empty-result errors. The expected counts and ids assume Tables.reset leaves
 * three users with ids 1 to 3, whose ages rise with id (30 for id 2, 40 for id 3), and orders
 * totalling 60 in amount. Each test builds a fresh fluent executor from the shared ju and ends it
 * with one execute or query call.
 */
package net.zenviren.common.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import net.zenviren.common.collection.AttrMap;
import net.zenviren.common.exception.ToUserError;
import net.zenviren.common.jdbc.JdbcUtil.OrderType;
import net.zenviren.common.jdbc.JoinExecuter.TableAs;
import net.zenviren.common.jdbc.dao.DefaultDao;
import net.zenviren.common.jdbc.impl.DefaultResultSetMappingSupplier;
import net.zenviren.common.jdbc.impl.MybatisResultSetMappingSupplier;
import net.zenviren.common.jdbc.value.DateValue;
import net.zenviren.common.jdbc.value.OrderBy;
import net.zenviren.common.jdbc.value.PageBy;
import net.zenviren.common.jdbc.vo.DbTableName;
import net.zenviren.common.jdbc.vo.MultiDbTableName;
import net.zenviren.testapp.Order;
import net.zenviren.testapp.Tables;
import net.zenviren.testapp.TestApplication;
import net.zenviren.testapp.User;
import net.zenviren.web.component.table.TableResult;

@SpringBootTest(classes = TestApplication.class)
class JdbcUtilTest {

    @Autowired
    JdbcUtil ju;

    /**
     * Runs before each test, so inserts and deletes in one test never change another test's
     * counts.
     */
    @BeforeEach
    void reset() {
        Tables.reset(ju);
    }

    @Test
    void insertSetsGeneratedIdAndHandlesDuplicates() {
        User u = new User("dan", 50, "dan@x.org");
        // The test expects execute(true) to copy the generated key into the bean; with three
        // seeded rows the new id is 4.
        assertEquals(1, ju.insert(u).execute(true));
        assertEquals(4L, u.getId());
        assertEquals("dan", ju.select(User.class).queryById(4L).getUserName());

        User dup = new User("dan", 51, null);
        // This insert clashes on the user name; onDuplicateUpdate changes only age, and
        // enableIgnore below turns the next clash into 0 affected rows.
        ju.insert(dup).onDuplicateUpdate(ColumnSet.of("age")).execute();
        assertEquals(51, ju.select(User.class).andEQ("userName", "dan").queryFirst().getAge());
        assertEquals(0, ju.insert(new User("dan", 52, null)).enableIgnore().execute());

        int[] r = ju.insertList(Arrays.asList(new User("eve", 1, null), new User("fay", 2, null))).executeBatch(false);
        assertEquals(2, r.length);
        // Three seeded rows, plus the single insert, plus the two batch rows make 6.
        assertEquals(6, ju.select(User.class).queryCount());
    }

    @Test
    void selectWithConditionsAndQueryForms() {
        // The or-group binds as age ≥ 20 and (name match or mail match), so the user aged 30 is
        // excluded although old enough.
        List<User> list = ju.select(User.class).andGE("age", 20).orGroup().orEQ("userName", "ann").orLike("mail", "%cat%").endOrGroup()
                .orderby("age", OrderType.DESC).query();
        assertEquals(Arrays.asList("cat", "ann"), names(list));
        assertEquals(2, ju.select(User.class).andIn("userName", Arrays.asList("ann", "bob")).queryCount());
        // limit(1, 1) skips one row and takes one, so with ages ascending the second user is
        // returned.
        assertEquals(Arrays.asList("bob"), names(ju.select(User.class).orderby("age", OrderType.ASC).limit(1, 1).query()));
        assertEquals(30, ju.select(User.class).selectColumn("age").andEQ("userName", "bob").queryOneInt());
        assertEquals("ann", ju.select(User.class).queryWithMap().get(0).get("USERNAME"));
        // The camel map keys values by bean field, so the mail column comes back under email.
        assertEquals("ann@x.org", ju.select(User.class).queryWithCamelMap().get(0).get("email"));
        assertEquals("bob", ju.select(User.class).queryWithCamelMap().get(1).get("userName"));
        assertNull(ju.select(User.class).queryById(99L));
        // The DateValue is parsed day-first and bound to the placeholder, so the comparison with
        // the literal holds on every row and the count is all three.
        assertEquals(3, ju.select(User.class).andSql("? = '2024-01-02'", DateValue.of("02/01/2024", "dd/MM/yyyy")).queryCount());

        OrderBy ob = new OrderBy();
        ob.setOrderType(OrderType.DESC);
        ob.setOrderColumns("age, userName");
        assertEquals(Arrays.asList("cat", "bob", "ann"), names(ju.select(User.class).orderby(ob).query()));
        // A bare column position is not accepted as an order column, so running the query throws.
        ob.setOrderColumns("2");
        assertThrows(JdbcUtilException.class, () -> ju.select(User.class).orderby(ob).query());
    }

    @Test
    void pagedTableResult() {
        // With two per page and page two, only the third of the rows ordered by id is returned,
        // while the total still counts all three.
        TableResult<User> tr = ju.select(User.class).orderby("id").limit(PageBy.of(2, 2)).queryTableResult();
        assertEquals(3, tr.getTotalCount());
        assertEquals(Arrays.asList("cat"), names(tr.getRows()));
        assertEquals(2, tr.getPerPage());
    }

    @Test
    void groupByCountsGroups() {
        ju.insert(new Order(3L, 5)).execute();
        // Before this insert the orders belong to two users; the third user's order makes three
        // groups, and every query form counts groups rather than rows.
        assertEquals(3, ju.select(Order.class).groupBy("userId").queryCount());
        assertEquals(3, ju.select(Order.class).groupBy("userId").queryTableResult().getTotalCount());
        assertEquals(3, ju.join().table(Order.class).groupBy(TableAs.t1, "userId").queryCount());
    }

    @Test
    void updateByTargetSetAndBatch() {
        User ann = ju.select(User.class).queryById(1L);
        ann.setAge(21);
        ann.setEmail(null);
        // Only age is written, so the email set to null in the bean is not saved, as the next line
        // checks.
        assertEquals(1, ju.update(ann).updateColumn("age").whereIdRefValueEQ().execute());
        assertEquals("ann@x.org", ju.select(User.class).queryById(1L).getEmail());
        assertEquals(2, ju.update(User.class).updateSet("age", 9).andIn("id", Arrays.asList(2, 3)).execute());

        List<User> all = ju.select(User.class).orderby("id").query();
        all.forEach(u -> u.setAge(u.getAge() + 100));
        assertEquals(3, ju.updateList(all).updateColumn("age").whereIdRefValueEQ().executeBatch(false).length);
        // After the single and set updates the ages are 21, 9 and 9; the batch then adds 100 to
        // each.
        assertEquals(Arrays.asList(121, 109, 109), ju.select(User.class).selectColumn("age").orderby("id").queryFirstColInt());
    }

    @Test
    void deleteSingleAndBatch() {
        assertEquals(1, ju.delete(User.class).whereIdEQ(3L).execute());
        List<User> rest = ju.select(User.class).query();
        // Deletes the two remaining rows with one statement per bean, each matched by that bean's
        // id.
        ju.deleteList(rest).whereIdRefValueEQ().executeBatch(false);
        assertEquals(0, ju.select(User.class).queryCount());
    }

    @Test
    void defaultDao() {
        DefaultDao<User> dao = ju.defaultDao(User.class);
        User u = new User("dan", 5, null);
        dao.insert(u);
        assertEquals("dan", dao.findById(u.getId()).getUserName());
        List<User> all = ju.select(User.class).orderby("id").query();
        all.forEach(x -> x.setAge(7));
        dao.updateAll(all);
        // The three seeded users and the one just inserted are all set to age 7.
        assertEquals(4, ju.select(User.class).andEQ("age", 7).queryCount());
        dao.deleteAllByIdList(Arrays.asList(1L, 2L));
        dao.deleteAll(ju.select(User.class).andEQ("userName", "cat").query());
        // Ids 1 and 2 are deleted by id and the third user by bean, which leaves only the inserted
        // user.
        assertEquals(Arrays.asList("dan"), names(ju.select(User.class).query()));
    }

    @Test
    void sqlWithNamedTypedAndIndexParams() {
        assertEquals("bob", ju.sql("select user_name from t_user where age = #{age}").addNameParam("age", 30).queryOneString());
        // The :int type converts the String "25" before binding; only ages 30 and 40 exceed it.
        assertEquals(2, ju.sql("select count(*) from t_user where age > #{n:int}").addNameParam("n", "25").queryOneInt());
        assertEquals("cat", ju.sql("select user_name from t_user where age = ? and user_name like ?").addIndexParam(40, "c%").queryOneString());
        // whereName fills the #{cond} placeholder with the built condition; andEQIfNotNull adds
        // nothing for a null value, so the next query keeps all three rows.
        assertEquals(2, ju.sql("select * from t_user where #{cond} order by id").whereName("cond").andGE("age", 30).endWhere().queryCount());
        assertEquals(3, ju.sql("select * from t_user where 1=1 #{cond}").whereName("cond").andEQIfNotNull("age", null).endWhere().queryCount());
        // The test expects the :date type to bind the LocalDateTime as a date, so the comparison
        // holds on every row.
        assertEquals(3, ju.sql("select count(*) from t_user where #{d:date} = '2024-01-02'").addNameParam("d", LocalDateTime.of(2024, 1, 2, 10, 0)).queryOneInt());
    }

    @Test
    void batchUpdateBindsNullForMissingNames() {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> r1 = new HashMap<>();
        r1.put("name", "ann");
        r1.put("mail", "new@x.org");
        Map<String, Object> r2 = new HashMap<>();
        r2.put("name", "bob");
        rows.add(r1);
        rows.add(r2);
        // The second map has no mail key, so the test expects null to be bound for it, clearing
        // that user's mail; the third user is untouched.
        ju.sql("update t_user set mail = #{mail} where user_name = #{name}").setBatchUpdateParams(rows).batchUpdate(false);
        assertEquals("new@x.org", ju.select(User.class).queryById(1L).getEmail());
        assertNull(ju.select(User.class).queryById(2L).getEmail());
        assertEquals("cat@x.org", ju.select(User.class).queryById(3L).getEmail());

        List<User> beans = Arrays.asList(new User("ann", null, null), new User("bob", null, null));
        // The index parameter 55 is shared by every batch row, while #{userName} is read from each
        // bean.
        ju.sql("update t_user set age = ? where user_name = #{userName}").addIndexParam(55).setBatchUpdateParams(beans).batchUpdate(false);
        assertEquals(55, ju.select(User.class).queryById(1L).getAge());
        assertEquals(55, ju.select(User.class).queryById(2L).getAge());
    }

    @Test
    void consumeInBatches() {
        List<Integer> sizes = new ArrayList<>();
        // Three rows in chunks of two reach the consumer as sizes 2 and then 1.
        ju.sql("select * from t_user").consumeQueryList(2, User.class, l -> sizes.add(l.size()), false);
        assertEquals(Arrays.asList(2, 1), sizes);
        List<String> names = new ArrayList<>();
        ju.select(User.class).orderby("id").consumerQuery(u -> names.add(u.getUserName()));
        assertEquals(Arrays.asList("ann", "bob", "cat"), names);
    }

    @Test
    void resultConvertAndSuppliers() {
        // The converter reads userName, appends '!', and stores the result in the email field.
        User u = ju.select(User.class).addResultConvert("userName", "email", v -> v + "!").queryById(1L);
        assertEquals("ann!", u.getEmail());
        RowDataMap m = ju.sql("select sum(amount) s from t_order").queryFirst(new MybatisResultSetMappingSupplier<>(RowDataMap.class));
        // The two suppliers map the same sum differently: the MyBatis one as a Double, the default
        // one as a String.
        assertEquals(60.0, m.get("s"));
        RowDataMap d = ju.sql("select sum(amount) s from t_order").queryFirst(new DefaultResultSetMappingSupplier<>(RowDataMap.class));
        assertEquals("60", d.get("s"));
    }

    @Test
    void joinByClassAndBySelect() {
        List<RowDataMap> rows = ju.join().table(User.class).innerJoin(Order.class).on(TableAs.t1, "id", "userId")
                .selectColumn(TableAs.t1, ColumnSet.of("userName")).selectColumn(TableAs.t2, ColumnSet.of("amount"))
                .orderby("amount").queryWithMap();
        assertEquals(3, rows.size());
        assertEquals("ann", rows.get(0).get("user_name"));
        // Rows are ordered by amount, so the last of the three carries the largest, 30.
        assertEquals(30, rows.get(2).getIntegerValue("amount"));
        OrderBy ob = new OrderBy();
        ob.setOrderType(OrderType.DESC);
        ob.setOrderColumns("amount, userId");
        assertEquals(Arrays.asList(30, 20, 10), ju.join().table(User.class).innerJoin(Order.class).on(TableAs.t1, "id", "userId")
                .selectColumn(TableAs.t2, ColumnSet.of("amount")).orderby(ob).queryFirstColInt());

        // A select builder can stand in for a table; joining only the first user's row to orders
        // finds that user's two orders.
        int cnt = ju.join().table(ju.select(User.class).andEQ("userName", "ann")).innerJoin(Order.class)
                .on(TableAs.t1, "id", "userId").queryCount();
        assertEquals(2, cnt);
    }

    @Test
    void shardingOverTwoTables() {
        TableResult<Order> tr = ju.shardingSelect(Order.class)
                .setDbTableNameList(DbTableName.of("t_order", "t_order_1"), DbTableName.of("t_order", "t_order_2"))
                .queryTableResult(Order.class);
        assertEquals(3, tr.getTotalCount());
        List<Order> list = new ArrayList<>();
        ShardingSqlExecuter se = ju.shardingSql("select * from t_order where amount >= #{min}")
                .setMultiDbTableNameList(MultiDbTableName.of("t_order", "t_order_1"), MultiDbTableName.of("t_order", "t_order_2"));
        se.addNameParam("min", 200);
        se.query(Order.class, list, false);
        assertEquals(2, list.size());
    }

    @Test
    void transactionCommitsOrRollsBack() {
        assertTrue(ju.executeByTransaction(Arrays.asList("update t_user set age = 1 where id = 1", "update t_user set age = 2 where id = 2")));
        assertEquals(3, ju.sql("select sum(age) from t_user where id < 3").queryOneInt());
        assertThrows(JdbcUtilException.class, () -> ju.executeByTransaction(
                Arrays.asList("update t_user set age = 5 where id = 1", "update no_table set x = 1")));
        // The second list fails on the unknown table, so its first update is rolled back and age
        // stays 1.
        assertEquals(1, ju.select(User.class).queryById(1L).getAge());
    }

    @Test
    void typedReadsOnRowMaps() {
        RowDataMap r = ju.sql("select id, age, mail from t_user where id = 2").queryFirstWithMap();
        // The lookup works with an upper-case key for a column selected in lower case.
        assertEquals(30, r.getIntegerValue("AGE"));
        assertEquals("x", r.getStringValue("mail", "x"));
        CamelRowDataMap c = ju.sql("select user_name from t_user where id = 1").queryFirstWithCamelMap();
        assertEquals("ann", c.getStringValue("userName", null));
        // The AttrMap built from the bean answers the upper-case key AGE with the bean's age.
        AttrMap a = AttrMap.of().putAttrByObject(ju.select(User.class).queryById(2L));
        assertEquals(30, a.getIntegerValue("AGE"));
    }

    @Test
    void emptyResultThrowsTheUserErrorButSqlErrorsStayThemselves() {
        JdbcUtilException e = assertThrows(JdbcUtilException.class,
                () -> ju.select(User.class).andEQ("age", 99).onResultEmptyThrow(404, "no user").query());
        // An empty result under onResultEmptyThrow carries the user message formatted as
        // [code]message.
        assertEquals("[404]no user", ToUserError.getToUserMsg(e, false, ""));
        JdbcUtilException e2 = assertThrows(JdbcUtilException.class,
                () -> ju.sql("select * from no_table").onResultEmptyThrow(404, "no user").queryWithMap());
        // A SQL error stays a plain SQL failure with no user message, so the fallback argument is
        // returned.
        assertEquals("", ToUserError.getToUserMsg(e2, false, ""));
        JdbcUtilException e3 = assertThrows(JdbcUtilException.class, () -> ju.join().table(ju.select(User.class).andEQ("age", 99))
                .innerJoin(Order.class).on(TableAs.t1, "id", "userId").onResultEmptyThrow(404, "none").queryWithMap());
        // The same rule holds when the empty result comes from a join.
        assertEquals("[404]none", ToUserError.getToUserMsg(e3, false, ""));
    }

    @Test
    void idHelpers() {
        // Creates a User with its id set, converting the int 7 to the Long id.
        User u = JdbcUtil.setIdValueToTarget(User.class, 7);
        assertEquals(7L, u.getId());
        assertEquals(7L, JdbcUtil.getIdValueFromTarget(u));
        assertEquals("id", JdbcUtil.getIdColumnName(User.class));
        assertEquals("age", PojoAnalyseCache.getInstance().getPojoFieldConfigSet(User.class).getSingleConfigByField("age").getColumnName());
        assertEquals(2, JdbcUtil.setIdValueListToTargetList(User.class, Arrays.asList(1, 2)).size());
    }

    /**
     * Collects user names in iteration order, so list assertions also check ordering.
     */
    static List<String> names(java.util.Collection<User> users) {
        List<String> l = new ArrayList<>();
        users.forEach(u -> l.add(u.getUserName()));
        return l;
    }
}

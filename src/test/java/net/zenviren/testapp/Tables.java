/*
 * Rebuilds the test schema: drops every test table, recreates t_user and t_order, makes two copies
 * of t_order, then seeds rows.
 */
package net.zenviren.testapp;

import java.util.Arrays;

import net.zenviren.common.jdbc.JdbcUtil;

/** Creates the test tables anew, with three users and their orders. */
public class Tables {

    public static void reset(JdbcUtil ju) {
        // The order matters: the drops come first, t_order is created before the copies made from
        // it, and the inserts come last. On fresh auto_increment tables, ann, bob and cat get ids
        // 1 to 3. So ann owns orders 10 and 20, bob owns 30, and bob's mail is null.
        ju.executeByTransaction(Arrays.asList(
                "drop table if exists t_user", "drop table if exists t_order",
                "drop table if exists t_order_1", "drop table if exists t_order_2",
                "create table t_user (id bigint auto_increment primary key, user_name varchar(50) unique, age int, mail varchar(100))",
                "create table t_order (id bigint auto_increment primary key, user_id bigint, amount int)",
                "create table t_order_1 like t_order", "create table t_order_2 like t_order",
                "insert into t_user (user_name, age, mail) values ('ann', 20, 'ann@x.org'), ('bob', 30, null), ('cat', 40, 'cat@x.org')",
                "insert into t_order (user_id, amount) values (1, 10), (1, 20), (2, 30)",
                "insert into t_order_1 (user_id, amount) values (1, 100), (2, 200)",
                "insert into t_order_2 (user_id, amount) values (3, 300)"));
    }
}

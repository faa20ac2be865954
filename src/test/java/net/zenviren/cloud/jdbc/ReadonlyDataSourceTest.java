/*
 * Routes statements between two Hikari pools on the same database. Each pool's connection init SQL
 * sets the session variable @pool to its own name, so selecting @pool shows which pool served a
 * statement. Both the builder-style select and the raw sql path go to the readonly pool unless
 * useDefaultConnection is called.
 */
package net.zenviren.cloud.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.testapp.Tables;
import net.zenviren.testapp.TestApplication;
import net.zenviren.testapp.User;

/**
 * The readonly pool reuses the primary's URL and credentials; only its init SQL differs.
 */
@SpringBootTest(classes = TestApplication.class, properties = {
        "spring.datasource.readonly=true",
        "spring.datasource.readonly.url=${spring.datasource.url}",
        "spring.datasource.readonly.username=${spring.datasource.username}",
        "spring.datasource.readonly.password=${spring.datasource.password}",
        "spring.datasource.hikari.connection-init-sql=set @pool='primary'",
        "spring.datasource.readonly.hikari.connection-init-sql=set @pool='readonly'"})
class ReadonlyDataSourceTest {

    @Autowired
    JdbcUtil ju;

    @AfterAll
    static void leaveNoReadonlyInstance() {
        // Clears the static readonly instance so contexts built by later test classes do not route
        // through this one.
        JdbcUtil.setReadonlyInstance(null);
    }

    @Test
    void selectsGoToTheReadonlyPool() {
        // Resetting the tables makes sure the User table has a row, which limit(1) needs in order
        // to return a value.
        Tables.reset(ju);
        assertEquals("readonly", ju.select(User.class).selectColumnAs("@pool", "pool").limit(1).queryOneString());
        assertEquals("primary", ju.select(User.class).useDefaultConnection().selectColumnAs("@pool", "pool").limit(1).queryOneString());
        assertEquals("readonly", ju.sql("select @pool").queryOneString());
        assertEquals("primary", ju.sql("select @pool").useDefaultConnection().queryOneString());
    }
}

/*
 * Sets up a primary and a readonly Hikari pool, each with its own SpringJdbcUtil, when
 * spring.datasource.readonly is "true". Primary settings bind from spring.datasource and
 * spring.datasource.hikari; readonly settings bind from spring.datasource.readonly and
 * spring.datasource.readonly.hikari. The primary helper becomes JdbcUtil's default instance and
 * the readonly one its readonly instance. Running before DataSourceAutoConfiguration lets these
 * beans exist before Boot's own DataSource setup is considered.
 */
package net.zenviren.cloud.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import net.zenviren.common.jdbc.JdbcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnClass({DataSource.class, EmbeddedDatabaseType.class})
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
public class MultiJdbcUtilAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(MultiJdbcUtilAutoConfiguration.class);

    @Configuration
    @ConditionalOnProperty(name="spring.datasource.readonly", havingValue="true")
    @EnableConfigurationProperties(JdbcUtilConfig.class)
    static class ReadonlyJdbcUtilConfiguration {
        public ReadonlyJdbcUtilConfiguration() {
        }

        /**
         * The cast is unchecked and T is inferred from the assignment, so type and the receiving
         * variable must agree.
         */
        protected static <T> T createDataSource(DataSourceProperties properties, Class<? extends DataSource> type) {
            return (T) properties.initializeDataSourceBuilder().type(type).build();
        }

        @Bean(name="primaryDataSourceProperties")
        @Primary
        @ConfigurationProperties(prefix="spring.datasource")
        public DataSourceProperties createPrimaryDataSourceProperties() {
            return new DataSourceProperties();
        }

        @Bean("primaryDataSource")
        @Primary
        @ConfigurationProperties(prefix="spring.datasource.hikari")
        public HikariDataSource primaryDataSource(@Qualifier("primaryDataSourceProperties")DataSourceProperties properties) {
            // The pool name is set only when the name property has text; for example,
            // spring.datasource.name=main names the pool "main".
            HikariDataSource dataSource = createDataSource(properties, HikariDataSource.class);
            if (StringUtils.hasText(properties.getName())) {
                dataSource.setPoolName(properties.getName());
            }
            return dataSource;
        }

        @Bean("primaryJdbcUtil")
        @Primary
        public JdbcUtil createPrimarySpringJdbcUtil(@Qualifier("primaryDataSource")DataSource dataSource, JdbcUtilConfig config) {
            SpringJdbcUtil ju = new SpringJdbcUtil(new SpringConnectionSource(dataSource, "primary"));
            // The helper is also stored as JdbcUtil's static default, and the config is pushed to
            // JdbcUtil here as well.
            JdbcUtil.setDefaultInstance(ju);
            JdbcUtil.setJdbcConfig(config);
            log.debug("Create primary JdbcUtil Bean use SpringConnectionSource. DataSource="+dataSource+"; debug="+ JdbcUtil.isDebugDetail());
            return ju;
        }


        @Bean(name="readonlyDataSourceProperties")
        @ConfigurationProperties(prefix="spring.datasource.readonly")
        public DataSourceProperties createReadonlyDataSourceProperties() {
            return new DataSourceProperties();
        }

        @Bean("readonlyDataSource")
        @ConfigurationProperties(prefix="spring.datasource.readonly.hikari")
        public HikariDataSource dataSource(@Qualifier("readonlyDataSourceProperties")DataSourceProperties properties) {
            HikariDataSource dataSource = createDataSource(properties, HikariDataSource.class);
            if (StringUtils.hasText(properties.getName())) {
                dataSource.setPoolName(properties.getName());
            }
            return dataSource;
        }

        @Bean(name="readonlyJdbcUtil")
        public JdbcUtil createReadonlySpringJdbcUtil(@Qualifier("readonlyDataSource")DataSource dataSource, JdbcUtilConfig config) {
            SpringJdbcUtil ju = new SpringJdbcUtil(new SpringConnectionSource(dataSource, "readonly"));
            // Only the readonly slot is set, which leaves the default instance to the primary
            // helper.
            JdbcUtil.setReadonlyInstance(ju);

            log.debug("Create readonly JdbcUtil Bean use SpringConnectionSource. DataSource="+dataSource+"; debug="+ config.isDebug());
            return ju;
        }

    }
}

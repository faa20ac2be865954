/*
 * Wires the JDBC helper into a Spring Boot application after the standard DataSource setup. At
 * startup it loads SQL and XML SQL files from the configured locations and publishes the bound
 * config to JdbcUtil. It then offers a default SpringJdbcUtil over the DataSource and makes it the
 * global default instance. It also registers @Mapper proxies and, depending on classpath and
 * properties, a Kafka metrics sender, a Hikari pool monitor and a monitoring controller.
 */
package net.zenviren.cloud.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import net.zenviren.cloud.jdbc.mapper.MapperBeanDefinition;
import net.zenviren.cloud.jdbc.metrics.JdbcMonitorController;
import net.zenviren.cloud.jdbc.metrics.KafkaJdbcMetricsSender;
import net.zenviren.common.jdbc.ConnectionSource;
import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.common.jdbc.metrics.JdbcDataSourceMonitor;
import net.zenviren.common.jdbc.metrics.JdbcMetricsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

@Configuration
@ConditionalOnClass({DataSource.class, EmbeddedDatabaseType.class})
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
@EnableConfigurationProperties(JdbcUtilConfig.class)
public class JdbcUtilAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(JdbcUtilAutoConfiguration.class);

    @Autowired
    private JdbcUtilConfig config;

    @PostConstruct
    public void init() {
        // SpringJdbcUtil looks statements up in both managers, so both are loaded here, from the
        // same fxft.jdbc sqlLocations value.
        SqlFileManager.getInstance().loadFiles(config.getSqlLocations());
        XmlSqlFileManager.getInstance().loadFiles(config.getSqlLocations());
        JdbcUtil.setJdbcConfig(config);
    }

	// Skipped when a JdbcUtil bean already exists, such as primaryJdbcUtil from
	// MultiJdbcUtilAutoConfiguration's readonly setup.
	@Bean
    @ConditionalOnMissingBean(JdbcUtil.class)
	public JdbcUtil createSpringJdbcUtil(DataSource dataSource) {
        SpringJdbcUtil ju = new SpringJdbcUtil(new SpringConnectionSource(dataSource, "default"));
        // Makes this bean reachable through JdbcUtil's static default as well as by injection.
        JdbcUtil.setDefaultInstance(ju);
        log.debug("Create JdbcUtil Bean use SpringConnectionSource. DataSource="+dataSource+"; debug="+ JdbcUtil.isDebugDetail());
        return ju;
    }

    // Builds a helper for another connection source without touching the global default or the
    // bean registry.
    public static JdbcUtil createJdbcUtil(ConnectionSource connSource) {
        return new SpringJdbcUtil(connSource);
    }

    /**
     * Registers a proxy for every @Mapper interface in the application's packages, those Spring
     * Boot records for the @SpringBootApplication class.
     */
    @Bean
    public static BeanDefinitionRegistryPostProcessor createMapperRegistrar(ApplicationContext applicationContext) {
        // The bean method is static so the post-processor can be created before this configuration
        // class is instantiated, as Spring expects for registry post-processors.
        return new BeanDefinitionRegistryPostProcessor() {
            @Override
            public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
                // With no recorded packages nothing is registered; with several, each one is
                // scanned in turn into the same registry.
                if (AutoConfigurationPackages.has(applicationContext)) {
                    MapperBeanDefinition mapperBeanDefinition = new MapperBeanDefinition(applicationContext, applicationContext);
                    for (String basePackage : AutoConfigurationPackages.get(applicationContext)) {
                        mapperBeanDefinition.postProcessBeanDefinitionRegistry(basePackage, registry);
                    }
                }
            }

            // All mapper registration happens in the registry phase; this phase does nothing.
            @Override
            public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
            }
        };
    }

    // Created only if KafkaProducer is on the classpath and fxft.jdbc.kafka-metrics-sender is
    // "true"; the sender is also added to the JdbcMetricsManager singleton.
    @Bean
    @ConditionalOnClass(name="org.apache.kafka.clients.producer.KafkaProducer")
    @ConditionalOnProperty(prefix="fxft.jdbc", name={"kafka-metrics-sender"},havingValue="true")
    public KafkaJdbcMetricsSender createKafkaJdbcMetricsSender() {
	    KafkaJdbcMetricsSender sender = new KafkaJdbcMetricsSender();
        JdbcMetricsManager.getInstance().addJdbcMetricsSender(sender);
	    return sender;
    }

    // If there are two HikariDataSource beans, as in the readonly setup, injection picks the
    // @Primary one.
    @Bean
    @ConditionalOnBean(HikariDataSource.class)
    public JdbcDataSourceMonitor createHikariMetrics(HikariDataSource hikariDataSource, JdbcUtilConfig jdbcUtilConfig) {
        // The monitor is a singleton configured in place, and the bean is that same instance.
        JdbcDataSourceMonitor.getInstance().setHikariDataSource(hikariDataSource, jdbcUtilConfig);
        return JdbcDataSourceMonitor.getInstance();
    }

    // Created only when Spring MVC's RestController annotation is on the classpath.
    @Bean
    @ConditionalOnClass(name="org.springframework.web.bind.annotation.RestController")
    public JdbcMonitorController createJdbcMonitorController() {
        return new JdbcMonitorController();
    }
}

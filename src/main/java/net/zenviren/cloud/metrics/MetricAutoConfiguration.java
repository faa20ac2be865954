/*
 * Spring Boot configuration that is active only when fxft.metric.enabled is "true". It exposes the
 * LoggerReporter singleton and, when a JdbcUtil bean exists, an RDBReporter; both are shut down
 * when the context closes. Running after JdbcUtilAutoConfiguration lets the JdbcUtil condition see
 * that bean.
 */
package net.zenviren.cloud.metrics;

import net.zenviren.cloud.jdbc.JdbcUtilAutoConfiguration;
import net.zenviren.common.jdbc.JdbcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(JdbcUtilAutoConfiguration.class)
@ConditionalOnProperty(prefix = "fxft.metric",name = "enabled",havingValue = "true")
public class MetricAutoConfiguration
{
	private static final Logger log = LoggerFactory.getLogger(MetricAutoConfiguration.class);

	@Value("${spring.application.name:}")
	private String systemName;
	@Value("${server.port:0}")
	private int serverPort;

	@Bean(destroyMethod = "shutdown")
	public LoggerReporter getLoggerReporter()
	{
		log.debug("create LoggerReporter Bean.");
		return LoggerReporter.getInstance();
	}

	@Bean(destroyMethod = "shutdown")
	@ConditionalOnBean(JdbcUtil.class)
	public RDBReporter getRDBReporter(JdbcUtil jdbcUtil)
	{
		// Identifies this instance by application name and port, for example "orders_8080"; with
		// neither property set the name is "_0".
		String name = systemName+"_"+serverPort;
		log.debug("create RDBReporter Bean. systemName="+name+"; jdbcUtil="+jdbcUtil);
		return new RDBReporter(name,jdbcUtil);
	}

}

/*
 * Spring Boot auto-configuration that applies when MinioClient is on the classpath. When
 * fxft.minio.endpoint is set, it registers a MinioUtil built from the bound MinioUtilConfig, and
 * the container calls its shutdown when the context closes.
 */
package net.zenviren.cloud.minio;

import io.minio.MinioClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({ MinioClient.class })
@EnableConfigurationProperties({MinioUtilConfig.class})
public class MinioUtilAutoConfiguration {

    private final static Logger log = LoggerFactory.getLogger(MinioUtilAutoConfiguration.class);

    // With no havingValue, the bean is created when the property is present and not equal to
    // "false".
    @ConditionalOnProperty(prefix = "fxft.minio", name="endpoint")
    @Bean(destroyMethod="shutdown")
    public MinioUtil createMinioUtil(MinioUtilConfig minioConfig) {
        log.info("实例化MinioUtil！config=" + minioConfig);
        return new MinioUtil(minioConfig);
    }

}

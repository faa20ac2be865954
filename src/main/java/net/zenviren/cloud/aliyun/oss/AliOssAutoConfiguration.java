/*
 * Registers, when the Aliyun OSS SDK client class is on the classpath, binding for AliyunConfig
 * and AliOssConfig plus a factory method that builds an AliOssClient from the two bound objects.
 * Spring injects both configs into that method, and the container calls the client's shutdown when
 * the context closes.
 */
package net.zenviren.cloud.aliyun.oss;

import com.aliyun.oss.OSSClient;

import net.zenviren.cloud.aliyun.AliyunConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(OSSClient.class)
@EnableConfigurationProperties({AliyunConfig.class, AliOssConfig.class})
public class AliOssAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AliOssAutoConfiguration.class);

    public AliOssAutoConfiguration() {
        log.info("AliOssAutoConfiguration enabled.");
    }

    // The client bean is created when fxft.aliyun.oss.endpoint is set to any value but "false"; no
    // property at all skips it.
    @ConditionalOnProperty(prefix = "fxft.aliyun.oss", name = "endpoint", havingValue = "")
    @Bean(destroyMethod = "shutdown")
    public AliOssClient createAliOssClient(AliyunConfig yunconf, AliOssConfig ossconfig) {
        log.info("createAliOssClient invoked.");
        // The endpoint and keys are read from the configs once, here, when the client is
        // constructed.
        return new AliOssClient(yunconf, ossconfig);
    }
}

/*
 * Registers binding for RefreshValueConfig and a RefreshValueProcesser bean built from it. The
 * container calls the processer's destroy when the context closes.
 */
package net.zenviren.cloud.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(RefreshValueConfig.class)
public class RefreshValueAutoConfiguration {

    @Bean(destroyMethod = "destroy")
    public RefreshValueProcesser createAutoRefreshConfigManager(RefreshValueConfig refreshValueConfig) {
        return new RefreshValueProcesser(refreshValueConfig);
    }

}

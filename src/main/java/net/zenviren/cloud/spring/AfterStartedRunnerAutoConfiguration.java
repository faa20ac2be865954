/*
 * Registers a listener that, when ApplicationStartedEvent fires, runs every AfterStartedRunner
 * bean one after another.
 */
package net.zenviren.cloud.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Runs every {@link AfterStartedRunner} bean once the application has started.
 */
@Configuration
public class AfterStartedRunnerAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AfterStartedRunnerAutoConfiguration.class);

    @Bean
    public ApplicationListener<ApplicationStartedEvent> createAfterStartedRunnerInvoker(ObjectProvider<AfterStartedRunner> runners) {
        // The runners are looked up when the event fires, not when this bean is created.
        // orderedStream sorts them by Ordered or @Order. Each runner has its own try, so a failing
        // runner is logged and the rest still run.
        return event -> runners.orderedStream().forEach(runner -> {
            try {
                runner.run();
            } catch (Exception e) {
                log.error("AfterStartedRunner执行出错！" + runner.getClass().getName(), e);
            }
        });
    }

}

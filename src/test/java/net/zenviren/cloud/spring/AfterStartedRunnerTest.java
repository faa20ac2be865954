/*
 * Registers an AfterStartedRunner as a lambda that increments a static counter, and checks that
 * the counter reads 1 once the context has started.
 */
package net.zenviren.cloud.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

import net.zenviren.testapp.TestApplication;

@SpringBootTest(classes = {TestApplication.class, AfterStartedRunnerTest.Runners.class})
class AfterStartedRunnerTest {

    // Static, so the bean's lambda and the test method share one counter.
    static final AtomicInteger RUNS = new AtomicInteger();

    @TestConfiguration
    static class Runners {
        @Bean
        AfterStartedRunner countingRunner() {
            return RUNS::incrementAndGet;
        }
    }

    @Test
    void runsOnceAfterStart() {
        assertEquals(1, RUNS.get());
    }
}

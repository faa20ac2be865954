package net.zenviren.testapp;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/** The host application of the Spring Boot tests: its package is the one that @Mapper interfaces are scanned in. */
@SpringBootApplication
public class TestApplication {
}

/*
 * Starts the Spring Boot service. Scanning all of com.valbetix also picks up the shared exception
 * handler in com.valbetix.common.
 */
package com.valbetix.generation;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 */
@SpringBootApplication(scanBasePackages = "com.valbetix")
public class GenerationApplication {

    public static void main(String[] args) {
        SpringApplication.run(GenerationApplication.class, args);
    }
}

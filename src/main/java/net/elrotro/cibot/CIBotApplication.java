/*
 * Starts the Spring Boot application, which scans this package and its subpackages for the bot's
 * components.
 */
package net.elrotro.cibot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CIBotApplication {

    public static void main(String[] args) {
        SpringApplication.run(CIBotApplication.class, args);
    }
}

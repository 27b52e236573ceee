/*
 * Starts the Spring Boot application with component scanning and auto-configuration. Spring Boot's
 * MongoDB client and Spring Data MongoDB auto-configuration are switched off.
 */
package com.ralvano.manager.NfsManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;

@SpringBootApplication
@EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
public class NfsManagerApplication {

	public static void main(String[] args) {
		SpringApplication.run(NfsManagerApplication.class, args);
	}

}

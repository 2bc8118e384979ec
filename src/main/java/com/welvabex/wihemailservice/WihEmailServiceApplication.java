/*
 * Starts Spring Boot, whose scan of this package and its subpackages picks up the queue setup,
 * listeners and mail service.
 */
package com.welvabex.wihemailservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WihEmailServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(WihEmailServiceApplication.class, args);
	}

}

/*
 * Boots the Spring application context, whose component scan picks up the report controller and
 * service in its sub-packages.
 */
package com.milatec.report;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ReportApplication {

	public static void main(String[] args) {
		SpringApplication.run(ReportApplication.class, args);
	}

}

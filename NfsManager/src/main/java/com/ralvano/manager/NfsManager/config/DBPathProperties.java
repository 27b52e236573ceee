/*
 * Holds one folder path per supported database type, bound by Spring from the db.paths keys.
 */
package com.ralvano.manager.NfsManager.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The git working folder of each database type, where its dumps are written and read.
 */
@Configuration
@ConfigurationProperties(prefix = "db.paths", ignoreUnknownFields = false)
public class DBPathProperties {
	/**
	 * Set from db.paths.mysql; because ignoreUnknownFields is false, any key under db.paths other
	 * than these three fails startup.
	 */
	private String mysql;
	private String postgresql;
	private String mongodb;

	public String getMysql() {
		return mysql;
	}
	public void setMysql(String mysql) {
		this.mysql = mysql;
	}
	public String getPostgresql() {
		return postgresql;
	}
	public void setPostgresql(String postgresql) {
		this.postgresql = postgresql;
	}
	public String getMongodb() {
		return mongodb;
	}
	public void setMongodb(String mongodb) {
		this.mongodb = mongodb;
	}
}

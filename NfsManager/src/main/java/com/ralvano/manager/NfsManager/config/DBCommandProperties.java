/*
 * Holds the command templates for dumping and restoring MySQL, MongoDB and PostgreSQL, bound by
 * Spring Boot from the properties under db.commands. DbServiceImpl picks the dump or restore
 * template by database type and action. It then splits the template on whitespace and appends
 * connection flags, so each value should be a program followed by any fixed leading arguments.
 */
package com.ralvano.manager.NfsManager.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * With ignoreUnknownFields set to false, a db.commands key that matches no field here makes
 * binding fail at startup instead of being ignored.
 */
@Configuration
@ConfigurationProperties(prefix = "db.commands", ignoreUnknownFields = false)
public class DBCommandProperties {
	private String mysqlDump;
	private String mysqlRestore;
	
	private String mongodbDump;
	private String mongodbRestore;
	
	private String postgresqlDump;
	private String postgresqlRestore;
	
	public String getMysqlDump() {
		return mysqlDump;
	}
	public void setMysqlDump(String mysqlDump) {
		this.mysqlDump = mysqlDump;
	}
	public String getMysqlRestore() {
		return mysqlRestore;
	}
	public void setMysqlRestore(String mysqlRestore) {
		this.mysqlRestore = mysqlRestore;
	}
	public String getMongodbDump() {
		return mongodbDump;
	}
	public void setMongodbDump(String mongodbDump) {
		this.mongodbDump = mongodbDump;
	}
	public String getMongodbRestore() {
		return mongodbRestore;
	}
	public void setMongodbRestore(String mongodbRestore) {
		this.mongodbRestore = mongodbRestore;
	}
	public String getPostgresqlDump() {
		return postgresqlDump;
	}
	public void setPostgresqlDump(String postgresqlDump) {
		this.postgresqlDump = postgresqlDump;
	}
	public String getPostgresqlRestore() {
		return postgresqlRestore;
	}
	public void setPostgresqlRestore(String postgresqlRestore) {
		this.postgresqlRestore = postgresqlRestore;
	}
	@Override
	public String toString() {
		return "DBCommandProperties [mysqlDump=" + mysqlDump + ", mysqlRestore=" + mysqlRestore + ", mongodbDump="
				+ mongodbDump + ", mongodbRestore=" + mongodbRestore + ", postgresqlDump=" + postgresqlDump
				+ ", postgresqlRestore=" + postgresqlRestore + ", getClass()=" + getClass() + ", hashCode()="
				+ hashCode() + ", toString()=" + super.toString() + "]";
	}
}

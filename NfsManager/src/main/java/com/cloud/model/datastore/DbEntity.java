package com.cloud.model.datastore;

/**
 * The database to dump or restore: its type (MYSQL, POSTGRESQL, MONGODB), where it runs, and the
 * alias its dump is stored under.
 */
public class DbEntity {
	private String dbType;
	private String dbUser;
	private String dbPass;
	private String dbHost;
	private String dbPort;
	private String dbName;
	/**
	 * Names the stored dump: in the tests alias shop gives the file shop.sql in the remote, and
	 * alias catalog gives a catalog/ folder for MongoDB.
	 */
	private String alias;
	private String dbUrl;

	public String getDbType() {
		return dbType;
	}
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
	public String getDbUser() {
		return dbUser;
	}
	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}
	public String getDbPass() {
		return dbPass;
	}
	public void setDbPass(String dbPass) {
		this.dbPass = dbPass;
	}
	public String getDbHost() {
		return dbHost;
	}
	public void setDbHost(String dbHost) {
		this.dbHost = dbHost;
	}
	public String getDbPort() {
		return dbPort;
	}
	public void setDbPort(String dbPort) {
		this.dbPort = dbPort;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getDbUrl() {
		return dbUrl;
	}
	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
}

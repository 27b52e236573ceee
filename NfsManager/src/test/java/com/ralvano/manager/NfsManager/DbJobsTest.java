/*
 * Integration test that starts the application on a random port with a known password, points each
 * database type at its own temporary folder and at shell scripts for dump and restore, then drives
 * jobs over REST. Each job is posted, awaited by batch id, and judged by its final status and by
 * what reached a git remote: the dump, the lines in backups.briq and the tags. PostgreSQL and
 * MariaDB go through a backup, changed rows, a restore and a refused backup; MongoDB only checks
 * that its dump folder reaches an empty remote.
 */
package com.ralvano.manager.NfsManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Needs PostgreSQL and MariaDB with the database and user that .ci/run makes; the test.db.*
 * system properties point elsewhere.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.security.user.password=" + TestSupport.PASSWORD)
class DbJobsTest {

	/**
	 * Connection settings come from system properties, defaulting to a local server whose
	 * database, user and password are all nfsmanager.
	 */
	static final String HOST = System.getProperty("test.db.host", "localhost");
	static final String NAME = System.getProperty("test.db.name", "nfsmanager");
	static final String USER = System.getProperty("test.db.user", "nfsmanager");
	static final String PASS = System.getProperty("test.db.pass", "nfsmanager");
	static final String PG_PORT = System.getProperty("test.db.postgresqlPort", "5432");
	static final String MYSQL_PORT = System.getProperty("test.db.mysqlPort", "3306");

	/**
	 * Temporary root, set once in folders and shared by every test for dump folders and remotes.
	 */
	static Path dir;

	/**
	 * Runs before the context starts, so the registered paths and commands override the configured
	 * ones; for postgresql the dump command becomes sh <absolute scripts folder>/postgresql.sh
	 * dump.
	 */
	@DynamicPropertySource
	static void folders(DynamicPropertyRegistry registry) throws Exception {
		dir = Files.createTempDirectory("db-jobs");
		String scripts = new File("scripts").getAbsolutePath();
		// Puts ../stubs first on PATH for the mongodb scripts only, so tools found there are used
		// before any installed ones.
		String mongoPath = "env PATH=" + new File("../stubs").getCanonicalPath() + ":" + System.getenv("PATH") + " ";
		for (String type : new String[] { "mysql", "postgresql", "mongodb" }) {
			Path folder = Files.createDirectories(dir.resolve(type));
			registry.add("db.paths." + type, folder::toString);
			String command = (type.equals("mongodb") ? mongoPath : "") + "sh " + scripts + "/" + type + ".sh ";
			registry.add("db.commands." + type + "Dump", () -> command + "dump");
			registry.add("db.commands." + type + "Restore", () -> command + "restore");
		}
	}

	@Autowired
	TestRestTemplate anonymous;
	TestRestTemplate rest;

	@BeforeEach
	void signIn() {
		rest = anonymous.withBasicAuth("user", TestSupport.PASSWORD);
	}

	/** Runs a BACKUP or RESTORE through the service and waits for its batch. */
	private Map<?, ?> run(String action, String dbType, String port, String alias, String giturl, String pass) throws Exception {
		// Copied into a HashMap because Map.of is immutable and dbUrl is added afterwards.
		Map<String, Object> entity = new HashMap<>(Map.of("dbType", dbType, "dbUser", USER, "dbPass", pass, "dbHost", HOST,
				"dbPort", port, "dbName", NAME, "alias", alias));
		entity.put("dbUrl", "mongodb://" + HOST + ":27017");
		Map<String, Object> request = Map.of("giturl", giturl, "user", "u", "pass", "p", "orgId", "org-7",
				"adminEmail", "d@example.com", "action", action, "dbEntity", entity);
		// The POST answers 201 with the event still PROCESSING, as setStorageEvent leaves it.
		ResponseEntity<Map> started = rest.postForEntity("/db-backup-manager/backup", request, Map.class);
		assertEquals(HttpStatus.CREATED, started.getStatusCode());
		assertEquals("PROCESSING", started.getBody().get("status"));
		String batchId = (String) started.getBody().get("batchId");
		Map<?, ?> done = TestSupport.waitForBatch(rest, "/db-backup-manager/backup/batch/" + batchId);
		assertEquals(batchId, done.get("batchId"));
		return done;
	}

	/**
	 * Joins the name column ordered by id with a space after each name, for example apple pear
	 * plum followed by a final space.
	 */
	private static String names(Statement sql, String table) throws Exception {
		StringBuilder names = new StringBuilder();
		try (ResultSet rows = sql.executeQuery("SELECT name FROM " + table + " ORDER BY id")) {
			while (rows.next()) {
				names.append(rows.getString(1)).append(' ');
			}
		}
		return names.toString();
	}

	/** BACKUP puts the dump, a line and a tag in the remote; RESTORE brings changed rows back. */
	private void backupAndRestore(String dbType, String jdbcUrl, String port, String table) throws Exception {
		String url = TestSupport.remoteWithOneCommit(Files.createDirectories(dir.resolve(dbType + "-remote")));
		try (Connection connection = DriverManager.getConnection(jdbcUrl, USER, PASS); Statement sql = connection.createStatement()) {
			sql.execute("DROP TABLE IF EXISTS " + table);
			sql.execute("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(20))");
			sql.execute("INSERT INTO " + table + " VALUES (1, 'apple'), (2, 'pear'), (3, 'plum')");

			// Alias shop becomes the dump file shop.sql; one backup gives one briq line and one
			// tag.
			assertEquals("SUCCESS", run("BACKUP", dbType, port, "shop", url, PASS).get("status"));
			Map<String, String> remote = TestSupport.remoteFiles(url);
			assertTrue(remote.get("shop.sql").contains("pear"), remote.get("shop.sql"));
			assertTrue(remote.get("backups.briq").startsWith("BACKUP on "));
			assertEquals(1, TestSupport.remoteTags(url).size());

			// Two kinds of damage, a changed value and a missing row, both of which the restore
			// must undo.
			sql.execute("UPDATE " + table + " SET name = 'changed'");
			sql.execute("DELETE FROM " + table + " WHERE id = 3");
			assertEquals("SUCCESS", run("RESTORE", dbType, port, "shop", url, PASS).get("status"));
			assertEquals("apple pear plum ", names(sql, table));
			// The restore also pushes: its line follows the backup line, starts with RESTORE and
			// ends with the org and admin fields.
			assertTrue(TestSupport.remoteFiles(url).get("backups.briq").matches("(?s)BACKUP on .*\nRESTORE on .* for OrgId: org-7 admin: d@example.com\n"));

			// a dump that the database refuses is an ERROR, and nothing is pushed
			assertEquals("ERROR", run("BACKUP", dbType, port, "shop", url, "wrong").get("status"));
			// Two lines, not three, show that the refused backup's history line never reached the
			// remote.
			assertEquals(2, TestSupport.remoteFiles(url).get("backups.briq").split("\n").length);
		}
	}

	@Test
	void postgresqlBacksUpAndRestores() throws Exception {
		backupAndRestore("postgresql", "jdbc:postgresql://" + HOST + ":" + PG_PORT + "/" + NAME, PG_PORT, "pg_items");
	}

	@Test
	void mariadbBacksUpAndRestoresThroughTheMysqlScript() throws Exception {
		backupAndRestore("MYSQL", "jdbc:mariadb://" + HOST + ":" + MYSQL_PORT + "/" + NAME, MYSQL_PORT, "my_items");
	}

	@Test
	void mongodbDumpFolderLandsInTheRemote() throws Exception {
		// a new remote without commits, as a freshly created repository is
		File empty = dir.resolve("mongo-remote.git").toFile();
		// A bare repository with no commits, so the backup has no master to pull and must start
		// the history itself.
		Git.init().setBare(true).setDirectory(empty).call().close();
		String url = empty.toURI().toString();
		assertEquals("SUCCESS", run("BACKUP", "mongodb", "27017", "catalog", url, PASS).get("status"));
		Map<String, String> remote = TestSupport.remoteFiles(url);
		// The MongoDB dump is a folder: alias catalog holds a subfolder named after the database,
		// with a database.txt naming it.
		assertEquals("database: " + NAME + "\n", remote.get("catalog/" + NAME + "/database.txt"));
	}

	@Test
	void unknownBatchIsAnError() {
		// A batch id that no job has gives ERROR with the same fixed message that
		// BackupThread.getStatus uses.
		Map<?, ?> unknown = rest.getForObject("/db-backup-manager/backup/batch/unknown", Map.class);
		assertEquals("ERROR", unknown.get("status"));
		assertEquals("Batch does not exist!", unknown.get("statusMessage"));
	}
}

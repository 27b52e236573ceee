/*
 * Runs database dumps and restores as external processes. backupDatbase picks a handler by the
 * event's database type. The handler picks the dump or restore template by the event's action and
 * appends connection flags from the DbEntity. executeCommand then runs the result in the per-type
 * directory from DBPathProperties, and a nonzero exit becomes an IOException.
 */
package com.ralvano.manager.NfsManager.service.db;

import com.cloud.model.datastore.DbEntity;
import com.ralvano.manager.NfsManager.config.DBCommandProperties;
import com.ralvano.manager.NfsManager.config.DBPathProperties;
import com.ralvano.manager.NfsManager.service.git.data.ActionEnum;
import com.ralvano.manager.NfsManager.service.git.data.DbStorageEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DbServiceImpl implements DbService {
	private static final Logger logger = Logger.getLogger(DbServiceImpl.class);

	@Autowired
	private DBPathProperties dBPathProperties;

	@Autowired
	private DBCommandProperties dBCommandProperties;

	
	@Override
	public void backupDatbase(DbStorageEvent dbStorageEvent) throws Exception {
		// Upper-casing makes the match case-insensitive, so a type of "MySql" selects the MYSQL
		// case.
		String dbType = dbStorageEvent.getDbEntity().getDbType().toUpperCase();
		
		switch (dbType) {
		case "MONGODB":
			System.out.println("MongoDB Backup...");
			backupMongoDb(dbStorageEvent);
			return;
		case "MYSQL":
			System.out.println("MySQL Backup...");
			backupMysql(dbStorageEvent);
			return;
		case "POSTGRESQL":
			System.out.println("PostgreSQL Backup...");
			backupPostgreSQL(dbStorageEvent);
			return;
		}
		// Reached only when no case matched, since each case returns.
		System.out.println("Unknown database... " + dbType);
		throw new IllegalArgumentException("Unknown database... " + dbType);
	}

	private void backupMysql(DbStorageEvent dbStorageEvent) throws IOException {
		String[] command = buildMySqlCommand(dbStorageEvent.getDbEntity(), dbStorageEvent.getAction());
		// The command output is discarded here; a failure still reaches the caller through the
		// IOException from executeCommand.
		executeCommand(new File(dBPathProperties.getMysql()), command, dbStorageEvent.getDbEntity().getDbPass());
	}

	private void backupMongoDb(DbStorageEvent dbStorageEvent) throws IOException {
		String[] command = buildMongoDbCommand(dbStorageEvent.getDbEntity(), dbStorageEvent.getAction());
		String result = executeCommand(new File(dBPathProperties.getMongodb()), command, dbStorageEvent.getDbEntity().getDbPass());
		System.out.println("Mongo Result --> " + result);
	}

	private void backupPostgreSQL(DbStorageEvent dbStorageEvent) throws IOException {
		String[] command = buildPostgresqlCommand(dbStorageEvent.getDbEntity(), dbStorageEvent.getAction());
		executeCommand(new File(dBPathProperties.getPostgresql()), command, dbStorageEvent.getDbEntity().getDbPass());
	}

	private String executeCommand(File targetDirectory, String[] command, String password) throws IOException {
		StringBuffer output = new StringBuffer();
		// the MongoDB url in the command may carry credentials, so only the directory is printed
		System.out.println("command ==> executing in " + targetDirectory);
		// the password goes in the environment variable DB_PASS, which other users' process lists
		// do not show; error output is read with the output, so a full error pipe cannot stall it
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(targetDirectory).redirectErrorStream(true);
		// String.valueOf turns a null password into the text "null", because the process
		// environment map rejects null values.
		processBuilder.environment().put("DB_PASS", String.valueOf(password));
		Process process = processBuilder.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = "";
		// Reading stops when the process closes its output, normally when it exits; only then does
		// waitFor collect the exit code.
		while ((line = reader.readLine()) != null) {
			System.out.println(line);
			output.append(line + "\n");
		}

		try {
			int exitVal = process.waitFor();
			if (exitVal == 0) {
				System.out.println("Success!");
				System.out.println(output);
			} else {
				System.out.println("Failed!!!");
				// Any nonzero exit fails the whole backup with the code in the message; the output
				// already printed is the only record of why.
				throw new IOException("Command failed with exit code " + exitVal);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that waitFor cleared, so code further up this thread can
			// still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for the command", e);
		}
		return output.toString();
	}

	/**
	 * Splits on whitespace only and ignores quotes, so "sh /opt/dump.sh --full" becomes three
	 * tokens and a template cannot hold an argument containing spaces.
	 */
	private List<String> commandTokens(String cmd) {
		List<String> tokens = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(cmd);
		while (tokenizer.hasMoreTokens()) {
			tokens.add(tokenizer.nextToken());
		}
		return tokens;
	}

	/**
	 * Any action other than BACKUP, null included, selects the restore template. Flags follow in a
	 * fixed order, and -p carries the port, not the password. For template "sh dump.sh", user app,
	 * host db1, port 3306, database shop and alias s1, the array is sh dump.sh -u app -h db1 -p
	 * 3306 -d shop -a s1. A null field is passed as the word null.
	 */
	private String[] buildMySqlCommand(DbEntity dbEntity, ActionEnum action) {
		String cmd = null;
		if (ActionEnum.BACKUP.equals(action)) {
			cmd = dBCommandProperties.getMysqlDump();
		} else {
			cmd = dBCommandProperties.getMysqlRestore();
		}
		List<String> command = commandTokens(cmd);
		command.add("-u");
		command.add(String.valueOf(dbEntity.getDbUser()));
		command.add("-h");
		command.add(String.valueOf(dbEntity.getDbHost()));
		command.add("-p");
		command.add(String.valueOf(dbEntity.getDbPort()));
		command.add("-d");
		command.add(String.valueOf(dbEntity.getDbName()));
		command.add("-a");
		command.add(String.valueOf(dbEntity.getAlias()));
		return command.toArray(new String[0]);
	}

	/**
	 * Same flags as the MySQL builder plus -c with the connection URL, which is why executeCommand
	 * prints only the directory.
	 */
	private String[] buildMongoDbCommand(DbEntity dbEntity, ActionEnum action) {
		String cmd = null;
		if (ActionEnum.BACKUP.equals(action)) {
			cmd = dBCommandProperties.getMongodbDump();
		} else {
			cmd = dBCommandProperties.getMongodbRestore();
		}
		List<String> command = commandTokens(cmd);
		command.add("-u");
		command.add(String.valueOf(dbEntity.getDbUser()));
		command.add("-h");
		command.add(String.valueOf(dbEntity.getDbHost()));
		command.add("-p");
		command.add(String.valueOf(dbEntity.getDbPort()));
		command.add("-d");
		command.add(String.valueOf(dbEntity.getDbName()));
		command.add("-a");
		command.add(String.valueOf(dbEntity.getAlias()));
		command.add("-c");
		command.add(String.valueOf(dbEntity.getDbUrl()));
		return command.toArray(new String[0]);
	}

	/**
	 * Builds exactly the MySQL argument layout, using the PostgreSQL templates instead.
	 */
	private String[] buildPostgresqlCommand(DbEntity dbEntity, ActionEnum action) {
		String cmd = null;
		if (ActionEnum.BACKUP.equals(action)) {
			cmd = dBCommandProperties.getPostgresqlDump();
		} else {
			cmd = dBCommandProperties.getPostgresqlRestore();
		}
		List<String> command = commandTokens(cmd);
		command.add("-u");
		command.add(String.valueOf(dbEntity.getDbUser()));
		command.add("-h");
		command.add(String.valueOf(dbEntity.getDbHost()));
		command.add("-p");
		command.add(String.valueOf(dbEntity.getDbPort()));
		command.add("-d");
		command.add(String.valueOf(dbEntity.getDbName()));
		command.add("-a");
		command.add(String.valueOf(dbEntity.getAlias()));
		return command.toArray(new String[0]);
	}

}

/*
 * Starts each backup on a new DbBackupThread, handing it the injected services and properties, and
 * answers status queries by asking that thread. The event gets a fresh random UUID as its batch id
 * before the thread starts, so the caller can poll with it.
 */
package com.ralvano.manager.NfsManager.service;

import com.ralvano.manager.NfsManager.config.DBPathProperties;
import com.ralvano.manager.NfsManager.config.NfsProperties;
import com.ralvano.manager.NfsManager.service.db.DbService;
import com.ralvano.manager.NfsManager.service.git.GitService;
import com.ralvano.manager.NfsManager.service.git.data.DbStorageEvent;
import com.ralvano.manager.NfsManager.service.helper.DbBackupThread;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DbBackupManagerServiceImpl implements DbBackupManagerService {
	@Autowired
	private NfsProperties nfsProperties;
	@Autowired
	private GitService gitService;
	@Autowired
	private DbService dbService;
	@Autowired
	private DBPathProperties dBPathProperties;
	
	/**
	 * Only the most recently started thread is kept, so status queries reach only the latest
	 * batch; it stays null until the first backup call.
	 */
	private DbBackupThread dbBackupThread = null;

	public DbStorageEvent backupDirectory(DbStorageEvent dbStorageEvent) throws Exception {

		UUID uuid = UUID.randomUUID();
	    String batchId = uuid.toString();
		dbStorageEvent.setBatchId(batchId);
		
		dbBackupThread = new DbBackupThread();
		dbBackupThread.setDbStorageEvent(dbStorageEvent);
		dbBackupThread.setDbService(dbService);
		dbBackupThread.setdBPathProperties(dBPathProperties);
		dbBackupThread.setNfsProperties(nfsProperties);
		dbBackupThread.setGitService(gitService);
		
		// start returns at once; the backup runs on the new thread after this method has returned
		// the event.
		dbBackupThread.start();

		return dbStorageEvent;
	}
	
	public DbStorageEvent backupBatchStatus(String batchId) throws Exception {
		if(dbBackupThread == null) {
			System.out.println("DB Backup Thread does not exist...");
			DbStorageEvent dbStorageEvent = new DbStorageEvent();
			dbStorageEvent.setStatus("ERROR");
			dbStorageEvent.setStatusMessage("Batch does not exist!");
			return dbStorageEvent;
		}
		
		return dbBackupThread.getStatus(batchId);
	}
	
}

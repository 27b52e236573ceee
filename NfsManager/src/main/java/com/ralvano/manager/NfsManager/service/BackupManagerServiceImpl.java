/*
 * Starts each backup on a new BackupThread, handing it the request event, the NFS settings and the
 * Git service. A random UUID becomes the batch id and is written into the caller's event before
 * that event is returned. Status queries are delegated to the stored thread.
 */
package com.ralvano.manager.NfsManager.service;

import com.ralvano.manager.NfsManager.config.NfsProperties;
import com.ralvano.manager.NfsManager.service.git.GitService;
import com.ralvano.manager.NfsManager.service.git.data.StorageEvent;
import com.ralvano.manager.NfsManager.service.helper.BackupThread;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackupManagerServiceImpl  implements BackupManagerService {
	
	@Autowired
    private NfsProperties nfsProperties;
	
	@Autowired
    private GitService gitService;
	
	/**
	 * Holds only the most recently started thread and is replaced on each backup request; a status
	 * request for any batch id goes to this one thread.
	 */
	private BackupThread backupThread = null;

	@Override
	public StorageEvent backupDirectory(StorageEvent storageEvent) throws Exception {
		
		UUID uuid = UUID.randomUUID();
		String batchId = uuid.toString();		
		storageEvent.setBatchId(batchId);
		
		backupThread = new BackupThread();
		backupThread.setStorageEvent(storageEvent);
		backupThread.setNfsProperties(nfsProperties);
		backupThread.setGitService(gitService);	
		backupThread.start();
		
		return storageEvent;
	}

	@Override
	public StorageEvent backupBatchStatus(String batchId) throws Exception {
				
		// Before any backup has started there is no thread to ask, so a new ERROR event is
		// returned.
		if (backupThread == null) {
			StorageEvent storageEvent = new StorageEvent();
			storageEvent.setStatus("ERROR");
			storageEvent.setStatusMessage("Batch does not exist!");
			return storageEvent;
		}else {
			return backupThread.getStatus(batchId);
		}
		
	}

}

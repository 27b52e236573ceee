/*
 * Contract for starting a background directory backup and polling its progress by batch id.
 */
package com.ralvano.manager.NfsManager.service;

import com.ralvano.manager.NfsManager.service.git.data.StorageEvent;

public interface BackupManagerService {
	
	public StorageEvent backupDirectory(StorageEvent storageEvent) throws Exception;

	public StorageEvent backupBatchStatus(String batchId) throws Exception;		

}

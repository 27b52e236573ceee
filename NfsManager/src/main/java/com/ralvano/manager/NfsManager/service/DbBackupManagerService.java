/*
 * Contract for starting an asynchronous database backup and querying its status by batch id.
 */
package com.ralvano.manager.NfsManager.service;

import com.ralvano.manager.NfsManager.service.git.data.DbStorageEvent;

public interface DbBackupManagerService {

	DbStorageEvent backupDirectory(DbStorageEvent dbStorageEvent) throws Exception;

	DbStorageEvent backupBatchStatus(String batchId) throws Exception;

}

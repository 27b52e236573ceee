/*
 * Runs the database dump or restore that a storage event describes.
 */
package com.ralvano.manager.NfsManager.service.db;

import com.ralvano.manager.NfsManager.service.git.data.DbStorageEvent;

public interface DbService {

	void backupDatbase(DbStorageEvent dbStorageEvent) throws Exception;

}

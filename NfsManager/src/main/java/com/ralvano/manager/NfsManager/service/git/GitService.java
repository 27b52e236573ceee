/*
 * Declares the git steps of a job: a push for a plain or a database event, and a pull for a
 * database event; each takes the event and returns it with its status filled in.
 */
package com.ralvano.manager.NfsManager.service.git;

import com.ralvano.manager.NfsManager.service.git.data.DbStorageEvent;
import com.ralvano.manager.NfsManager.service.git.data.StorageEvent;

import java.io.IOException;

public interface GitService {

    StorageEvent addAndPushFiles(final StorageEvent storageEvent, final String gitExists) throws IOException, Exception ;

    DbStorageEvent addAndPushFiles(final DbStorageEvent dbStorageEvent, final String gitExists) throws IOException, Exception ;

    DbStorageEvent pullFiles(final DbStorageEvent dbStorageEvent, final String gitExists) throws IOException, Exception ;

}

/*
 * Declares three operations on an account's directory addressed by a subdirectory: reading it as a
 * directory structure with a level limit, returning it as bytes, and writing it from a stream.
 */
package com.ralvano.manager.NfsManager.service;

import com.ralvano.manager.NfsManager.data.NfsDirectory;

import java.io.InputStream;

public interface ManagerService {
	
	public NfsDirectory readFromDirectory(String account, Integer maxDirLevel, String subDir);
	
	public byte[] backupDirectory(String account, String subDir) throws Exception;
	
	public void uploadDirectory(String account, String subDir, InputStream reader) throws Exception;
	

}

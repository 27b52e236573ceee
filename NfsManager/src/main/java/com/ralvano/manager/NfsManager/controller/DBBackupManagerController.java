/*
 * Exposes the database backup service over HTTP: a POST starts a backup and returns at once with a
 * batch id, and a GET with that id asks for its status. Both handlers pass the request straight to
 * DbBackupManagerService, request a garbage collection, and wrap the returned event in a JSON
 * response.
 */
package com.ralvano.manager.NfsManager.controller;

import com.ralvano.manager.NfsManager.service.DbBackupManagerService;
import com.ralvano.manager.NfsManager.service.git.data.DbStorageEvent;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

@Controller
@RequestMapping("/db-backup-manager")
public class DBBackupManagerController {
	@Autowired
	private DbBackupManagerService dbBackupManagerService;

	/**
	 * Answers 201 Created as soon as the service has assigned a batch id and started the
	 * background work; the body is the request event with that id filled in, not a finished
	 * backup.
	 */
	@RequestMapping(value = "/backup", produces = "application/json", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<DbStorageEvent> getBackupForDirectory(@RequestBody DbStorageEvent reqData,
			HttpServletResponse httpResponse, WebRequest webRequest) throws Exception {

		DbStorageEvent dbStorageEvent = dbBackupManagerService.backupDirectory(reqData);
		httpResponse.setStatus(HttpStatus.CREATED.value());
		System.gc();
		return new ResponseEntity<DbStorageEvent>(dbStorageEvent, HttpStatus.CREATED);
	}
	
	/**
	 * The batchId path segment is the id returned by the backup call; the answer is 200 even when
	 * the returned event reports ERROR.
	 */
	@RequestMapping(value = "/backup/batch/{batchId}", produces = "application/json", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<DbStorageEvent> getBackupBatchStatus(@PathVariable("batchId") String batchId,
			HttpServletResponse httpResponse, WebRequest webRequest) throws Exception {

		DbStorageEvent dbStorageEvent = dbBackupManagerService.backupBatchStatus(batchId);
		httpResponse.setStatus(HttpStatus.OK.value());
		System.gc();
		return new ResponseEntity<DbStorageEvent>(dbStorageEvent, HttpStatus.OK);
	}
}

/*
 * Exposes two JSON endpoints under /backup-manager: one starts a background backup for the
 * directory described by a StorageEvent, and the other reports progress for a batch id. The POST
 * hands the request body to BackupManagerService, which assigns a new batch id and returns at
 * once. Clients then poll the GET endpoint with that id. Each handler sets the servlet status and
 * also returns a ResponseEntity carrying the same status.
 */
package com.ralvano.manager.NfsManager.controller;

import com.ralvano.manager.NfsManager.service.BackupManagerService;
import com.ralvano.manager.NfsManager.service.git.data.StorageEvent;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

@Controller
@RequestMapping("/backup-manager")
public class BackupManagerController {
	
	@Autowired
	 private BackupManagerService backupManagerService;	 		
	 
	 @RequestMapping(value = "/backup/directory", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	  	@ResponseBody
	  	public ResponseEntity<StorageEvent> getBackupForDirectory(@RequestBody StorageEvent reqData,  HttpServletResponse httpResponse,
			WebRequest webRequest) throws Exception {		

		 // Returns the same event object with its batch id filled in; the backup keeps running
		 // after this method returns.
		 StorageEvent storageEvent = backupManagerService.backupDirectory(reqData);		
		    			    
		    httpResponse.setStatus(HttpStatus.CREATED.value());
		    
		    
		    System.gc();
		    
		    // build the response
		    ResponseEntity<StorageEvent> response = new ResponseEntity<StorageEvent>(storageEvent, HttpStatus.CREATED);
		    
		    return response;
	  	}
	 
	 @RequestMapping(value = "/backup/batch/{batchId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	  	@ResponseBody
	  	public ResponseEntity<StorageEvent> getBackupBatchStatus(@PathVariable(value="batchId") String batchId,  HttpServletResponse httpResponse,
			WebRequest webRequest) throws Exception {		

		 // If no backup has started since the service was created, the service returns an event
		 // with status ERROR instead of throwing.
		 StorageEvent storageEvent = backupManagerService.backupBatchStatus(batchId);			    
		    			    
		    httpResponse.setStatus(HttpStatus.OK.value());
		    		    		    
		    System.gc();
		    
		    // build the response
		    ResponseEntity<StorageEvent> response = new ResponseEntity<StorageEvent>(storageEvent, HttpStatus.OK);
		    
		    return response;
	  	}

}

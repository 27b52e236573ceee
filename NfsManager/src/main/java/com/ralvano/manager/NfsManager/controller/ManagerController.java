/*
 * Serves the NFS share through three endpoints under /nfs-manager: a JSON directory tree, a
 * gzipped tar download of a directory, and a multipart upload that is unpacked into a directory.
 * Each endpoint passes a null account and the optional subDir straight to ManagerService. The
 * service resolves subDir against the configured root and rejects paths that lead outside it.
 * Download and upload both go through a temp directory, and the service methods behind them are
 * synchronized.
 */
package com.ralvano.manager.NfsManager.controller;

import com.ralvano.manager.NfsManager.data.NfsDirectory;
import com.ralvano.manager.NfsManager.service.ManagerService;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/nfs-manager")
public class ManagerController {
	
		
	 @Autowired
	 private ManagerService managerService;
	 		 
	 		 
	 @RequestMapping(value = "/directory", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	  	@ResponseBody
	  	public NfsDirectory getDirectoryListing(
	  			@RequestParam(value = "maxDirLevel", required = false) Integer maxDirLevel, 
	  			@RequestParam(value = "subDir", required = false) String subDir,			 			
	  			HttpServletResponse httpResponse,
			WebRequest webRequest) throws Exception {		

		    // A null maxDirLevel walks the whole tree. With 0 only the immediate entries are
		    // listed, and with 1 each child directory's own entries are filled in as well.
		    NfsDirectory nfsDirectory = managerService.readFromDirectory(null, maxDirLevel, subDir);		    
		    
		    httpResponse.setStatus(HttpStatus.OK.value());

		    return nfsDirectory;
	  	}	 	
	 
	 @RequestMapping(value = "/backup/directory", method = RequestMethod.GET, produces = "application/octet-stream")
	  	@ResponseBody	  	
	  	public ResponseEntity<ByteArrayResource> getBackupForDirectory(
	  			@RequestParam(value = "subDir", required = false) String subDir, 
				HttpServletResponse httpResponse,
				WebRequest webRequest) throws Exception {		

		    // The service returns the whole archive as one in-memory byte array; the
		    // Content-Length below is taken from this array.
		    byte[] download = managerService.backupDirectory(null, subDir);
		    			    
		    httpResponse.setStatus(HttpStatus.OK.value());
		    
		    // set headers for the response
		    httpResponse.addHeader("Content-disposition", "attachment;filename=exports.tar.gz");
		    httpResponse.setContentType("txt/plain");		    		 
		    
			// Wrapping the bytes lets the entity report an exact Content-Length and send the array
			// as the body.
			ByteArrayResource resource = new ByteArrayResource(download);
		    
		    download = null;
		    System.gc();
		    
		    // media type
		    MediaType mediaType = MediaType.APPLICATION_OCTET_STREAM;
		    
		    // build the response
		    ResponseEntity<ByteArrayResource> response = ResponseEntity
		            .ok()
		            .header("Content-Disposition", "attachment;filename=exports.tar.gz")
		            .contentType(mediaType)
		            .contentLength(resource.getByteArray().length)
		            .body(resource);
		    
		    return response;
	  	}
	 
	 @RequestMapping(value = "/upload/directory", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	  	@ResponseBody	  	
	  	public ResponseEntity<String> postBackupForDirectory(@RequestParam("file") MultipartFile file, 
	  			@RequestParam(value = "subDir", required = false) String subDir,
				HttpServletResponse httpResponse,
				WebRequest webRequest) throws Exception {		

		    // The service saves this stream as exports.tar in the temp directory and passes it to
		    // ZipUtils.extractTarArchive.
		    InputStream reader = file.getInputStream();
		    managerService.uploadDirectory(null, subDir, reader);		    		    
		    
		    System.gc();
		    
		    // build the response
		    ResponseEntity<String> response = new ResponseEntity<String>(HttpStatus.OK);
		    
		    return response;
	  	}
	 

		
	

}

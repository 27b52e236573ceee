/*
 * Sends REST calls and turns each reply into either a typed object or a RestException. Each public
 * method passes the request to its own HttpClientUtil. The GET, POST, PUT and DELETE methods then
 * hand the reply to convertResponse, which checks the status and maps the JSON body onto the
 * requested class. Any failure on the way, whether transport, status mismatch or JSON mapping, is
 * logged and rethrown as a RestException carrying only the original message. File download and
 * upload skip convertResponse.
 */
package com.seltarex.rest;

import com.seltarex.core.util.DataMapUtil;
import com.seltarex.rest.data.ResponseData;
import com.seltarex.rest.data.RestFile;
import com.seltarex.rest.exception.RestException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class HttpClient<T> {

	/* Private Members */
	private static final Logger logger = Logger.getLogger(HttpClient.class);
	/**
	 * Each HttpClient gets its own HttpClientUtil, and so its own underlying Apache client, built
	 * when the HttpClient is constructed.
	 */
	private HttpClientUtil httpClientUtil = new HttpClientUtil();
	
	/* Public Methods */
	public T httpGet(int expectedStatus, Class<T> returnedClassType, String url, String acceptType, String token) throws RestException {
		// Passing null authorization means no AUTHORIZATION header is sent.
		return httpGet(expectedStatus, returnedClassType, url, acceptType, token, null);
	}
	
	public T httpGet(int expectedStatus, Class<T> returnedClassType, String url, String acceptType, String token, String authorization) throws RestException {
		ResponseData responseData = null;
		T object = null;
		try {
			responseData = httpClientUtil.httpGet(url, acceptType, token, authorization);
			object = convertResponse(expectedStatus, returnedClassType, responseData);
		}
		// Adapt any exception here in a RestException with a standard format
		catch(Exception exception) {
			// This also catches the RestException that convertResponse throws on a status
			// mismatch; it is rethrown as a new RestException with the same message, so the error
			// body still reaches the caller while the original stack trace survives only in the
			// log.
			logger.error(exception);
			throw new RestException(exception.getMessage());
		}
		return object;
	} 

	public RestFile httpGetFile(String url, String acceptType, String token, String authorization, OutputStream outputStream) throws RestException {
		RestFile restFile = null;
		try {
			// The whole body is buffered in memory, written to outputStream when both are
			// non-null, and also kept in the returned RestFile; the status is recorded there but
			// not checked.
			restFile = httpClientUtil.httpGetFile(url, acceptType, token, authorization, outputStream);
		}
		// Adapt any exception here in a RestException with a standard format
		catch(Exception exception) {
			logger.error(exception);
			throw new RestException(exception.getMessage());
		}
		return restFile;
	} 
	
    public void httpPostFile(String url, String acceptType, String token, String authorization, File file) throws RestException {
    	try {
			// The reply status is never checked, so only a failure to send or consume raises; a
			// server error reply returns normally.
			httpClientUtil.httpPostFile(url, file, null, acceptType, token, authorization);
		}
		// Adapt any exception here in a RestException with a standard format
		catch(Exception exception) {
			logger.error(exception);
			throw new RestException(exception.getMessage());
		}
    } 
    
	public T httpPost(int expectedStatus, Class<T> returnedClassType, String url, String body, String contentType, String acceptType, String token, String authorization) throws RestException {
		ResponseData responseData = null;
		T object = null;
		try {
			responseData = httpClientUtil.httpPost(url, body, contentType, acceptType, token, authorization);
			object = convertResponse(expectedStatus, returnedClassType, responseData);
		}
		// Adapt any exception here in a RestException with a standard format
		catch(Exception exception) {
			logger.error(exception);
			throw new RestException(exception.getMessage());
		}
		return object;
	} 
	
	public T httpPut(int expectedStatus, Class<T> returnedClassType, String url, String body, String contentType, String acceptType, String token, String authorization) throws RestException {
		ResponseData responseData = null;
		T object = null;
		try {
			responseData = httpClientUtil.httpPut(url, body, contentType, acceptType, token, authorization);
			object = convertResponse(expectedStatus, returnedClassType, responseData);
		}
		// Adapt any exception here in a RestException with a standard format
		catch(Exception exception) {
			logger.error(exception);
			throw new RestException(exception.getMessage());
		}
		return object;
	} 
	
	public T httpDelete(int expectedStatus, Class<T> returnedClassType, String url, String acceptType, String token, String authorization) throws RestException {
		ResponseData responseData = null;
		T object = null;
		try {
			responseData = httpClientUtil.httpDelete(url, acceptType, token, authorization);
			object = convertResponse(expectedStatus, returnedClassType, responseData);
		}
		// Adapt any exception here in a RestException with a standard format
		catch(IOException ioException) {
			logger.error(ioException);
			throw new RestException(ioException.getMessage());
		}
		catch(RestException restException) {
			logger.error(restException);
			throw new RestException(restException.getMessage());
		}
		catch(Exception exception) {
			logger.error(exception);
			throw new RestException(exception.getMessage());
		}
		return object;
	}
	
	private T convertResponse(int expectedStatus, Class<T> returnedClassType, ResponseData responseData) throws JsonParseException, JsonMappingException, IOException, RestException {
		T object = null;
		// A null responseData yields null rather than an error. Example: with expectedStatus 200,
		// a 404 reply throws a RestException whose message is the 404 body, while a 200 reply with
		// returnedClassType null returns null and drops the body.
		if (responseData != null) {
			if (expectedStatus == responseData.getStatus().getStatusCode()) {
				// The JSON text is mapped onto returnedClassType, and the cast to T is unchecked.
				if (returnedClassType != null)
					object = (T) DataMapUtil.convertJsonToObject(responseData.getResponseBody(), returnedClassType);
			} 
			else {
				throw new RestException(responseData.getResponseBody());
			}
		}
		return object;
	}
	
}

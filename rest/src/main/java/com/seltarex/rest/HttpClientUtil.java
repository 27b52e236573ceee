package com.seltarex.rest;

import com.seltarex.rest.data.HeaderKeyValue;
import com.seltarex.rest.data.ResponseData;
import com.seltarex.rest.data.RestFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * This class provides a simple way to perform different HTTP Rest operation. 
 */
public class HttpClientUtil {

	/* Private Members */
	private static final Logger logger = Logger.getLogger(HttpClientUtil.class);
	/**
	 * Sent as User-Agent on every request, together with a fixed en-US Accept-Language header.
	 */
	private final String USER_AGENT = "Mozilla/5.0";
	/**
	 * One Apache client is built per HttpClientUtil and reused for every request this instance
	 * sends.
	 */
	private org.apache.http.client.HttpClient client = HttpClientBuilder.create().build();

	/**
	 * This method call the HttpClient get method to retrieve data from the given
	 * url and return it as a Clean-VOs ResponseData object
	 * 
	 * @throws Exception
	 */
	public ResponseData httpGet(String url, String acceptType, String token) throws Exception {
		// Passes a null authorization, so no AUTHORIZATION header is sent.
		return httpGet(url, acceptType, token, null);
	}

	/**
	 * This method call the HttpClient get method to retrieve data from the given
	 * url and return it as a Clean-VOs ResponseData object
	 * 
	 * @throws Exception
	 */
	public ResponseData httpGet(String url, String acceptType, String token, String authorization) throws Exception {
		// Prepare the request
		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", USER_AGENT);
		get.setHeader("Accept-Language", "en-US,en;q=0.5");
		// Optional headers are added only for non-null arguments; an empty string is still sent as
		// an empty header.
		if (acceptType != null) get.setHeader("Accept", acceptType);
		if (token != null) get.setHeader("X-Token", token);
		// HTTP header names are case-insensitive, so this is read by servers as the usual
		// Authorization header.
		if (authorization != null) get.setHeader("AUTHORIZATION", authorization);

		// Execute the request and return a HTTPResponse object
		HttpResponse response = client.execute(get);

		// Convert HTTPResponse to ResponseData (encapsulation in order to close InputStream)
		return buildHttpResponse(response);
	}
	
	/**
	 * This method call the HttpClient get method to download data from the given
	 * url and return it as a RestFile object
	 * 
	 * @throws Exception
	 */
	public RestFile httpGetFile(String url, String acceptType, String token, String authorization, OutputStream outputStream) throws Exception {
		RestFile rtnObj = new RestFile();
		// Prepare the request
		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", USER_AGENT);
		get.setHeader("Accept-Language", "en-US,en;q=0.5");
		if (acceptType != null) get.setHeader("Accept", acceptType);
		if (token != null) get.setHeader("X-Token", token);
		if (authorization != null) get.setHeader("AUTHORIZATION", authorization);

		// Execute the request and return a HTTPResponse object
		HttpResponse response = client.execute(get);

		InputStream input = null;
		byte[] download = null;
		try {
		    System.out.println("Downloading file...");            
		    // A reply without a body, such as a 204, keeps the data null
		    if (response.getEntity() != null) input = response.getEntity().getContent();
		    
		    //Set Status line
		    rtnObj.setStatus(response.getStatusLine());
		    //Set headers
		    for(Header header : response.getAllHeaders()) {
		    	HeaderKeyValue keyValue = new HeaderKeyValue();
		    	keyValue.setKey(header.getName());
		    	keyValue.setValue(header.getValue());
		    	rtnObj.addHeader(keyValue);
		    }
		    // Set ByteArray
		    if (input != null) download = IOUtils.toByteArray(input);
		    if (outputStream != null && download != null) outputStream.write(download);
		    System.out.println("File successfully downloaded!");
        }
        finally {
            // Closing the content stream ends the body even when reading fails; a close error is
            // swallowed so it cannot hide the read outcome.
            if (input != null) try { input.close(); } catch (IOException logOrIgnore) {}
        }
		
		rtnObj.setData(download);
		return rtnObj;	
	}

	/**
	 * Reads the whole content of the given file into a byte array.
	 */
	private byte[] readBytesFromFile(String filePath) {
		
		FileInputStream fileInputStream = null;
		byte[] bytesArray = null;
		
		try {
			File file = new File(filePath);
			bytesArray = new byte[(int) file.length()];	
			//read file into bytes[]
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(bytesArray);
		}
		catch(IOException ioExp) {
			ioExp.printStackTrace();
		}
		finally {
			if (fileInputStream != null) {
				try {	fileInputStream.close();	}
				catch (IOException e) {	e.printStackTrace();	}
			}
		}
		return bytesArray;
		
	}

	/**
	 * This method call the HttpClient put method to put data to the given
	 * url and return it as a Clean-VOs ResponseData object.
	 * 
	 * @throws Exception
	 */
	public ResponseData httpPut(String url, String body, String contentType, String acceptType, String token) throws Exception {
		return httpPut(url, body, contentType, acceptType, token, null);
	}

	/**
	 * This method call the HttpClient put method to put data to the given
	 * url and return it as a Clean-VOs ResponseData object.
	 * 
	 * @throws Exception
	 */
	public ResponseData httpPut(String url, String body, String contentType, String acceptType, String token, String authorization) throws Exception {
		// Prepare the request
		HttpPut put = new HttpPut(url);
		put.setHeader("User-Agent", USER_AGENT);
		put.setHeader("Accept-Language", "en-US,en;q=0.5");
		if (acceptType  != null) put.setHeader("Accept", acceptType);
		if (token != null) put.setHeader("X-Token", token);
		if (authorization != null) put.setHeader("AUTHORIZATION", authorization);
		// A null body sends the request with no entity; without contentType the StringEntity keeps
		// its default text/plain type.
		if (body != null) {
			StringEntity stringEntity = new StringEntity(body, StandardCharsets.UTF_8);
			if (contentType != null) stringEntity.setContentType(contentType);
			put.setEntity(stringEntity);
		}

		// Execute the request and return a HTTPResponse object
		HttpResponse response = client.execute(put);

		// Convert HTTPResponse to ResponseData (encapsulation in order to close InputStream)
		return buildHttpResponse(response);
	}

	/**
	 * This method call the HttpClient post method to post data to the given
	 * url and return it as a Clean-VOs ResponseData object.
	 * 
	 * @throws Exception
	 */
	public ResponseData httpPost(String url, String body, String contentType, String acceptType, String token) throws Exception {
		return httpPost(url, body, contentType, acceptType, token, null);
	}

	/**
	 * This method call the HttpClient post method to post data to the given
	 * url and return it as a Clean-VOs ResponseData object.
	 * 
	 * @throws Exception
	 */
	public ResponseData httpPost(String url, String body, String contentType, String acceptType, String token, String authorization) throws Exception {
		// Prepare the request
		HttpPost post = new HttpPost(url);
		post.setHeader("User-Agent", USER_AGENT);
		post.setHeader("Accept-Language", "en-US,en;q=0.5");
		if (acceptType != null) post.setHeader("Accept", acceptType);
		if (token != null) post.setHeader("X-Token", token);
		if (authorization != null) post.setHeader("AUTHORIZATION", authorization);
		if (body != null) {
			StringEntity stringEntity = new StringEntity(body, StandardCharsets.UTF_8);
			if (contentType != null) stringEntity.setContentType(contentType);
			post.setEntity(stringEntity);
		}

		// Execute the request and return a HTTPResponse object
		HttpResponse response = client.execute(post);

		// Convert HTTPResponse to ResponseData (encapsulation in order to close InputStream)
		return buildHttpResponse(response);
	}

	/**
	 * The response is not returned, only consumed; only a failure to send raises an exception.
	 */
	public void httpPostFile(String url, File file, String contentType, String acceptType, String token, String authorization) throws Exception {
		// Prepare the request
		HttpPost post = new HttpPost(url);
		post.setHeader("User-Agent", USER_AGENT);
		post.setHeader("Accept-Language", "en-US,en;q=0.5");
		if (acceptType != null) post.setHeader("Accept", acceptType);
		if (token != null) post.setHeader("X-Token", token);
		if (authorization != null) post.setHeader("AUTHORIZATION", authorization);
		// A null file sends the POST with no body at all.
		InputStream inputStream = null;
		if (file != null) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// BROWSER_COMPATIBLE writes the part headers in the reduced form a browser form upload
			// uses.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			inputStream = new FileInputStream(file);

			// The part is always declared application/zip and named "file", with the file's own
			// name sent as the filename.
			builder.addBinaryBody("file", inputStream, ContentType.create("application/zip"), file.getName());
			HttpEntity entity = builder.build();

			post.setEntity(entity);
		}

		// Execute the request, then consume the reply and close the file, so that neither the
		// pooled connection nor the file handle stays open
		try {
			EntityUtils.consume(client.execute(post).getEntity());
		} finally {
			if (inputStream != null) inputStream.close();
		}
	}
	
	/**
	 * This method call the HttpClient delete method to delete data to the given
	 * url and return it as a Clean-VOs ResponseData object.
	 * 
	 * @throws Exception
	 */
	public ResponseData httpDelete(String url, String acceptType, String token) throws Exception {
		return httpDelete(url, acceptType, token, null);
	}

	/**
	 * This method call the HttpClient delete method to delete data to the given
	 * url and return it as a Clean-VOs ResponseData object.
	 * 
	 * @throws Exception
	 */
	public ResponseData httpDelete(String url, String acceptType, String token, String authorization) throws Exception {
		// Prepare the request
		HttpDelete delete = new HttpDelete(url);
		delete.setHeader("User-Agent", USER_AGENT);
		delete.setHeader("Accept-Language", "en-US,en;q=0.5");
		if (acceptType != null) delete.setHeader("Accept", acceptType);
		if (token != null) delete.setHeader("X-Token", token);
		if (authorization != null) delete.setHeader("AUTHORIZATION", authorization);

		// Execute the request and return a HTTPResponse object
		HttpResponse response = client.execute(delete);

		// Convert HTTPResponse to ResponseData (encapsulation in order to close InputStream)
		return buildHttpResponse(response);
	}
    
	
	/**
	 * Private utility method to create a ResponseData from an HttpResponse object
	 * 
	 * @return ResponseData object populated with the content of the HttpResponse
	 * @throws Exception 
	 */
	private static ResponseData buildHttpResponse(HttpResponse httpResponse) throws Exception {

		// The body is read fully and the stream closed here, so the returned ResponseData no
		// longer depends on the open connection.
		ResponseData rtnObj = new ResponseData();

		//Set Status line
		rtnObj.setStatus(httpResponse.getStatusLine());
		//Set headers
		for(Header header : httpResponse.getAllHeaders()) {
			HeaderKeyValue keyValue = new HeaderKeyValue();
			keyValue.setKey(header.getName());
			keyValue.setValue(header.getValue());
			rtnObj.addHeader(keyValue);
		}
		//Set response body
		HttpEntity entity = httpResponse.getEntity();
		// With no entity, for example a 204 reply, the response body stays unset.
		if (entity != null) {
			InputStream inputStream = entity.getContent();
			try {
				// The body is read through a second getContent() call, while the inputStream taken
				// above is the one closed in the finally block. It is kept as sent, line breaks
				// included, and decoded with the reply's charset, UTF-8 when it names none.
				Charset charset = entity.getContentType() != null ? ContentType.get(entity).getCharset() : null;
				BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent(), charset != null ? charset : StandardCharsets.UTF_8));
				String fullReponse = IOUtils.toString(rd);
				rtnObj.setResponseBody(fullReponse);
			}
			// Adapt any exception here in a Exception with a standard format
			catch(Exception exception) {
				logger.error(exception);
				// Any read failure is logged and rethrown wrapped, with the original kept as the
				// cause.
				throw new Exception(exception);
			}
			finally {
				try { inputStream.close(); } 
				catch (Exception ignore) { }
			}
		}
		return rtnObj;
	}
}

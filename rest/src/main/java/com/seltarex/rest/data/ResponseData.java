package com.seltarex.rest.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;

/**
 * Status line, headers and body text of an HTTP reply, read fully so the connection can be closed.
 */
public class ResponseData {

	private StatusLine status;
	private List<HeaderKeyValue> headers = new ArrayList<HeaderKeyValue>();
	private String responseBody;

	public StatusLine getStatus() {
		return status;
	}

	public void setStatus(StatusLine status) {
		this.status = status;
	}

	public List<HeaderKeyValue> getHeaders() {
		return headers;
	}

	public void addHeader(HeaderKeyValue header) {
		this.headers.add(header);
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
}

package com.seltarex.rest.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;

/**
 * Status line, headers and raw bytes of a downloaded file.
 */
public class RestFile {

	private StatusLine status;
	private List<HeaderKeyValue> headers = new ArrayList<HeaderKeyValue>();
	private byte[] data;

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

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}

package com.seltarex.rest.data;

/**
 * Status line, headers and raw bytes of a downloaded file; the body text stays unset.
 */
public class RestFile extends ResponseData {

	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}

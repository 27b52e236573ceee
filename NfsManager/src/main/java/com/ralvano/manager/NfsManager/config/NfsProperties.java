package com.ralvano.manager.NfsManager.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "nfs", ignoreUnknownFields = false)
public class NfsProperties {
	/** The NFS export folder. */
	private String path;
	/** A scratch folder for archives; it is emptied on every download and upload. */
	private String tmpPath;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getTmpPath() {
		return tmpPath;
	}
	public void setTmpPath(String tmpPath) {
		this.tmpPath = tmpPath;
	}
}

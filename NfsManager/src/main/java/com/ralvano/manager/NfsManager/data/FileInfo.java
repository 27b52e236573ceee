package com.ralvano.manager.NfsManager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of the listing; a folder holds its entries in subdirectories.
 */
public class FileInfo {

	private String name;
	private boolean isDirectory;
	private List<FileInfo> subdirectories = new ArrayList<FileInfo>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean getIsDirectory() {
		return isDirectory;
	}
	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	public List<FileInfo> getSubdirectories() {
		return subdirectories;
	}
	public void addSubdirectory(FileInfo fileInfo) {
		this.subdirectories.add(fileInfo);
	}
	/** How many of the direct entries are folders. */
	public int getNumberOfDirectories() {
		int count = 0;
		for (FileInfo fileInfo : subdirectories) {
			if (fileInfo.getIsDirectory()) {
				count++;
			}
		}
		return count;
	}
}

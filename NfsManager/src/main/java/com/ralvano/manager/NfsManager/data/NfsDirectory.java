/*
 * Root node of a directory listing: it inherits name, directory flag and children from FileInfo
 * and adds two totals that the manager service fills in. Both totals are BigInteger, so a byte
 * count of any size fits.
 */
package com.ralvano.manager.NfsManager.data;

import java.io.Serializable;
import java.math.BigInteger;

public class NfsDirectory extends FileInfo implements Serializable {
		
	private static final long serialVersionUID = -1977733305111876855L;
	/**
	 * Total bytes under the configured NFS root, set from a recursive size scan.
	 */
	private BigInteger directorySizeUsed;
	/**
	 * Copied from getNumberOfDirectories() after the listing has been built.
	 */
	private BigInteger topLevelDirectories;
	public BigInteger getDirectorySizeUsed() {
		return directorySizeUsed;
	}
	public void setDirectorySizeUsed(BigInteger directorySizeUsed) {
		this.directorySizeUsed = directorySizeUsed;
	}
	public BigInteger getTopLevelDirectories() {
		return topLevelDirectories;
	}
	public void setTopLevelDirectories(BigInteger topLevelDirectories) {
		this.topLevelDirectories = topLevelDirectories;
	}
	@Override
	public String toString() {
		return "NfsDirectory [directorySizeUsed=" + directorySizeUsed + ", topLevelDirectories=" + topLevelDirectories
				+ ", getName()=" + getName() + ", getIsDirectory()=" + getIsDirectory() + ", getSubdirectories()="
				+ getSubdirectories() + ", toString()=" + super.toString() + ", getClass()=" + getClass()
				+ ", hashCode()=" + hashCode() + "]";
	}   
	

  	
}

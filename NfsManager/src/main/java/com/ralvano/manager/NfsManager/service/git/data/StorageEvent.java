/*
 * Mutable request and result in one object: the caller fills the remote, credentials and
 * organisation fields, and the backup code writes status and statusMessage into the same instance
 * while the job runs, so a reader sees it change.
 */
package com.ralvano.manager.NfsManager.service.git.data;

/**
 * A backup request and its reply: the git remote and its credentials, the batch and its status.
 */
public class StorageEvent {
	/**
	 * Compared by BackupThread.getStatus, which answers only for the batch that was asked for.
	 */
	private String batchId;
	/**
	 * Moves from PROCESSING to SUCCESS-SYNC and then SUCCESS, or to ERROR on any failure.
	 */
	private String status;
	private String statusMessage;
	private String giturl;
	private String user;
	private String pass;
	private String prefix;
	/**
	 * Filled by BackupThread from the NFS path rather than by the request.
	 */
	private String cloneDir;
	private String team;
	private String repoKey;
	private String orgId;
	private String adminEmail;

	public String getBatchId() {
		return batchId;
	}
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public String getGiturl() {
		return giturl;
	}
	public void setGiturl(String giturl) {
		this.giturl = giturl;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPass() {
		return pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getCloneDir() {
		return cloneDir;
	}
	public void setCloneDir(String cloneDir) {
		this.cloneDir = cloneDir;
	}
	public String getTeam() {
		return team;
	}
	public void setTeam(String team) {
		this.team = team;
	}
	public String getRepoKey() {
		return repoKey;
	}
	public void setRepoKey(String repoKey) {
		this.repoKey = repoKey;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public String getAdminEmail() {
		return adminEmail;
	}
	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}
}

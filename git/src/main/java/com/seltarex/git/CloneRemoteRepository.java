package com.seltarex.git;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class CloneRemoteRepository {
    private static final String REMOTE_URL = "https://dev_user@bitbucket.org/example-team/test-app.git";
    
	public static void main(String[] args) throws IOException, GitAPIException {

		initCloneLocation("C:/development/test/git-test/TestGitRepository",
				REMOTE_URL, "dev_user", "<password>");
	}
	
	public static void initCloneLocation(String cloneDir, String remoteUrl, String username, String password) throws IOException, GitAPIException {
		// prepare a new folder for the cloned repository
		final File localPath = new File(cloneDir);
		// The directory is created only so the delete below has something to remove. The result is
		// that cloneDir must be absent or an empty directory, because File.delete fails on a
		// non-empty one and the IOException follows.
		if (!localPath.exists()) {
			localPath.mkdir();
		}
		
		if (!localPath.delete()) {
			throw new IOException("Could not delete temporary file " + localPath);
		}

		// Supplies the username and password whenever the HTTPS transport asks for them.
		CredentialsProvider cp = new UsernamePasswordCredentialsProvider(username, password);
		
		// then clone
		System.out.println("Cloning from " + remoteUrl + " to " + localPath);
		// The clone recreates localPath, so the delete above must run first.
		try (Git result = Git.cloneRepository().setURI(remoteUrl).setCredentialsProvider(cp).setDirectory(localPath).call()) {
			// Note: the call() returns an opened repository already which needs
			// to be closed to avoid file handle leaks!
			System.out.println("Having repository: " + result.getRepository().getDirectory());
		}
	}
	
	/**
	 * Same steps and rules as initCloneLocation.
	 */
	public static void initCloneDirectory(String cloneDir, String remoteUrl, String username, String password) throws IOException, GitAPIException {
		// prepare a new folder for the cloned repository
		final File localPath = new File(cloneDir);
		if (!localPath.exists()) {
			localPath.mkdir();
		}
		
		if (!localPath.delete()) {
			throw new IOException("Could not delete temporary file " + localPath);
		}

		CredentialsProvider cp = new UsernamePasswordCredentialsProvider(username, password);
		
		// then clone
		System.out.println("Cloning from " + remoteUrl + " to " + localPath);
		try (Git result = Git.cloneRepository().setURI(remoteUrl).setCredentialsProvider(cp).setDirectory(localPath).call()) {
			// Note: the call() returns an opened repository already which needs
			// to be closed to avoid file handle leaks!
			System.out.println("Having repository: " + result.getRepository().getDirectory());
		}
	}
}

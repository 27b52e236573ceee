/*
 * Stages, commits and pushes the working tree of an existing local repository, and separately
 * creates and pushes tags. Each method opens the repository at cloneDir itself and closes it on
 * exit, so the calls share no state; credentials are built per call and used only for the push.
 */
package com.seltarex.git;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class CommitAndPushRemoteRepository {


	private static final String REMOTE_URL = "https://dev_user@bitbucket.org/example-team/test-app.git";

	public static void main(String[] args) throws Exception {
		commitAndPush("C:/development/test/git-test/TestGitRepository",
				REMOTE_URL, "dev_user", "<password>", "Version 1 of the application");
	}
	
	public static void commitAndPush(String cloneDir, String remoteUrl, String username, String password, String comment)
			throws IOException, NoFilepatternException, GitAPIException {
		final File localPath = new File(cloneDir);
		// Git.open fails if cloneDir holds no repository; the pattern . stages every path under
		// the working tree before the commit.
		try (Git git = Git.open(localPath)) {
			// stage everything
			git.add().addFilepattern(".").call();
			// then commit everything
			git.commit().setMessage(comment).call();
				
			CredentialsProvider cp = new UsernamePasswordCredentialsProvider(username, password);
			// push everything
			git.push().setRemote(remoteUrl).setCredentialsProvider(cp).call();
		}
	}

	public static void tag(String cloneDir, String remoteUrl, String username, String password, String tagStr)
			throws IOException, NoFilepatternException, GitAPIException {
		final File localPath = new File(cloneDir);

		try (Git git = Git.open(localPath)) {
			// A null tagStr skips tag creation, but the push below still sends every local tag.
			if (tagStr != null) {
				git.tag().setName(tagStr).call();
			}

			CredentialsProvider cp = new UsernamePasswordCredentialsProvider(username, password);
			// push the tags
			git.push().setRemote(remoteUrl).setPushTags().setCredentialsProvider(cp).call();
		}
	}
}

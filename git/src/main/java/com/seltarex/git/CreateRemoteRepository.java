/*
 * Creates a private git repository on a hosting service through its REST API and, only if the
 * reply status is 200, initialises an empty local repository whose origin remote is remoteUrl.
 * addTestFile then commits a new file twice in a given repository and pushes to origin, so it
 * needs a remote of that name, as InitRepository writes.
 */
package com.seltarex.git;

import com.seltarex.rest.HttpClientUtil;
import com.seltarex.rest.data.ResponseData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class CreateRemoteRepository {

	private static final String REMOTE_URL = "https://dev_user@bitbucket.org/example-team/test-app.git";

	public static void main(String[] args) throws Exception {
		InitRepository("C:/development/test/git-test/TestGitRepository",
				REMOTE_URL, "example-team", "test-app", "exampleapps",
				"dev_user", "<password>");
	}

	public static void InitRepository(String cloneDir, String remoteUrl, String team, String repo, String repoKey,
			String username, String password) throws Exception {
		HttpClientUtil httpClient = new HttpClientUtil();

		// The API's base address can be pointed elsewhere with -Dbitbucket.api.url=...
		String url = System.getProperty("bitbucket.api.url", "https://api.bitbucket.org/2.0") + "/repositories/" + team + "/" + repo;
		String data = "{\"scm\": \"git\", \"has_wiki\": true, \"is_private\": true, \"project\": {\"key\": \""
				+ repoKey + "\"}}";

		// For user a and password b, the string a:b is encoded as ISO-8859-1 bytes, then Base64,
		// then prefixed with Basic.
		String auth = username + ":" + password;
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("ISO-8859-1")));
		// create Authorization header string
		String authHeader = "Basic " + new String(encodedAuth);

		ResponseData responseData = httpClient.httpPost(url, data, "application/json", "application/json", null,
				authHeader);
		// Only an exact 200 counts; any other code, even 201, reaches the exception below and no
		// local repository is made.
		if (HttpStatus.SC_OK == responseData.getStatus().getStatusCode()) {
			// prepare a new folder for the repository
			final File localPath = new File(cloneDir);
			// The folder is created if missing and then deleted, so init starts from an absent
			// path; a folder with content cannot be deleted and throws IOException.
			if (!localPath.exists()) {
				localPath.mkdir();
			}

			if (!localPath.delete()) {
				throw new IOException("Could not delete temporary file " + localPath);
			}

			CredentialsProvider cp = new UsernamePasswordCredentialsProvider(username, password);
			// create the git repo locally
			try (Git git = Git.init().setDirectory(localPath).call()) {
				System.out.println("Created a new repository at " + git.getRepository().getDirectory());
				StoredConfig config = git.getRepository().getConfig();
				config.setString("remote", "origin", "url", remoteUrl);
				config.save();
			}
		} else {
			throw new Exception("Repo creation exception");
		}
	}

	public static void addTestFile(String cloneDir, Repository repository, String username, String password) throws IOException, NoFilepatternException, GitAPIException {
		final File localPath = new File(cloneDir);

		try (Git git = new Git(repository)) {
			// The parent of the .git directory is the working tree; createNewFile returns false
			// when the file exists, which ends the method with IOException.
			File myfile = new File(repository.getDirectory().getParent(), "testfile");
			if (!myfile.createNewFile()) {
				throw new IOException("Could not create file " + myfile);
			}
			git.add().addFilepattern("testfile").call();
			git.commit().setMessage("Commit all changes including additions").call();
			try (PrintWriter writer = new PrintWriter(myfile)) {
				writer.append("Hello, world!");
			}
			// setAll stages the edit to the already tracked file, so no second add is needed.
			git.commit().setAll(true).setMessage("Commit changes to all files").call();

			CredentialsProvider cp = new UsernamePasswordCredentialsProvider(username, password);
			// Pushes the current branch to the remote named origin rather than to a passed URL.
			git.push().setRemote(Constants.DEFAULT_REMOTE_NAME).setCredentialsProvider(cp).call();
			
			System.out.println("Added file " + myfile + " to repository at " + repository.getDirectory());

		}
	}
}

/*
 * Wraps one local repository whose working tree is cloneDir and whose metadata lives in
 * cloneDir/.git, with one username/password pair used for every network call. The constructor
 * creates and configures or opens the repository and then fetches; the instance methods each run
 * one git command on the shared handle, in whatever order the caller picks. close releases both
 * handles and belongs after every other call.
 */
package com.seltarex.git;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.AbortedByHookException;
import org.eclipse.jgit.api.errors.CanceledException;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.DetachedHeadException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidConfigurationException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.NoMessageException;
import org.eclipse.jgit.api.errors.RefNotAdvertisedException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.api.errors.UnmergedPathsException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitRepo {

	private static final Logger logger = LoggerFactory.getLogger(GitRepo.class);

	/**
	 * Opened by the constructor and closed by close; cloneRepo does not replace it.
	 */
	private Repository gitRepo;

	/**
	 * Used by every operation; cloneRepo swaps it for a handle on the new clone.
	 */
	private Git git;

	private CredentialsProvider credentials = null;

	private String remoteUrl;

	/**
	 * cloneRepo clones into this folder itself, not into its .git subfolder.
	 */
	private String cloneDir = null;

	/**
	 * A null gitExists creates a new repository at cloneDir/.git; any other value, even "false",
	 * opens the existing one. Errors once it is open, such as a failed fetch, are only logged, and
	 * a later pull meets them again; a repository that cannot be created or opened throws an
	 * IllegalStateException.
	 */
	public GitRepo(String cloneDir, String remoteUrl, String username, String password, String gitExists) {
		this.cloneDir = cloneDir;
		this.remoteUrl = remoteUrl;
		final File localPath = new File(cloneDir, ".git");
		this.credentials = new UsernamePasswordCredentialsProvider(username, password);
		try {
			if (gitExists == null) {
				// create the repo
				this.gitRepo = FileRepositoryBuilder.create(localPath);
				this.gitRepo.create();
				this.git = new Git(gitRepo);
				// Runs before the fetch below, because a new repository has no origin remote until
				// this writes one.
				buildGitConfig();
			} else {
				
			     this.gitRepo = new FileRepositoryBuilder().setGitDir(localPath).build();
			     this.git = new Git(gitRepo);
			}

			// fetch from the remote
			this.git.fetch().setCredentialsProvider(credentials).call();

		} catch (IOException | URISyntaxException | GitAPIException e) {

			logger.error(e.getMessage());
			// git is set right after the repository is built or opened, so a null here means that
			// step failed; e.g. an unparsable remoteUrl makes buildGitConfig throw after git is
			// set, so it is only logged and the fetch is skipped.
			if (this.git == null) throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private void buildGitConfig() throws URISyntaxException, IOException {
		Repository repository = git.getRepository();
		Config config = repository.getConfig();

		config.setBoolean("core", null, "ignorecase", true);
		config.setBoolean("core", null, "bare", false);
		// Makes local master track origin's master, so pull knows which remote branch to merge.
		config.setString("branch", "master", "remote", Constants.DEFAULT_REMOTE_NAME);
		config.setString("branch", "master", "merge", Constants.R_HEADS + Constants.MASTER);
		RemoteConfig remoteConfig = new RemoteConfig(config, Constants.DEFAULT_REMOTE_NAME);
		remoteConfig.addURI(new URIish(this.remoteUrl));
		// Forced mapping of every remote branch to a tracking ref, e.g. refs/heads/dev becomes
		// refs/remotes/origin/dev.
		remoteConfig.addFetchRefSpec(
				new RefSpec("+" + Constants.R_HEADS + "*:" + Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/*"));

		// update copies the remote section into the in-memory config; save then writes it to disk.
		remoteConfig.update(config);
		repository.getConfig().save();
	}

	public void pullChanges() throws WrongRepositoryStateException, InvalidConfigurationException,
			DetachedHeadException, InvalidRemoteException, CanceledException, RefNotFoundException,
			RefNotAdvertisedException, NoHeadException, TransportException, GitAPIException {
		this.git.pull().setCredentialsProvider(credentials).call();
	}

	public void addFiles() throws NoFilepatternException, GitAPIException {
		this.git.add().addFilepattern(".").call();
	}

	public void commitFiles(String commitMessage) throws NoHeadException, NoMessageException, UnmergedPathsException,
			ConcurrentRefUpdateException, WrongRepositoryStateException, AbortedByHookException, GitAPIException {
		this.git.commit().setMessage(commitMessage).call();
	}

	public void pushChanges() throws InvalidRemoteException, TransportException, GitAPIException {
		this.git.push().setCredentialsProvider(credentials).call();
	}

	/**
	 * Tags HEAD with tagName and pushes that tag to origin.
	 */
	public void tagRelease(String tagName) throws GitAPIException {
		this.git.tag().setName(tagName).call();
		// Pushes only this ref to the default remote, e.g. v1.0 becomes refs/tags/v1.0; other
		// local tags are not pushed.
		this.git.push().setCredentialsProvider(credentials).add(Constants.R_TAGS + tagName).call();
	}

	public void cloneRepo() throws GitAPIException {
		final File localPath = new File(cloneDir);
		try {
			this.git = Git.cloneRepository().setURI(remoteUrl).setCredentialsProvider(credentials)
					.setDirectory(localPath).call();
		} catch (GitAPIException e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	public void close() {
		// Closes the command handle before the repository it wraps.
		this.git.close();
		this.gitRepo.close();
	}

}

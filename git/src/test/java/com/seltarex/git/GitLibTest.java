/*
 * Exercises the git helpers against bare repositories made in a JUnit temp folder and reached by
 * file: URLs, then reads each remote directly with JGit to see what arrived. GitRepo is driven
 * through pull, add, commit, push and tag, then reopened and cloned, while CloneRemoteRepository
 * and CommitAndPushRemoteRepository are checked as static calls.
 * CreateRemoteRepository.InitRepository is run against a local HttpServer that stands in for the
 * repository API. Each test builds its own remote, since the @TempDir field is a fresh folder for
 * every test.
 */
package com.seltarex.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitLibTest {

	@TempDir
	Path dir;

	/** A bare repository with one commit on master, as a file: URL. */
	private String remoteWithOneCommit() throws Exception {
		File remote = dir.resolve("remote.git").toFile();
		Git.init().setBare(true).setDirectory(remote).call().close();
		// A bare repository has no work tree, so the first commit is made in a seed clone and
		// pushed.
		try (Git seed = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(dir.resolve("seed").toFile()).call()) {
			Files.writeString(dir.resolve("seed/README.md"), "remote");
			seed.add().addFilepattern(".").call();
			seed.commit().setMessage("init").call();
			seed.push().call();
		}
		return remote.toURI().toString();
	}

	/**
	 * Opening the bare repository and taking one log entry gives the commit its HEAD points at.
	 */
	private RevCommit remoteHead(String url) throws Exception {
		try (Git remote = Git.open(new File(new java.net.URI(url)))) {
			return remote.log().setMaxCount(1).call().iterator().next();
		}
	}

	/**
	 * A tag counts as pushed when refs/tags/<tag> resolves on the remote.
	 */
	private boolean remoteHasTag(String url, String tag) throws Exception {
		try (Git remote = Git.open(new File(new java.net.URI(url)))) {
			return remote.getRepository().exactRef("refs/tags/" + tag) != null;
		}
	}

	@Test
	void gitRepoCreatesPullsCommitsPushesTagsAndReopens() throws Exception {
		String url = remoteWithOneCommit();
		String work = dir.resolve("work").toString();
		// With null as the last argument, pullChanges fills the empty work folder with the
		// remote's README.md.
		GitRepo gitRepo = new GitRepo(work, url, "user", "pass", null);
		gitRepo.pullChanges();
		assertTrue(new File(work, "README.md").exists());
		Files.writeString(Path.of(work, "a.txt"), "a");
		gitRepo.addFiles();
		gitRepo.commitFiles("first backup");
		gitRepo.pushChanges();
		// Tagged after the push; the check below reads the tag from the remote.
		gitRepo.tagRelease("2026-01-01T10.00.00Z");
		gitRepo.close();
		assertEquals("first backup", remoteHead(url).getFullMessage());
		assertTrue(remoteHasTag(url, "2026-01-01T10.00.00Z"));

		// The same work folder opened again with EXISTS carries on from the repository already
		// there.
		GitRepo reopened = new GitRepo(work, url, "user", "pass", "EXISTS");
		reopened.pullChanges();
		Files.writeString(Path.of(work, "b.txt"), "b");
		reopened.addFiles();
		reopened.commitFiles("second backup");
		reopened.pushChanges();
		reopened.close();
		assertEquals("second backup", remoteHead(url).getFullMessage());

		// opened over a folder that has no repository yet, it clones the remote there
		String fresh = dir.resolve("fresh").toString();
		GitRepo cloned = new GitRepo(fresh, url, "user", "pass", "EXISTS");
		cloned.cloneRepo();
		cloned.close();
		assertTrue(new File(fresh, "b.txt").exists());

		// a remote that is not there fails the clone; a folder that cannot be made fails at once
		String missing = dir.resolve("missing.git").toUri().toString();
		GitRepo notCloned = new GitRepo(dir.resolve("other").toString(), missing, "user", "pass", "EXISTS");
		assertThrows(GitAPIException.class, notCloned::cloneRepo);
		String underAFile = Path.of(work, "a.txt", "sub").toString();
		// A path beneath a regular file cannot be created, so the constructor throws
		// IllegalStateException at once.
		assertThrows(IllegalStateException.class, () -> new GitRepo(underAFile, url, "user", "pass", null));
	}

	@Test
	void cloneNeedsAnAbsentOrEmptyFolder() throws Exception {
		String url = remoteWithOneCommit();
		File absent = dir.resolve("absent").toFile();
		// initCloneLocation is given a folder that does not exist yet; initCloneDirectory below
		// gets one that exists and is empty.
		CloneRemoteRepository.initCloneLocation(absent.getPath(), url, "user", "pass");
		assertTrue(new File(absent, "README.md").exists());
		File empty = Files.createDirectory(dir.resolve("empty")).toFile();
		CloneRemoteRepository.initCloneDirectory(empty.getPath(), url, "user", "pass");
		assertTrue(new File(empty, "README.md").exists());

		// absent now holds the clone, so it is neither absent nor empty and both calls throw
		// IOException.
		assertThrows(IOException.class, () -> CloneRemoteRepository.initCloneLocation(absent.getPath(), url, "user", "pass"));
		assertThrows(IOException.class, () -> CloneRemoteRepository.initCloneDirectory(absent.getPath(), url, "user", "pass"));
	}

	@Test
	void commitAndPushThenTag() throws Exception {
		String url = remoteWithOneCommit();
		String work = dir.resolve("work").toString();
		CloneRemoteRepository.initCloneLocation(work, url, "user", "pass");
		Files.writeString(Path.of(work, "version.txt"), "1");
		CommitAndPushRemoteRepository.commitAndPush(work, url, "user", "pass", "Version 1");
		CommitAndPushRemoteRepository.tag(work, url, "user", "pass", "v1");
		assertEquals("Version 1", remoteHead(url).getFullMessage());
		assertTrue(remoteHasTag(url, "v1"));
	}

	@Test
	void initRepositorySetsUpTheLocalRepositoryOnlyAfterA200() throws Exception {
		// Port 0 takes a free port; the handler answers 200 only for the team/app path with the
		// one fixed Basic Authorization header, and 400 for anything else.
		HttpServer api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		api.createContext("/2.0/repositories/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			boolean known = exchange.getRequestURI().getPath().endsWith("/team/app")
					&& "Basic dXNlcjpwYXNz".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(known ? 200 : 400, -1);
			exchange.close();
		});
		api.start();
		// InitRepository reads the API base from this system property; it is cleared in finally so
		// other tests are unaffected.
		System.setProperty("bitbucket.api.url", "http://localhost:" + api.getAddress().getPort() + "/2.0");
		try {
			String local = dir.resolve("local").toString();
			CreateRemoteRepository.InitRepository(local, "file:///remote/app.git", "team", "app", "KEY", "user", "pass");
			try (Repository repository = Git.open(new File(local)).getRepository()) {
				assertEquals("file:///remote/app.git", repository.getConfig().getString("remote", "origin", "url"));
			}
			String other = dir.resolve("other").toString();
			Exception refused = assertThrows(Exception.class, () -> CreateRemoteRepository.InitRepository(other,
					"file:///remote/x.git", "team", "taken", "KEY", "user", "pass"));
			assertEquals("Repo creation exception", refused.getMessage());
			// A refused request leaves no local folder behind.
			assertTrue(!new File(other).exists());
		} finally {
			System.clearProperty("bitbucket.api.url");
			api.stop(0);
		}
	}
}

package com.ralvano.manager.NfsManager;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Bare git remotes for the tests, what their master holds, and waiting for a batch. */
class TestSupport {

	/** The password of the service's user in the tests */
	static final String PASSWORD = "test-pass";

	/** A bare repository with one commit on master, as a file: URL. */
	static String remoteWithOneCommit(Path dir) throws Exception {
		File remote = dir.resolve("remote.git").toFile();
		Git.init().setBare(true).setDirectory(remote).call().close();
		try (Git seed = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(dir.resolve("seed").toFile()).call()) {
			Files.writeString(dir.resolve("seed/README.md"), "backups");
			seed.add().addFilepattern(".").call();
			seed.commit().setMessage("init").call();
			seed.push().call();
		}
		return remote.toURI().toString();
	}

	/** Path to content of every file on the remote's master. */
	static Map<String, String> remoteFiles(String url) throws Exception {
		Map<String, String> files = new java.util.TreeMap<>();
		try (Repository repository = Git.open(new File(new java.net.URI(url))).getRepository();
				RevWalk walk = new RevWalk(repository);
				TreeWalk tree = new TreeWalk(repository)) {
			tree.addTree(walk.parseCommit(repository.resolve("master")).getTree());
			tree.setRecursive(true);
			while (tree.next()) {
				ObjectId id = tree.getObjectId(0);
				files.put(tree.getPathString(), new String(repository.open(id).getBytes(), StandardCharsets.UTF_8));
			}
		}
		return files;
	}

	static List<String> remoteTags(String url) throws Exception {
		List<String> tags = new ArrayList<>();
		try (Git remote = Git.open(new File(new java.net.URI(url)))) {
			remote.tagList().call().forEach(ref -> tags.add(ref.getName()));
		}
		return tags;
	}

	/** Reads the batch's status until the thread has ended in SUCCESS or ERROR. */
	static Map<?, ?> waitForBatch(TestRestTemplate rest, String statusUrl) throws InterruptedException {
		for (int i = 0; i < 120; i++) {
			Map<?, ?> event = rest.getForObject(statusUrl, Map.class);
			if (List.of("SUCCESS", "ERROR").contains(event.get("status"))) {
				// read again once the thread's last steps have run
				Thread.sleep(500);
				return rest.getForObject(statusUrl, Map.class);
			}
			Thread.sleep(250);
		}
		fail("batch did not finish: " + rest.getForObject(statusUrl, Map.class));
		return null;
	}
}

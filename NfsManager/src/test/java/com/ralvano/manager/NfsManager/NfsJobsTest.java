/*
 * Drives the running service over HTTP against a small folder tree built in a temp directory
 * before the Spring context starts, then checks listing, tar.gz download, upload and the git
 * backup batch. The DynamicPropertySource method points nfs.path at the exports folder and
 * nfs.tmpPath at a sibling tmp folder. Every test signs in with basic auth using
 * TestSupport.PASSWORD, which the SpringBootTest properties also set as the user's password. The
 * tests share that tree and run in @Order: the listing test expects only a.txt, docs and empty, so
 * it must run before the backup test adds .git and docs/later.txt, and the download and upload
 * tests remove what they add.
 */
package com.ralvano.manager.NfsManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.security.user.password=" + TestSupport.PASSWORD)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NfsJobsTest {

	/**
	 * Shared by every test method: dir holds exports plus outside, tmp and later the git remote,
	 * while nfs is the exported folder the service serves.
	 */
	static Path dir;
	static Path nfs;

	@DynamicPropertySource
	static void folders(DynamicPropertyRegistry registry) throws Exception {
		// Runs before the application context is built, so the folders already exist when the
		// service reads nfs.path.
		dir = Files.createTempDirectory("nfs-jobs");
		nfs = Files.createDirectories(dir.resolve("exports"));
		Files.createDirectories(nfs.resolve("docs/deep"));
		Files.createDirectories(nfs.resolve("empty"));
		Files.writeString(nfs.resolve("a.txt"), "hello");
		Files.writeString(nfs.resolve("docs/report.md"), "report");
		Files.writeString(nfs.resolve("docs/deep/n.txt"), "nested");
		// outside/secret.txt lies beside exports, so a subDir of ../outside could reach it only by
		// leaving the exported folder.
		Files.createDirectories(dir.resolve("outside"));
		Files.writeString(dir.resolve("outside/secret.txt"), "secret");
		Path tmp = Files.createDirectories(dir.resolve("tmp"));
		registry.add("nfs.path", nfs::toString);
		registry.add("nfs.tmpPath", tmp::toString);
	}

	@Autowired
	TestRestTemplate anonymous;
	/**
	 * Fresh authenticated copy made before each test; anonymous stays without credentials for the
	 * 401 check.
	 */
	TestRestTemplate rest;

	@BeforeEach
	void signIn() {
		rest = anonymous.withBasicAuth("user", TestSupport.PASSWORD);
	}

	/**
	 * Sorted names of a folder's subdirectories entries, which in these replies include files such
	 * as a.txt, so assertions do not depend on listing order.
	 */
	private static List<String> names(Map<?, ?> folder) {
		return ((List<?>) folder.get("subdirectories")).stream().map(f -> (String) ((Map<?, ?>) f).get("name")).sorted()
				.collect(Collectors.toList());
	}

	/**
	 * get() throws NoSuchElementException when no entry has that name.
	 */
	private static Map<?, ?> child(Map<?, ?> folder, String name) {
		return (Map<?, ?>) ((List<?>) folder.get("subdirectories")).stream()
				.filter(f -> name.equals(((Map<?, ?>) f).get("name"))).findFirst().get();
	}

	/**
	 * Maps each entry name in a gzip tar to its UTF-8 content, with directories mapped to an empty
	 * string and keys kept sorted. readAllBytes stops at the end of the current entry, so each
	 * file's bytes are read on their own.
	 */
	private static Map<String, String> untar(byte[] archive) throws Exception {
		Map<String, String> files = new TreeMap<>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new ByteArrayInputStream(archive)))) {
			for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null;) {
				files.put(entry.getName(), entry.isDirectory() ? "" : new String(tar.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return files;
	}

	@Test
	@Order(1)
	void listsTheTreeBoundedByDepthAndSubDir() {
		// Without credentials the listing answers 401.
		assertEquals(HttpStatus.UNAUTHORIZED, anonymous.getForEntity("/nfs-manager/directory", String.class).getStatusCode());
		Map<?, ?> top = rest.getForObject("/nfs-manager/directory", Map.class);
		assertEquals(List.of("a.txt", "docs", "empty"), names(top));
		assertEquals(List.of("n.txt"), names(child(child(top, "docs"), "deep")));
		// Counts directories only among the top entries: docs and empty, not the file a.txt.
		assertEquals(2, top.get("topLevelDirectories"));
		// Bytes of all files in the tree: hello 5 + report 6 + nested 6 = 17.
		assertEquals(17, top.get("directorySizeUsed"));

		Map<?, ?> shallow = rest.getForObject("/nfs-manager/directory?maxDirLevel=0", Map.class);
		// With maxDirLevel=0 the docs entry is listed but its children are not.
		assertEquals(List.of(), names(child(shallow, "docs")));

		Map<?, ?> docs = rest.getForObject("/nfs-manager/directory?subDir=docs", Map.class);
		assertEquals(List.of("deep", "report.md"), names(docs));
		// Under docs only deep is a directory; report.md is a file.
		assertEquals(1, docs.get("topLevelDirectories"));

		ResponseEntity<String> outside = rest.getForEntity("/nfs-manager/directory?subDir=../outside", String.class);
		assertTrue(outside.getStatusCode().isError());
		// Whatever error comes back, its body must not carry the outside file's content.
		assertFalse(outside.getBody().contains("secret"));
	}

	@Test
	@Order(2)
	void downloadsTheFolderOrASubFolderAsTarGz() throws Exception {
		Map<String, String> all = untar(rest.getForObject("/nfs-manager/backup/directory", byte[].class));
		assertEquals("hello", all.get("a.txt"));
		assertEquals("nested", all.get("docs/deep/n.txt"));
		// Empty directories are kept as entries whose names end with a slash.
		assertTrue(all.containsKey("empty/"));

		Map<String, String> docs = untar(rest.getForObject("/nfs-manager/backup/directory?subDir=docs", byte[].class));
		// Entry names are relative to the chosen subDir, with no docs/ prefix.
		assertEquals(Map.of("deep/", "", "deep/n.txt", "nested", "report.md", "report"), docs);

		// downloads that overlap each get a whole archive
		byte[] big = new byte[8_000_000];
		// Seeded random bytes barely compress, so the archive is large enough for the three
		// requests to run at the same time; the 100 ms gap staggers their starts.
		new Random(7).nextBytes(big);
		Files.write(nfs.resolve("big.bin"), big);
		ExecutorService pool = Executors.newFixedThreadPool(3);
		List<Future<byte[]>> downloads = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			downloads.add(pool.submit(() -> rest.getForObject("/nfs-manager/backup/directory", byte[].class)));
			Thread.sleep(100);
		}
		for (Future<byte[]> download : downloads) {
			// Each archive must unpack as a whole gzip tar and still hold a.txt.
			assertEquals("hello", untar(download.get()).get("a.txt"));
		}
		pool.shutdown();
		// Removed so the backup test later does not push it.
		Files.delete(nfs.resolve("big.bin"));
	}

	@Test
	@Order(3)
	void uploadedDownloadRecreatesTheFilesInASubFolder() throws Exception {
		byte[] archive = rest.getForObject("/nfs-manager/backup/directory?subDir=docs", byte[].class);
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// Overriding getFilename gives the multipart part a file name; the archive is the docs
		// download, so its entries are relative to docs.
		form.add("file", new ByteArrayResource(archive) {
			@Override
			public String getFilename() {
				return "exports.tar.gz";
			}
		});
		// Unpacked under copy, so the entries land at copy/deep/n.txt and copy/report.md.
		form.add("subDir", "copy");
		assertEquals(HttpStatus.OK, rest.postForEntity("/nfs-manager/upload/directory", form, String.class).getStatusCode());
		assertEquals("nested", Files.readString(nfs.resolve("copy/deep/n.txt")));
		assertEquals("report", Files.readString(nfs.resolve("copy/report.md")));
		// Reverse order puts children before their parents, so each folder is already empty when
		// its turn to be deleted comes.
		Files.walk(nfs.resolve("copy")).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@Test
	@Order(4)
	void backsUpToGitAndReportsTheBatch() throws Exception {
		// Before any batch has run, any id reports ERROR with a fixed message.
		Map<?, ?> before = rest.getForObject("/backup-manager/backup/batch/any", Map.class);
		assertEquals("ERROR", before.get("status"));
		assertEquals("Batch does not exist!", before.get("statusMessage"));

		// The bare remote and its seed clone live in dir, outside the exported folder.
		String url = TestSupport.remoteWithOneCommit(dir);
		Map<String, String> request = Map.of("giturl", url, "user", "u", "pass", "p", "orgId", "org-1", "adminEmail", "a@example.com");
		ResponseEntity<Map> started = rest.postForEntity("/backup-manager/backup/directory", request, Map.class);
		// The batch runs in the background: the POST answers 201 with PROCESSING and an id to
		// poll.
		assertEquals(HttpStatus.CREATED, started.getStatusCode());
		assertEquals("PROCESSING", started.getBody().get("status"));
		String batchId = (String) started.getBody().get("batchId");
		Map<?, ?> done = TestSupport.waitForBatch(rest, "/backup-manager/backup/batch/" + batchId);
		assertEquals(batchId, done.get("batchId"));
		assertEquals("SUCCESS", done.get("status"));

		Map<String, String> remote = TestSupport.remoteFiles(url);
		assertEquals("hello", remote.get("a.txt"));
		assertEquals("nested", remote.get("docs/deep/n.txt"));
		// backups.briq on the remote gets one line per backup naming the orgId and adminEmail from
		// the request.
		assertTrue(remote.get("backups.briq").matches("Backed up on .* for OrgId: org-1 admin: a@example.com\n"), remote.get("backups.briq"));
		// then the chmod step opens the folder to its group, but not to all
		assertTrue(Files.getPosixFilePermissions(nfs.resolve("docs/report.md")).contains(PosixFilePermission.GROUP_WRITE));
		// .git/config exists under nfs, so the exported folder itself is the git working copy.
		assertFalse(Files.getPosixFilePermissions(nfs.resolve(".git/config")).contains(PosixFilePermission.OTHERS_WRITE));

		Map<?, ?> unknown = rest.getForObject("/backup-manager/backup/batch/unknown", Map.class);
		assertEquals("Batch does not exist!", unknown.get("statusMessage"));

		Files.writeString(nfs.resolve("docs/later.txt"), "later");
		String second = (String) rest.postForObject("/backup-manager/backup/directory", request, Map.class).get("batchId");
		assertEquals("SUCCESS", TestSupport.waitForBatch(rest, "/backup-manager/backup/batch/" + second).get("status"));
		remote = TestSupport.remoteFiles(url);
		assertEquals("later", remote.get("docs/later.txt"));
		// The second run appends a line, so the file now has two.
		assertEquals(2, remote.get("backups.briq").split("\n").length);

		// a remote that has gone away ends the batch in ERROR
		Files.move(dir.resolve("remote.git"), dir.resolve("moved.git"));
		String third = (String) rest.postForObject("/backup-manager/backup/directory", request, Map.class).get("batchId");
		// waitForBatch fails the test if the batch never reaches SUCCESS or ERROR.
		assertEquals("ERROR", TestSupport.waitForBatch(rest, "/backup-manager/backup/batch/" + third).get("status"));
	}
}

/*
 * Packs a folder into a gzip-compressed tar, and unpacks one into a folder. compressDirectory
 * walks the tree depth first and names entries relative to the folder; extractTarArchive rebuilds
 * that tree under a target folder and refuses any entry that would land outside it.
 */
package com.ralvano.manager.NfsManager.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Writes and reads gzip-compressed tar archives of a folder's contents, with paths relative to it.
 */
public class ZipUtils {

	public static void compressDirectory(File folder, File target) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
			// POSIX modes store names over 100 characters and sizes over 8 GiB in PAX headers
			// instead of failing.
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			addEntries(tar, folder, "");
		}
	}

	/**
	 * listFiles returns null for a non-folder or unreadable folder, and then nothing is added; a
	 * folder entry ends in / and comes before its contents, for example docs/ then docs/a.txt.
	 */
	private static void addEntries(TarArchiveOutputStream tar, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			tar.putArchiveEntry(new TarArchiveEntry(file, file.isDirectory() ? name + "/" : name));
			if (file.isFile()) {
				// File data must be written between putArchiveEntry and closeArchiveEntry; folders
				// carry no data.
				Files.copy(file.toPath(), tar);
			}
			tar.closeArchiveEntry();
			if (file.isDirectory()) {
				addEntries(tar, file, name + "/");
			}
		}
	}

	public static void extractTarArchive(File folder, File archive) throws IOException {
		Path base = folder.toPath().toAbsolutePath().normalize();
		try (InputStream in = new BufferedInputStream(new FileInputStream(archive));
				TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
			TarArchiveEntry entry;
			while ((entry = tar.getNextTarEntry()) != null) {
				Path target = base.resolve(entry.getName()).normalize();
				// Normalizing first turns an entry such as ../x into a path outside base, which
				// stops extraction with an IOException; entries extracted before it stay on disk.
				if (!target.startsWith(base)) {
					throw new IOException("Archive entry is outside of the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Parent folders are created because the archive need not contain folder
					// entries; REPLACE_EXISTING overwrites files that are already there.
					Files.createDirectories(target.getParent());
					Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}

/*
 * Works on directories under the path from NfsProperties: builds a FileInfo tree, packs a
 * directory into exports.tar.gz, or writes an uploaded stream to exports.tar and extracts it. Each
 * method that takes subDir first sends it through resolveSubDir. The two archive methods share the
 * temp directory and empty it before each use. They are synchronized, so one call cannot clear or
 * overwrite the other's temp file.
 */
package com.ralvano.manager.NfsManager.service;

import com.ralvano.manager.NfsManager.config.NfsProperties;
import com.ralvano.manager.NfsManager.data.FileInfo;
import com.ralvano.manager.NfsManager.data.NfsDirectory;
import com.ralvano.manager.NfsManager.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ManagerServiceImpl implements ManagerService {
	
	@Autowired
    private NfsProperties nfsProperties;

	@Override
	public NfsDirectory readFromDirectory(String account, Integer maxDirLevel, String subDir) {
		
		NfsDirectory nfsDirectory = new NfsDirectory();
		nfsDirectory.setName("Top");	
		nfsDirectory.setIsDirectory(true);
		int curDirLevel = 0;
		String dirPath = nfsProperties.getPath();
		if (subDir != null) {
			dirPath = resolveSubDir(dirPath, subDir);
		}
		buildFileListing(dirPath, nfsDirectory, maxDirLevel, curDirLevel);
		nfsDirectory.setTopLevelDirectories(new BigInteger(String.valueOf(nfsDirectory.getNumberOfDirectories())));
		// Measures the configured root path rather than dirPath, so the size is the same whatever
		// subDir was given.
		this.getDirectorySize(nfsDirectory, nfsProperties.getPath());
		System.out.println("Dir size = " + FileUtils.byteCountToDisplaySize(nfsDirectory.getDirectorySizeUsed()));
		return nfsDirectory;
	}
	
	private String resolveSubDir(String basePath, String subDir) {
		// Canonical paths resolve '..' and symbolic links, so base /data with subDir ../etc
		// becomes /etc and is refused. Path.startsWith compares whole name elements, so /data2
		// does not count as inside /data.
		String dirPath = basePath + "/" + subDir;
		try {
			File base = new File(basePath + "/").getCanonicalFile();
			File target = new File(dirPath).getCanonicalFile();
			if (!target.toPath().startsWith(base.toPath())) {
				throw new IllegalArgumentException("Sub directory is outside of the base path: " + subDir);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return dirPath;
	}
	
	private void getDirectorySize(NfsDirectory nfsDirectory, String directoryPath) {
		
		File folder = new File(directoryPath);		
		// Recurses through the whole folder regardless of maxDirLevel.
		BigInteger sizeBig = FileUtils.sizeOfDirectoryAsBigInteger(folder);		
		System.out.println("Dir size = " + sizeBig);		
		nfsDirectory.setDirectorySizeUsed(sizeBig);									
	}
	
	
	
	 private void buildFileListing(String path, FileInfo fInfo, Integer maxDirLevel, int curDirLevel) {
			
			File aDirectory = new File(path);
			// listFiles returns null when the path is not a readable directory; the node then gets
			// no children.
			File[] filesInDir = aDirectory.listFiles();		
			
			if (filesInDir != null) {
				
				for (File aFile : filesInDir) {
					
					FileInfo fileInfo = new FileInfo();
					fileInfo.setIsDirectory(aFile.isDirectory());
					fileInfo.setName(aFile.getName());
					
					if (aFile.isDirectory()) {
						// A null limit recurses without raising the level, so the whole subtree is
						// listed.
						if (maxDirLevel == null) {
							buildFileListing(path + "/" + aFile.getName(), fileInfo,maxDirLevel,curDirLevel);
						} else if (curDirLevel < maxDirLevel) {
							buildFileListing(path + "/" + aFile.getName(), fileInfo,maxDirLevel,curDirLevel + 1);
						}
					}
					fInfo.addSubdirectory(fileInfo);			
				}
				filesInDir = null;
				System.gc();
			}
			 
		}

	@Override
	public synchronized byte[] backupDirectory(String account, String subDir) throws Exception {
		
		String dirPath = nfsProperties.getPath();
		String fileName = "exports.tar.gz";
		if (subDir != null) {
			dirPath = resolveSubDir(dirPath, subDir);
		} 
		
		// Emptying the temp directory first removes any archive left by an earlier call.
		FileUtils.cleanDirectory(new File(nfsProperties.getTmpPath()));
		String downloadPath = nfsProperties.getTmpPath() + "/" + fileName;
		ZipUtils.compressDirectory(new File(dirPath), new File(downloadPath));
		
		byte[] download = readBytesFromFile(downloadPath);
		return download;
	}
	
	private byte[] readBytesFromFile(String filePath) throws IOException {

        FileInputStream fileInputStream = null;
        byte[] bytesArray = null;

        try {

            File file = new File(filePath);
            // The buffer is sized from the file length cast to int, so it holds at most
            // Integer.MAX_VALUE bytes.
            bytesArray = new byte[(int) file.length()];

            //read file into bytes[]
            fileInputStream = new FileInputStream(file);
            // readFully throws if the stream ends before the array is full, instead of returning a
            // partial read.
            IOUtils.readFully(fileInputStream, bytesArray);

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytesArray;

    }
	

	@Override
	public synchronized void uploadDirectory(String account, String subDir, InputStream reader) throws Exception {
		String dirPath = nfsProperties.getPath();
		String fileName = "exports.tar";
		if (subDir != null) {
			dirPath = resolveSubDir(dirPath, subDir);
		} 
		
		FileUtils.cleanDirectory(new File(nfsProperties.getTmpPath()));
		String downloadPath = nfsProperties.getTmpPath() + "/" + fileName;
		this.saveToFile(reader, downloadPath);
		// mkdir creates only the last path element, so a subDir whose parent is missing is not
		// created here.
		this.createFolderIfNotExists(dirPath);
		ZipUtils.extractTarArchive(new File(dirPath), new File(downloadPath));
		
	}
	
	private void saveToFile(InputStream inStream, String target) throws IOException {
		OutputStream out = null;
		int read = 0;
		byte[] bytes = new byte[1024];

		try {
			out = new FileOutputStream(new File(target));

			// Copies in 1 KB chunks until read returns -1 at end of stream; the input stream is
			// left open.
			while ((read = inStream.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
			bytes = null;
			System.gc();
		}
	}

	private void createFolderIfNotExists(String dirName) throws SecurityException {
		File theDir = new File(dirName);
		if (!theDir.exists()) {
			theDir.mkdir();
		}
	}	

}

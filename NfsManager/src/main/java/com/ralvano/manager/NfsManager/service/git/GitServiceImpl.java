/*
 * Syncs an event's git clone folder with its remote and reports through the event itself. A push
 * opens GitRepo on cloneDir with the event's URL and credentials, pulls, appends a history line to
 * backups.briq, adds files, commits with that same line and pushes; the database variant also tags
 * after a BACKUP. The pull-only path stops after the pull. Progress goes into statusMessage before
 * each step, and failures are caught and stored as status ERROR with the exception text instead of
 * reaching the caller.
 */
package com.ralvano.manager.NfsManager.service.git;

import com.seltarex.git.GitRepo;
import com.ralvano.manager.NfsManager.service.git.data.ActionEnum;
import com.ralvano.manager.NfsManager.service.git.data.DbStorageEvent;
import com.ralvano.manager.NfsManager.service.git.data.StorageEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.RefNotAdvertisedException;
import org.springframework.stereotype.Service;

@Service
public class GitServiceImpl implements GitService{

    private static final Logger logger = Logger.getLogger(GitServiceImpl.class);


    /**
     * Returns the object it was given: the helper changes the event in place, so its return value
     * is not needed.
     */
    @Override
    public StorageEvent addAndPushFiles(final StorageEvent storageEvent, final String gitExists) throws IOException, Exception {
    	getGitRepoAndPushChanges(storageEvent, gitExists);

        return storageEvent;    	
    }
    
    /**
     * Push sequence for plain events; it ends with status SUCCESS-SYNC or ERROR and, unlike the
     * database variant, strips user and pass.
     */
    private StorageEvent getGitRepoAndPushChanges(final StorageEvent storageEvent, final String gitExists) throws Exception {
        String gitUrl = storageEvent.getGiturl();
        String username = storageEvent.getUser();
        String password = storageEvent.getPass();
        String cloneDir = storageEvent.getCloneDir();
    	GitRepo gitRepo = null;
    	List<String> tmpFiles = null;
        try {
        	// 0. Setup git
		    gitRepo = new GitRepo(cloneDir, gitUrl, username, password, gitExists);
			// 1. Pull changes
			try {
                // Each setStatusMessage before a step lets a status request see the step in
                // progress; after an error the catch below replaces it with the exception text.
                storageEvent.setStatusMessage("Pulling git changes...");
                gitRepo.pullChanges();
			} catch (CheckoutConflictException e) {
				System.out.println("Conflict issues -> " + e);
                storageEvent.setStatusMessage("File conflicts...");
				// Conflict paths come relative to the repository root, so each is joined onto
				// cloneDir before deletion; paths that no longer exist are skipped.
				tmpFiles = e.getConflictingPaths();

				for (String gitFile : tmpFiles) {
					File tmpFile = new File(cloneDir + "/" + gitFile);
					if (tmpFile.exists()) {
						System.out.println("Deleting conflicting file -> " + tmpFile.getAbsolutePath());
						tmpFile.delete();
					}
				}

                System.out.println("Pull git changes again because of the error... ");
                storageEvent.setStatusMessage("Pull git changes again because of the error...");
                // Retried once: a second CheckoutConflictException thrown here is outside the
                // inner try, so it reaches the outer catch and ends as ERROR.
                gitRepo.pullChanges();
			} catch (RefNotAdvertisedException e) {
				// a new remote has no master yet, so there is nothing to pull
				System.out.println("Nothing to pull -> " + e);
			}

			// 4. Create comment
			String pushHistory = buildComment(storageEvent);
			// 5. Create readme update
            addReadMeUpdate(cloneDir, pushHistory);
			// 6. Add all files
            System.out.println("Adding files to git local... ");
            storageEvent.setStatusMessage("Adding files to git local...");
            // Runs after the briq line is written, so that line is added and committed with the
            // other changes.
            gitRepo.addFiles();
			// 7. Commit files
            System.out.println("Commiting files... ");
            storageEvent.setStatusMessage("Commiting files... ");
            // The commit message is the same text just appended to backups.briq, so every commit
            // made here has a matching line in that file.
            gitRepo.commitFiles(pushHistory);
			// 8. Push changes
            System.out.println("Pushing files... ");
            storageEvent.setStatusMessage("Pushing files... ");
            gitRepo.pushChanges();


            System.out.println("Finished sync success... ");
            storageEvent.setStatusMessage("Finished sync success... ");
            // SUCCESS-SYNC is an intermediate status; BackupThread turns it into SUCCESS only
            // after the permission change succeeds.
            storageEvent.setStatus("SUCCESS-SYNC");

        } catch (Exception e) {
            // Any failure from opening the repository to the push ends here: status ERROR and the
            // exception's toString as the message, nothing rethrown.
            logger.error(e);
            System.out.println(e);
            storageEvent.setStatus("ERROR");
            storageEvent.setStatusMessage(e.toString());

        } finally {
            if (gitRepo != null ) {
                gitRepo.close();
                gitRepo = null;
                }
        }
        // Cleared on both the success and the error path, so the event later returned by status
        // requests no longer holds the credentials.
        storageEvent.setUser(null);
        storageEvent.setPass(null);
        
        return storageEvent;
    }

	/**
	 * Same pull, history line, add, commit and push sequence as the plain variant; here the
	 * history line begins with the action, a BACKUP is also tagged, and user and pass stay on the
	 * event.
	 */
	private DbStorageEvent getGitRepoAndPushChanges(final DbStorageEvent storageEvent, final String gitExists) throws Exception {
        String gitUrl = storageEvent.getGiturl();
        String username = storageEvent.getUser();
        String password = storageEvent.getPass();
        String cloneDir = storageEvent.getCloneDir();
    	GitRepo gitRepo = null;
    	List<String> tmpFiles = null;
    	
        try {
        	// 0. Setup git
		    gitRepo = new GitRepo(cloneDir, gitUrl, username, password, gitExists);
			// 1. Pull changes
			try {
				System.out.println("Pulling git changes...");
                storageEvent.setStatusMessage("Pulling git changes...");
                gitRepo.pullChanges();
			} catch (CheckoutConflictException e) {
				System.out.println("Conflict issues -> " + e);
                storageEvent.setStatusMessage("File conflicts...");
				tmpFiles = e.getConflictingPaths();

				for (String gitFile : tmpFiles) {
					File tmpFile = new File(cloneDir + "/" + gitFile);
					if (tmpFile.exists()) {
						System.out.println("Deleting conflicting file -> " + tmpFile.getAbsolutePath());
						tmpFile.delete();
					}
				}

                System.out.println("Pull git changes again because of the error... ");
                storageEvent.setStatusMessage("Pull git changes again because of the error...");
                gitRepo.pullChanges();
			} catch (RefNotAdvertisedException e) {
				// a new remote has no master yet, so there is nothing to pull
				System.out.println("Nothing to pull -> " + e);
			}

			// 4. Create comment
			String pushHistory = buildComment(storageEvent);
			// 5. Create readme update
            addReadMeUpdate( cloneDir, pushHistory);
			// 6. Add all files
            System.out.println("Adding files to git local... ");
            storageEvent.setStatusMessage("Adding files to git local...");
            gitRepo.addFiles();
			// 7. Commit files
            System.out.println("Commiting files... ");
            storageEvent.setStatusMessage("Commiting files... ");
            gitRepo.commitFiles(pushHistory);
			// 8. Push changes
            System.out.println("Pushing files... ");
            storageEvent.setStatusMessage("Pushing files... ");
            gitRepo.pushChanges();

            // 9. Only tag if the action is backup
            if(ActionEnum.BACKUP.equals(storageEvent.getAction())){
                System.out.println("Tagging files... ");
                storageEvent.setStatusMessage("Tagging files... ");
                // Builds a tag name from the current time in the JVM's default zone: the date, a
                // T, then hours, minutes and seconds separated by dots, then the zone offset,
                // where X prints Z for UTC.
                String pattern = "yyyy-MM-dd'T'HH.mm.ssX";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                // Tagging comes after the push, so a tagging failure marks the job ERROR even
                // though the commit already reached the remote.
                gitRepo.tagRelease(simpleDateFormat.format(new Date()));
            }


            System.out.println("Finished sync success... ");
            storageEvent.setStatusMessage("Finished sync success... ");
            storageEvent.setStatus("SUCCESS-SYNC");

        } catch (Exception e) {
            logger.error(e);
            System.out.println(e);
            storageEvent.setStatus("ERROR");
            storageEvent.setStatusMessage(e.toString());

        } finally {
            if (gitRepo != null ) {
                gitRepo.close();
                gitRepo = null;
                }
        }
        
        return storageEvent;	  	  	
	}


	/**
	 * Pull-only variant with the same conflict recovery; it commits nothing and touches status
	 * only on failure, so a successful pull leaves the status as the caller set it.
	 */
	private DbStorageEvent getGitRepoPullChanges(final DbStorageEvent storageEvent, final String gitExists) throws Exception {
        String gitUrl = storageEvent.getGiturl();
        String username = storageEvent.getUser();
        String password = storageEvent.getPass();
        String cloneDir = storageEvent.getCloneDir();
    	GitRepo gitRepo = null;
    	List<String> tmpFiles = null;
    	
        try {
        	// 0. Setup git
		    gitRepo = new GitRepo(cloneDir, gitUrl, username, password, gitExists);
			// 1. Pull changes
			try {
				System.out.println("Pulling git changes...");
                storageEvent.setStatusMessage("Pulling git changes...");
                gitRepo.pullChanges();
			} catch (CheckoutConflictException e) {
				System.out.println("Conflict issues -> " + e);
                storageEvent.setStatusMessage("File conflicts...");
				tmpFiles = e.getConflictingPaths();

				for (String gitFile : tmpFiles) {
					File tmpFile = new File(cloneDir + "/" + gitFile);
					if (tmpFile.exists()) {
						System.out.println("Deleting conflicting file -> " + tmpFile.getAbsolutePath());
						tmpFile.delete();
					}
				}

                System.out.println("Pull git changes again because of the error... ");
                storageEvent.setStatusMessage("Pull git changes again because of the error...");
                gitRepo.pullChanges();
			} catch (RefNotAdvertisedException e) {
				// a new remote has no master yet, so there is nothing to pull
				System.out.println("Nothing to pull -> " + e);
			}			
        } catch (Exception e) {
            logger.error(e);
            System.out.println(e);
            storageEvent.setStatus("ERROR");
            storageEvent.setStatusMessage(e.toString());

        } finally {
            if (gitRepo != null ) {
                gitRepo.close();
                gitRepo = null;
                }
        }
        
        return storageEvent;
	}
    
    /**
     * Appends one line to backups.briq in the clone folder, first creating the empty file when it
     * is missing; it is called before files are added, so the line is part of the commit.
     */
    private void addReadMeUpdate(String cloneDir,  String comment) throws IOException {
        String readMeFileName = "backups.briq";
        File readmeFile = new File(cloneDir + '/' + readMeFileName);
        if (!readmeFile.exists()) {
        	readmeFile.createNewFile();
        }
        appendToFileFileWriter(readmeFile, comment);    	
    }
    
    /**
     * Builds a line such as Backed up on <month-day-year hours:minutes:seconds.millis offset> for
     * OrgId: <orgId> admin: <adminEmail>; Z prints the offset in the form +0100 for the JVM's
     * default zone, and null fields print as null.
     */
    private String buildComment(final StorageEvent storageEvent) {
        String pattern = "MM-dd-yyyy HH:mm:ss.SSSZ";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, new Locale("da", "DK"));
        String backupDate = simpleDateFormat.format(new Date());

        StringBuilder builder = new StringBuilder("Backed up on ").append(backupDate)
                    .append(" for OrgId: ").append(storageEvent.getOrgId())
                    .append(" admin: ").append(storageEvent.getAdminEmail());
        return builder.toString();
    }
    
	/**
	 * Same shape as the plain version but led by the action's name, so a restore line reads
	 * RESTORE on <time> for OrgId: org-7 admin: <adminEmail>; a null action prints as null.
	 */
	private String buildComment(final DbStorageEvent storageEvent) {
        String pattern = "MM-dd-yyyy HH:mm:ss.SSSZ";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, new Locale("da", "DK"));
        String backupDate = simpleDateFormat.format(new Date());

        String pushHistory = storageEvent.getAction() + " on "  + backupDate  + " for OrgId: " + storageEvent.getOrgId() + " admin: " + storageEvent.getAdminEmail();
    	
    	return pushHistory;
	}


	/**
	 * Opens the file in append mode and adds the text plus a line separator, so successive calls
	 * stack lines without rewriting earlier ones.
	 */
	private static void appendToFileFileWriter(File file, String content) throws IOException  
    {
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
        	fw = new FileWriter(file, true);
        	bw = new BufferedWriter(fw);
        	bw.write(content);
        	bw.newLine();
        } finally {
        	// Closing bw flushes the buffered text and also closes fw; the second close on fw then
        	// has no further effect.
        	if (bw != null) bw.close();
        	if (fw != null) fw.close();
        }
    }

	@Override
	public DbStorageEvent addAndPushFiles(DbStorageEvent dbStorageEvent, String gitExists) throws IOException, Exception {
		getGitRepoAndPushChanges(dbStorageEvent, gitExists);

        return dbStorageEvent;    
	}

	/**
	 * Pull entry point; the helper records any failure on the event, so the caller reads the
	 * status instead of catching an exception.
	 */
	@Override
	public DbStorageEvent pullFiles(DbStorageEvent dbStorageEvent, String gitExists) throws IOException, Exception {
		getGitRepoPullChanges(dbStorageEvent, gitExists);

        return dbStorageEvent;    
	}
}

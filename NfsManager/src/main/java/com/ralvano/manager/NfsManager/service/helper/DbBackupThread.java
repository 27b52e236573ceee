/*
 * Backs up one database into a git working directory chosen by its type, and records progress on a
 * DbStorageEvent that other threads can poll. The injected services and path properties must be
 * set, and setDbStorageEvent called, before start. run first checks whether a git repository
 * already exists in the directory. It then pulls, has the database service write the backup, and
 * adds and pushes. Finally it clears the credentials and turns a synced status into SUCCESS.
 * getStatus hands the same event object to callers, so they see its status change while run works.
 */
package com.ralvano.manager.NfsManager.service.helper;

import com.ralvano.manager.NfsManager.config.DBPathProperties;
import com.ralvano.manager.NfsManager.config.NfsProperties;
import com.ralvano.manager.NfsManager.service.db.DbService;
import com.ralvano.manager.NfsManager.service.git.GitService;
import com.ralvano.manager.NfsManager.service.git.data.DbStorageEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;

public class DbBackupThread extends Thread {

    private NfsProperties nfsProperties;
    private GitService gitService;


    private DbStorageEvent dbStorageEvent;
    private DbService dbService;
    private DBPathProperties dBPathProperties;


    /**
     * Setting PROCESSING here means a poll that comes before run begins already reports work in
     * progress.
     */
    public void setDbStorageEvent(DbStorageEvent dbStorageEvent) {
        this.dbStorageEvent = dbStorageEvent;
        this.dbStorageEvent.setStatus("PROCESSING");

    }

    @Override
    public void run(){

        /*
        Get clone directory for the database type;
        Check whether a git repository already exists in this directory (pull & push or new clone);
        Pull from git, back up the database, then push to git including the updated .briq file;
        Complete; Status - SUCCESS
         */

        String gitDir = null;
        // Needs the event set first; the type is upper-cased, so "postgresql" and "PostgreSQL"
        // both match the first case.
        String dbType = dbStorageEvent.getDbEntity().getDbType().toUpperCase();
        switch (dbType) {
            case "POSTGRESQL":
                System.out.println("PostgreSQL Git Backup...");
                gitDir = dBPathProperties.getPostgresql();
                break;
            case "MYSQL":
                System.out.println("MySQL Git Backup...");
                gitDir = dBPathProperties.getMysql();
                break;
            case "MONGODB":
                System.out.println("MongoDB Git Backup...");
                gitDir = dBPathProperties.getMongodb();
                break;
            // An unmatched type leaves gitDir null, and new File(null) at the next try then
            // throws, which the catch there absorbs.
            default: System.out.println("Unknown database... " + dbType);
                break;
        }

        dbStorageEvent.setCloneDir(gitDir);
        // Null tells pullFiles that no repository was found; "EXISTS" tells it one is present.
        String gitExists = null;

        try {
            File gitDirRoot = new File(gitDir);
            // Throws IllegalArgumentException when the path is missing or is a file, which the
            // catch below treats like an absent repository.
            checkDirectory(gitDirRoot);

            File gitConfigDir = new File(gitDir +  "/.git");
            File gitConfigFile = new File(gitDir +  "/.git/config");


            // Only the presence of .git/config inside .git counts as an existing repository; any
            // exception leaves gitExists null.
            if (FileUtils.directoryContains(gitConfigDir, gitConfigFile)) {
                gitExists = "EXISTS";

            }
        } catch (Exception e) {
            System.out.println(".git directory does not exist -> " + e );
        }

        try {

            /*
             * First ensure you are in sync; then initiate the backup
             * via the database service and push the result.
             */
            dbStorageEvent = gitService.pullFiles(dbStorageEvent, gitExists);
            dbService.backupDatbase(dbStorageEvent);

            // After a successful pull and backup the directory holds a repository whatever it held
            // before, so the push is told it exists.
            gitExists = "EXISTS";

            dbStorageEvent = gitService.addAndPushFiles(dbStorageEvent, gitExists);
        } catch (Exception e) {
            System.out.println("Push Exception > " + e );
            // The ERROR status lands on whichever event the variable holds by then, which may be
            // the one returned by pullFiles.
            dbStorageEvent.setStatus("ERROR");
            dbStorageEvent.setStatusMessage(e.toString());
        }

        // Credentials are cleared on success and failure alike, before getStatus can hand the
        // event out as finished.
        dbStorageEvent.setUser(null);
        dbStorageEvent.setPass(null);

        try {

            // only a push that went through ends in SUCCESS; a failed backup or push has set ERROR
            if ("SUCCESS-SYNC".equals(dbStorageEvent.getStatus())) {
                dbStorageEvent.setStatus("SUCCESS");
                dbStorageEvent.setStatusMessage("Finished success... ");
            }

        } catch (Exception e) {
            System.out.println("Permissions exception > " + e );

            dbStorageEvent.setStatus("ERROR");
            dbStorageEvent.setStatusMessage("Permission issue - > " + e.toString());

        }



    }

    /**
     * When no event is set, or the batch id differs, it returns a new event carrying ERROR and
     * "Batch does not exist!", so a caller cannot tell the two cases apart; a null batchId throws
     * at the equals call.
     */
    public DbStorageEvent getStatus(String batchId) {

        if ( dbStorageEvent == null ) {
            System.out.println("DB Storage Event does not exist...");

            DbStorageEvent storageE = new DbStorageEvent();
            storageE.setStatus("ERROR");
            storageE.setStatusMessage("Batch does not exist!");
            return storageE;
        }

        if ( !batchId.equals(dbStorageEvent.getBatchId()) ) {
            System.out.println("Batch Id does not match...");
            DbStorageEvent storageE = new DbStorageEvent();
            storageE.setStatus("ERROR");
            storageE.setStatusMessage("Batch does not exist!");
            return storageE;
        }

        return dbStorageEvent;
    }

    /**
     * Runs chown and then chmod recursively from targetDirectory, printing what each writes to
     * standard output.
     */
    private void setPermissionsStream(File targetDirectory) throws IOException {


        //'Usage: chown [-cfhvRLHP] [owner][:[group]] file...'
        String chownResult = executeCommand(targetDirectory, "chown -RLv nobody:nobody .");
        System.out.println(chownResult);

        String chmodResult = executeCommand(targetDirectory, "chmod -R 777 .");
        System.out.println(chmodResult);

    }

    //executing the command using Runtime object
    private String executeCommand(File targetDirectory, String command) throws IOException {

        StringBuffer output = new StringBuffer();

        // Runtime.exec splits the command on whitespace and runs it without a shell, with
        // targetDirectory as the working directory and the parent's environment, since envp is
        // null.
        Process process = Runtime.getRuntime().exec(command, null, targetDirectory);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = "";
        // Only standard output is read, and the loop ends at its end of stream; the exit code is
        // never checked.
        while ((line = reader.readLine()) != null) {

            System.out.println(line);
            output.append(line + "\n");
        }

        return output.toString();

    }


    private static void checkDirectory(final File directory) {
        if (!directory.exists()) {
            throw new IllegalArgumentException(directory + " does not exist");
        }
        if(!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }

    }

    public void setNfsProperties(NfsProperties nfsProperties) {
        this.nfsProperties = nfsProperties;
    }

    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    public DbService getDbService() {
        return dbService;
    }

    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    public DBPathProperties getdBPathProperties() {
        return dBPathProperties;
    }

    public void setdBPathProperties(DBPathProperties dBPathProperties) {
        this.dBPathProperties = dBPathProperties;
    }
}

/*
 * Runs one backup job on its own thread. setStorageEvent marks the event PROCESSING; run then uses
 * the NFS export folder as the git clone folder, checks whether it already holds a repository,
 * hands the event to GitService to pull, commit and push, and finally resets the owner and mode of
 * everything there with chown and chmod. The event is the shared state: GitService and run write
 * status into it while getStatus returns it by batch id. setNfsProperties, setGitService and
 * setStorageEvent must all be called before start, because run uses all three.
 */
package com.ralvano.manager.NfsManager.service.helper;

import com.ralvano.manager.NfsManager.config.NfsProperties;
import com.ralvano.manager.NfsManager.service.git.GitService;
import com.ralvano.manager.NfsManager.service.git.data.StorageEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;

public class BackupThread extends Thread {

    private NfsProperties nfsProperties;
    private GitService gitService;


    public StorageEvent storageEvent;

    /**
     * Marks the event PROCESSING, the status a caller sees until run updates it.
     */
    public void setStorageEvent(StorageEvent storageEvent) {
        this.storageEvent = storageEvent;
        this.storageEvent.setStatus("PROCESSING");

    }

    @Override
    public void run(){

        /*
        Get clone directory;
        Check whether a git repository already exists in this directory (pull & push or new clone);
        Push to git, including the updated .briq file;
        Change permissions of the directory;
        Complete; Status - SUCCESS
         */

        String gitDir = nfsProperties.getPath();
        storageEvent.setCloneDir(gitDir);
        String gitExists = null;

        try {
            File gitDirRoot = new File(gitDir);
            // A missing or non-folder path throws here, is caught below, and leaves gitExists
            // null; the push is still attempted.
            checkDirectory(gitDirRoot);

            File gitConfigDir = new File(gitDir +  "/.git");
            File gitConfigFile = new File(gitDir +  "/.git/config");


            // The repository counts as present only when .git/config exists inside .git; gitExists
            // is then EXISTS, otherwise null, and it goes to GitService unchanged.
            if (FileUtils.directoryContains(gitConfigDir, gitConfigFile)) {
                gitExists = "EXISTS";

            }
        } catch (Exception e) {
            System.out.println(".git directory does not exist -> " + e );
        }

        try {
            // GitService records its own failures on the event; this catch only covers exceptions
            // that escape it.
            storageEvent = gitService.addAndPushFiles(storageEvent, gitExists);
        } catch (Exception e) {
            System.out.println("Push Exception > " + e );
            storageEvent.setStatus("ERROR");
            storageEvent.setStatusMessage(e.toString());
        }

        try {
            System.out.println("Starting permission change....");
            // Runs after every push attempt, failed or not, so ownership and mode are reset even
            // when the status is ERROR.
            setPermissionsStream(new File(gitDir));
            System.out.println("Ending permission change....");

            // only a push that went through ends in SUCCESS; a failed one has set ERROR
            if ("SUCCESS-SYNC".equals(storageEvent.getStatus())) {
                storageEvent.setStatus("SUCCESS");
                storageEvent.setStatusMessage("Finished success... ");
            }

        } catch (Exception e) {
            System.out.println("Permissions exception > " + e );

            // Overrides whatever status the push left.
            storageEvent.setStatus("ERROR");
            storageEvent.setStatusMessage("Permission issue - > " + e.toString());

        }



    }

    /**
     * Only the current event with an equal batchId is returned; with no event or another id, a
     * fresh ERROR event reports that the batch does not exist. batchId must not be null.
     */
    public StorageEvent getStatus(String batchId) {

        if ( storageEvent == null ) {
            StorageEvent storageE = new StorageEvent();
            storageE.setStatus("ERROR");
            storageE.setStatusMessage("Batch does not exist!");
            return storageE;
        }

        if ( !batchId.equals(storageEvent.getBatchId()) ) {
            StorageEvent storageE = new StorageEvent();
            storageE.setStatus("ERROR");
            storageE.setStatusMessage("Batch does not exist!");
            return storageE;
        }

        return storageEvent;
    }

    private void setPermissionsStream(File targetDirectory) throws IOException {


        //'Usage: chown [-cfhvRLHP] [owner][:[group]] file...'
        String chownResult = executeCommand(targetDirectory, "chown -RLv nobody:nobody .");
        System.out.println(chownResult);

        // 775 grants read, write and execute to owner and group, and read and execute to others.
        String chmodResult = executeCommand(targetDirectory, "chmod -R 775 .");
        System.out.println(chmodResult);

    }

    //executing the command using Runtime object
    private String executeCommand(File targetDirectory, String command) throws IOException {

        StringBuffer output = new StringBuffer();

        // error output is read with the output, so a full error pipe cannot stall the command
        Process process = new ProcessBuilder(command.split(" ")).directory(targetDirectory).redirectErrorStream(true).start();
        // The command is split on single spaces, so no argument may contain one; output is read to
        // the end before waitFor, and the exit code is not examined, so only a failure to start
        // the process or read its output throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = "";
        while ((line = reader.readLine()) != null) {

            System.out.println(line);
            output.append(line + "\n");
        }
        reader.close();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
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
}

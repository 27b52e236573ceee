/*
 * Defines three actions, each carrying a status code string spelled the same as its constant name.
 */
package com.ralvano.manager.NfsManager.service.git.data;

public enum ActionEnum {
    BACKUP("BACKUP"),
    RESTORE("RESTORE"),
    SYNC("SYNC");

    private String statusCode;

    private ActionEnum(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Returns the code fixed at construction, e.g. "SYNC" for SYNC.
     */
    public String getStatusCode() {
        return statusCode;
    }
}

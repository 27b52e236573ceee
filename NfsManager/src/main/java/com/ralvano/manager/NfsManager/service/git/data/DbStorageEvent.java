package com.ralvano.manager.NfsManager.service.git.data;

import com.cloud.model.datastore.DbEntity;

/**
 * A database backup or restore request: the storage event, the database and the action.
 */
public class DbStorageEvent extends StorageEvent {
	private DbEntity dbEntity;
	private ActionEnum action;

	public DbEntity getDbEntity() {
		return dbEntity;
	}
	public void setDbEntity(DbEntity dbEntity) {
		this.dbEntity = dbEntity;
	}
	public ActionEnum getAction() {
		return action;
	}
	public void setAction(ActionEnum action) {
		this.action = action;
	}
}

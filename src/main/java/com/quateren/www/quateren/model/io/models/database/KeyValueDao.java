package com.quateren.www.quateren.model.io.models.database;

import androidx.room.Dao;

/**
 * Settings kept in the database; reset opens it before the database is deleted.
 */
@Dao
public interface KeyValueDao {
}

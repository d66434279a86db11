/*
 * Room DAO for SrvGetNewTaskResult rows: it can read all rows, insert them in bulk or one at a
 * time, or run a query built by the caller.
 */
package com.garmeria.esup.dao;

import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.RawQuery;

import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;

@Dao
public interface SrvGetNewTaskResultDAO {

    @Query("select * from SrvGetNewTaskResult")
    public SrvGetNewTaskResult[] getAll();

    /**
     * Bulk insert keeps the existing row when a key clashes. The single insert below replaces the
     * existing row instead and returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(SrvGetNewTaskResult[] objects);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(SrvGetNewTaskResult object);

    @RawQuery
    public SrvGetNewTaskResult[] get(SupportSQLiteQuery query);

}

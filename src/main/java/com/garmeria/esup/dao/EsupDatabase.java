package com.garmeria.esup.dao;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;

import com.garmeria.esupcommon.UUIDTypeConverter;
import com.garmeria.esupcommon.contracts.SrvGetNewTaskResult;

/**
 * The app's Room database: the cartable rows kept on the device, read and written through
 * SrvGetNewTaskResultDAO. UUID columns are stored as text.
 */
@Database(entities = {SrvGetNewTaskResult.class}, version = 1, exportSchema = false)
@TypeConverters(UUIDTypeConverter.class)
public abstract class EsupDatabase extends RoomDatabase {

    public abstract SrvGetNewTaskResultDAO srvGetNewTaskResultDAO();
}

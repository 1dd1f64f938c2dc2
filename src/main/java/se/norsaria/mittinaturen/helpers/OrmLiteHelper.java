/*
 * Opens the SQLite database min.db through OrmLite and creates a table for each entity class in
 * objects, here only Tag. onCreate builds the tables on first open. onUpgrade, run when
 * DATABASE_VERSION rises above the stored version, drops and recreates them, so cached rows are
 * lost. getDaoFor creates one DAO per entity class on first request and keeps it in a static map
 * shared by every helper instance.
 */
package se.norsaria.mittinaturen.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;

import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.objects.Tag;

public class OrmLiteHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "OrmLiteHelper";
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "min.db";
    /**
     * Static, so a DAO created through one helper is returned by all later ones, still bound to
     * the first helper's connection source.
     */
    private static HashMap<Class, RuntimeExceptionDao<?, ?>> daoMap = new HashMap<Class, RuntimeExceptionDao<?, ?>>();

    // the entity classes whose tables we manage
    private Class<?>[] objects = {Tag.class};

    @SuppressLint("DefaultLocale")
    public OrmLiteHelper(Context context) {
        // R.raw.ormlite_config gives the superclass table configuration from a resource file.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.i(TAG, "onCreate");
        try {
            Log.i(OrmLiteHelper.class.getName(), "onCreate");
            for (Class<?> clazz : objects) {
                // A failing create stops the loop and is rethrown unchecked, so opening fails
                // instead of continuing without tables.
                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            Log.e(OrmLiteHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade");
        Log.i(OrmLiteHelper.class.getName(), "onUpgrade");
        try {
            for (Class<?> clazz : objects) {
                // ignoreErrors lets a missing table pass; other errors are only printed, and
                // onCreate still runs.
                TableUtils.dropTable(connectionSource, clazz, true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onCreate(db, connectionSource);
    }

    public <T, ID> RuntimeExceptionDao<T, ID> createDao(Class c) {
        Dao<T, ID> dao = null;
        try {
            dao = DaoManager.createDao(connectionSource, c);
        } catch (SQLException e) {
            // Thrown, so that no wrapper around a missing DAO is returned or kept
            throw new RuntimeException(e);
        }
        return new RuntimeExceptionDao<T, ID>(dao);
    }

    /**
     * Synchronized on the shared map so two threads, through any helpers, cannot create and store
     * separate DAOs for the same class.
     */
    public <T, ID> RuntimeExceptionDao<T, ID> getDaoFor(Class clazz) {
        synchronized (daoMap) {
            RuntimeExceptionDao<T, ID> ret = null;
            if (daoMap.containsKey(clazz)) {
                // The unchecked cast does not verify the caller's T and ID against the stored DAO;
                // a mismatch surfaces later as a ClassCastException.
                ret = (RuntimeExceptionDao<T, ID>) daoMap.get(clazz);
            } else {
                ret = createDao(clazz);
                daoMap.put(clazz, ret);
            }
            return ret;
        }
    }

}

/*
 * Manages the game's SQLite database as one helper plus one shared read-write connection, both
 * held in static fields. The first getInstance call builds the helper, which finds the databases
 * folder and then runs prepareDatabase. That step checks whether a usable file exists, deleting it
 * first when the "sp13" preference is set and checking its stored version, and copies the bundled
 * asset in when no file exists. openSharedDatabase then opens the connection used by query,
 * insertRow and resetDatabase. A failed version read or reset sets "sp13", so the next start-up
 * deletes and recopies the file. closeAll closes both connections and clears the instance so that
 * everything is rebuilt on the next request.
 */
package com.valtetor.sudoku.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.GameProgress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper and also compared with the version column of the info table; a
     * lower stored value leads to upgradeSchema.
     */
    private static final int DB_VERSION = 19;
    private static final String DB_NAME = "gamedata";
    private static DatabaseHelper instance;
    private static SQLiteDatabase sharedDatabase;
    /**
     * Ends with a slash so DB_NAME can be appended directly.
     */
    private String dbPath;

    /**
     * Package-private so that callers go through getInstance. It reads the context from SoodexApp,
     * so it must run after the application's onCreate.
     */
    DatabaseHelper() {
        super(SoodexApp.getAppContext(), DB_NAME, null, DB_VERSION);

        try {
            // From API 17 the data directory comes from ApplicationInfo; older releases build the
            // /data/data path from the package name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                dbPath = SoodexApp.getAppContext().getApplicationInfo().dataDir + "/databases/";
            } else {
                dbPath = "/data/data/" + SoodexApp.getAppContext().getPackageName() + "/databases/";
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        // Errors in preparing or opening are logged, not thrown, so a failure here still yields a
        // helper, though sharedDatabase may then be unset.
        try {
            prepareDatabase();
            openSharedDatabase();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Builds the helper on first use; after closeAll, the next call runs the whole start-up check
     * again.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    /**
     * Exceptions are swallowed, and the finally block clears instance in every case.
     * sharedDatabase itself is not nulled, but openSharedDatabase reopens it because it also
     * checks isOpen.
     */
    public static void closeAll() {
        try {
            sharedDatabase.close();
            instance.close();
        } catch (Exception e) {

        } finally {
            instance = null;
        }
    }

    /**
     * Lets go of the connections opened while starting up (the splash's check and the stored-level
     * check); the menu or the game opens the database again through getInstance.
     */
    public void release() {
        closeAll();
    }

    private void prepareDatabase() throws Exception {

        boolean dbExists = databaseExists();
        // The existence check has to come first, because this call creates an empty database when
        // none exists (onCreate adds nothing); that empty file is then overwritten by the asset
        // copy.
        SQLiteDatabase db = getReadableDatabase();
        db.close();
         if (!dbExists) {
            GameProgress.ensureInitialized();
             try {
                copyFromAssets();
            } catch (Exception e) {
                // Rewrapped as a plain Exception carrying only the message; the constructor
                // catches and logs it.
                throw new Exception(e.getMessage());
            }
        }
    }

    private boolean databaseExists() {

        SQLiteDatabase checkDB = null;

        // "sp13" marks the stored database as broken, so it is dropped here
        if (SoodexApp.getPrefsManager().getBoolean("sp13", false)) {
            SoodexApp.getAppContext().deleteDatabase(DB_NAME);
            SoodexApp.getPrefsManager().remove("sp13");
            Crashlytics.log("Profile:" + (GameProgress.getProfile() == null ? "NULL" : GameProgress.getProfile()));
            Crashlytics.log("Descriptor:" + (GameProgress.getProfileName() == null ? "NULL" : GameProgress.getProfileName()));
            SoodexApp.logException(new SQLiteDatabaseCorruptException("DATABASE OVERWRITTEN"));
        }

        try {
            // Opening read-write fails when the file is missing; checkDB then stays null, and that
            // null is the "does not exist" answer returned below.
            checkDB = SQLiteDatabase.openDatabase(dbPath + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            //No existe.
        }

        if (checkDB != null) {
            // Even if checkVersion sets "sp13" here, the file still counts as existing for this
            // start-up; the delete happens on the next one.
            checkVersion(checkDB);
            if (checkDB != null) {

                if (checkDB.isOpen()) {
                    checkDB.close();
                }
            }
        }

        return checkDB != null;
    }

    private void checkVersion(SQLiteDatabase db) {

        // An empty info table leaves this at 1, so the database is treated as the first version
        // and goes through upgradeSchema.
        int storedVersion = 1;
        Cursor appInfo;

        try {
            appInfo = db.rawQuery("SELECT version FROM info;", null);
        } catch (Exception e) {
            SoodexApp.logMessage("DB", "check_VersionDB");
            // A missing info table or an unreadable file sets the flag instead of throwing, which
            // schedules replacement of the file on the next start.
            SoodexApp.getPrefsManager().putBoolean("sp13", true);
            return;
        }

        if (appInfo != null && appInfo.getCount() > 0) {
            appInfo.moveToFirst();
            // Only the first row counts. For example, a stored 18 is below DB_VERSION 19 and leads
            // to upgradeSchema(db, 18, 19).
            storedVersion = appInfo.getInt(appInfo.getColumnIndex("version"));
            appInfo.close();
        } else if (appInfo != null) {
            appInfo.close();
        }

        if (storedVersion < DB_VERSION) {
            upgradeSchema(db, storedVersion, DB_VERSION);
        }
    }

    /**
     * Streams the bundled asset with the same name over dbPath + DB_NAME in 1 KB chunks,
     * truncating any existing file.
     */
    public void copyFromAssets() throws IOException {
        InputStream inputFromApp = SoodexApp.getAppContext().getAssets().open(DB_NAME);
        OutputStream outToApp = new FileOutputStream(dbPath + DB_NAME);

        byte[] buf = new byte[1024];
        int tempRead;
        // read returns -1 at end of stream, and the > 0 test stops the loop on it.
        while ((tempRead = inputFromApp.read(buf)) > 0) {
            outToApp.write(buf, 0, tempRead);
        }

        outToApp.flush();
        outToApp.close();
        inputFromApp.close();
    }

    /**
     * Left empty because the tables arrive in the file copied by copyFromAssets, not from SQL run
     * here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        /*NO HACE NADA*/
    }

    private void openSharedDatabase() {
        // Reopens not only when the connection was never opened but also after close or closeAll
        // shut it.
        if (sharedDatabase == null || !sharedDatabase.isOpen()) {
            sharedDatabase = SQLiteDatabase.openDatabase(dbPath + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }



    /**
     * Clears fld5 to fld15, fld17 and fld18 in every row of tbl1, since there is no WHERE clause;
     * fld1 to fld4 keep their values. On failure it sets "sp13", so the next start-up replaces the
     * whole file.
     */
    public void resetDatabase() {
        try {
            ContentValues params = new ContentValues();

            params.putNull("fld5");
            params.putNull("fld6");
            params.putNull("fld7");
            params.putNull("fld8");
            params.putNull("fld9");
            params.putNull("fld10");
            params.putNull("fld11");
            params.putNull("fld12");
            params.putNull("fld13");
            params.putNull("fld14");
            params.putNull("fld15");
            params.putNull("fld17");
            params.putNull("fld18");

            sharedDatabase.update("tbl1", params, null, null);

        } catch (Exception e) {
            SoodexApp.getPrefsManager().putBoolean("sp13", true);
            Crashlytics.log("resetDatabase");
            SoodexApp.logException(e);
        }
    }


    /**
     * Opens the shared connection first only when it was never created; a closed but non-null
     * connection is used as it is. Errors are logged along with the SQL and whether the connection
     * existed, then rethrown. The caller owns the returned cursor and must close it.
     */
    public Cursor query(String sql) {
        try {
            if (sharedDatabase == null) {
                openSharedDatabase();
            }
            return sharedDatabase.rawQuery(sql, null);
        } catch (Exception e) {
            Crashlytics.setString("mDatabase", sharedDatabase == null ? "NULL" : "NOT NULL");
            Crashlytics.setString("query", sql == null ? "NULL" : sql);
            SoodexApp.logException(e);
            throw e;
        }
    }

    public void insertRow(String table, ContentValues values) {
        // Uses the shared connection directly, so it throws if that connection was never opened.
        // The row id returned by insert is discarded.
        sharedDatabase.insert(table, null, values);
    }

    /**
     * Also closes the static shared connection, so query and insertRow lose it until
     * openSharedDatabase runs again.
     */
    @Override
    public synchronized void close() {
        if (sharedDatabase != null) {
            sharedDatabase.close();
        }
        super.close();
    }



    /**
     * SQLiteOpenHelper calls this when the file's user version is below DB_VERSION, but the
     * version actually compared is the one in the info table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        checkVersion(db);
    }

    private boolean upgradeSchema(SQLiteDatabase db, int originalVersion, int finalVersion) {

        boolean success = true;

        if (originalVersion < finalVersion) {

            for (int newVersion = originalVersion + 1; newVersion <= finalVersion; newVersion++) {

                if (!success) {
                    break;
                }
            }

            // On success the info version is set to finalVersion and "sp13" is removed, so a
            // database that reached the current version is no longer scheduled for replacement.
            if (success) {
                setVersion(db, finalVersion);
                SoodexApp.getPrefsManager().remove("sp13");
            }

        }

        return success;
    }

    private void setVersion(SQLiteDatabase db, int newVersion) {
        // Updates every row of info. The value is an int, so the concatenated SQL needs no
        // quoting.
        db.execSQL("UPDATE info SET version=" + String.valueOf(newVersion) + ";");
    }

}

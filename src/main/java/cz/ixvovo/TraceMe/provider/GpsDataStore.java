/*
 * Stores position packets in one SQLite table and exposes the table as a ContentProvider. The
 * static helpers reach the provider through TraceMeApp's resolver. The provider ignores the uri
 * argument and maps every URI to the same packets table, so contentUri serves only as the route
 * and as the key for change observers. Each row carries a sent flag: getQueue and the counts
 * select on it, updateSent sets it by packet_time, and resendAll resets it on all rows.
 */
package cz.ixvovo.TraceMe.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cz.ixvovo.TraceMe.TraceMeApp;

import java.util.Calendar;

/**
 * Local queue of position packets. A row stays unsent until the server has taken it; sent rows
 * are kept for the sent count and for resendAll. Every write notifies contentUri.
 */
public class GpsDataStore extends ContentProvider {
    public static final Uri contentUri = Uri.parse("content://cz.sherlogtrace.movistarcl.traceme.provider/packets");

    private static final String TABLE = "packets";
    private SQLiteOpenHelper helper;

    /**
     * One stored packet: its 64 bytes and the time it was built.
     */
    public static class Packet {
        public final byte[] data;
        public final long packetTime;

        public Packet(byte[] data, long packetTime) {
            this.data = data;
            this.packetTime = packetTime;
        }
    }

    /**
     * With sent true, a packet is stored only for the record and stays out of the queue until
     * resendAll.
     */
    public static void saveToBackup(byte[] data, boolean sent, Calendar calendar) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("sent", sent ? 1 : 0);
        // The packet time is in milliseconds, and updateSent later finds the row by exactly this
        // value.
        values.put("packet_time", calendar.getTimeInMillis());
        TraceMeApp.getResolver().insert(contentUri, values);
    }

    /**
     * The unsent rows, oldest first, with the columns data and packet_time.
     */
    public static Cursor getQueue() {
        // The caller owns the returned cursor and must close it.
        return TraceMeApp.getResolver().query(contentUri, new String[]{"data", "packet_time"}, "sent = 0", null, "packet_time ASC");
    }

    public static void updateSent(boolean sent, long packetTime) {
        ContentValues values = new ContentValues();
        values.put("sent", sent ? 1 : 0);
        // Rows are matched by packet_time, so every row with the same time changes together, e.g.
        // two packets built in the same millisecond.
        TraceMeApp.getResolver().update(contentUri, values, "packet_time = ?", new String[]{String.valueOf(packetTime)});
    }

    public static void deleteOlderThan(long time) {
        // Deletes by age alone, unsent rows included.
        TraceMeApp.getResolver().delete(contentUri, "packet_time < ?", new String[]{String.valueOf(time)});
    }

    public static int getQueueCount() {
        return count("sent = 0");
    }

    public static int getTotalSent() {
        return count("sent = 1");
    }

    /**
     * Marks every stored row unsent, so the next queue pass sends them all again.
     */
    public static void resendAll() {
        ContentValues values = new ContentValues();
        values.put("sent", 0);
        // A null selection updates every row, so old packets that deleteOlderThan has not yet
        // removed are sent again too.
        TraceMeApp.getResolver().update(contentUri, values, null, null);
    }

    private static int count(String selection) {
        Cursor cursor = TraceMeApp.getResolver().query(contentUri, new String[]{"count(*)"}, selection, null, null);
        try {
            // A query with no row gives 0, and the cursor is closed in every case.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean onCreate() {
        // The helper opens gpsdata.db lazily on the first read or write, not here.
        helper = new SQLiteOpenHelper(getContext(), "gpsdata.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB NOT NULL, "
                        + "sent INTEGER NOT NULL DEFAULT 0, packet_time INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        notifyChange();
        // SQLiteDatabase.insert returns -1 on failure, and that -1 then ends the returned URI.
        return Uri.withAppendedPath(contentUri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        // Observers are notified after every update, even when no row changed.
        notifyChange();
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange();
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(contentUri, null);
    }
}

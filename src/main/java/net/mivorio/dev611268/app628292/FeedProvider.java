/*
 * Implements the content provider over one SQLite file that holds a channels table and an items
 * table. table() maps each matched URI to its table name, and query, insert, update and delete
 * pass their arguments through to SQLite on that table. Every write notifies the URI it was given,
 * and query registers that URI on its cursor, so observers of the URI re-query. Channels are
 * unique by link: inserting a link that is already stored returns the existing id.
 */
package net.mivorio.dev611268.app628292;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the channels and their items in SQLite behind FeedContract's URIs.
 */
public class FeedProvider extends ContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    /**
     * The matcher is filled once in the static block. "#" matches only a numeric segment, so
     * "channels/abc" is NO_MATCH and table() throws.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, "items", ITEMS);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper opens or creates feeds.db only on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        mHelper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // link is UNIQUE, so a second row with the same link would be rejected; insert()
                // looks the link up first. Date columns hold DateUtils text.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT,"
                        + " last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case ITEMS:
                return "items";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A single-channel URI replaces any selection from the caller with its own id; for
        // example, .../channels/5 queries _id=5.
        if (MATCHER.match(uri) == CHANNEL_ID) {
            selection = "_id=?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        } else if (sortOrder == null && MATCHER.match(uri) == ITEMS) {
            // Items come newest first by default. This works because pubdate holds DateUtils text,
            // which sorts in time order.
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Lets the cursor's observers re-query when notifyChange is called for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String table = table(uri);
        if (table.equals("channels")) {
            // A channel is inserted on every refresh: an existing link keeps its row and id.
            try (Cursor cursor = db.query(table, new String[] { "_id" }, "link=?",
                    new String[] { values.getAsString("link") }, null, null, null)) {
                if (cursor.moveToFirst()) {
                    // This path returns before notifyChange, so observers hear nothing when the
                    // link already exists.
                    return ContentUris.withAppendedId(FeedContract.ChannelColumns.CONTENT_URI, cursor.getLong(0));
                }
            }
        }
        // db.insert gives -1 when SQLite rejects the row, and that value is appended to the URI as
        // it is.
        long id = db.insert(table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Observers are notified even when no row matched.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        // As with update, observers are notified even when nothing was deleted.
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}

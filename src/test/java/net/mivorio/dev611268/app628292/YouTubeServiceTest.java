/*
 * Runs YouTubeService under Robolectric against a loopback FeedServer that serves a fresh
 * temporary folder, then reads what the service stored back through the content resolver. Each
 * test writes feed files into the folder, inserts a channel row, runs one or more refreshes, and
 * checks the channel's item rows, the broadcasts and the per-channel refresh date kept in shared
 * preferences. The server is started before and stopped after every test, so nothing served leaks
 * between tests.
 */
package net.mivorio.dev611268.app628292;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeServiceTest {
    /**
     * The https scheme matters: the handler that FeedServer.route() installs sends this to the
     * loopback server, which maps channel_id=UCtest to UCtest.xml in the temporary folder.
     */
    private static final String URL = "https://www.youtube.com/feeds/videos.xml?channel_id=UCtest";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Application app;

    @Before
    public void serve() throws Exception {
        // start() also resets youtube.stub to this server's new port, which the once-installed
        // https handler reads on every request.
        server = FeedServer.start(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private long channel(String link) {
        ContentValues values = new ContentValues();
        values.put("title", link);
        values.put("link", link);
        // insert returns a Uri ending in the row id, which parseId reads;
        // sameChannelLinkKeepsItsId shows that inserting the same link again yields the existing
        // id.
        return ContentUris.parseId(app.getContentResolver().insert(FeedContract.ChannelColumns.CONTENT_URI, values));
    }

    private void refresh(long channelId) {
        Intent intent = new Intent(app, YouTubeService.class).putExtra("URL", URL)
                .putExtra("CHANNEL_ID", channelId).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        // handleIntent calls onHandleIntent on this thread, so the service's database writes and
        // broadcasts are complete when refresh returns.
        Robolectric.buildIntentService(YouTubeService.class, intent).create().handleIntent();
    }

    private Cursor items(long channelId) {
        // The callers read columns by index, so this order fixes them: 0 is _id, 1 video_id, 2
        // title, 3 description, 4 pubdate, 5 thumb.
        return app.getContentResolver().query(FeedContract.ItemColumns.CONTENT_URI,
                new String[] { "_id", "video_id", "title", "description", "pubdate", "thumb" },
                "channel_id=?", new String[] { Long.toString(channelId) }, null);
    }

    private String refreshDate(long channelId) {
        return app.getSharedPreferences("net.mivorio.dev611268.app628292.YouTubeRefreshDates", Context.MODE_PRIVATE)
                .getString(Long.toString(channelId), null);
    }

    private void assertAnnounced() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the first and last broadcasts are checked. Broadcasts pile up across runs within a
        // test, so after a second refresh index 0 still holds the first run's FEED_STARTING, while
        // the last entry is the newest FEED_PROCESSED.
        assertEquals("net.mivorio.dev611268.app628292.intent.action.FEED_STARTING", broadcasts.get(0).getAction());
        Intent processed = broadcasts.get(broadcasts.size() - 1);
        assertEquals("net.mivorio.dev611268.app628292.intent.action.FEED_PROCESSED", processed.getAction());
        assertEquals(URL, processed.getStringExtra("URL"));
    }

    @Test
    public void servedFeedIsStoredAsTheChannelsItems() throws Exception {
        Feeds.write(folder.getRoot(), URL, "v1:One", "v2:Two", "v3:Three");
        long channelId = channel(URL);
        refresh(channelId);
        try (Cursor cursor = items(channelId)) {
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("v1", cursor.getString(1));
            assertEquals("One", cursor.getString(2));
            assertEquals("About One", cursor.getString(3));
            assertEquals("2024-01-20 10:00:00", cursor.getString(4));
            assertEquals("https://i1.ytimg.com/vi/v1/hqdefault.jpg", cursor.getString(5));
        }
        assertAnnounced();
        // Only the first ten characters, the yyyy-MM-dd part, are compared, so the seconds that
        // pass between the refresh and this check do not matter.
        assertEquals(DateUtils.formatNow().substring(0, 10), refreshDate(channelId).substring(0, 10));
    }

    @Test
    public void secondRunUpdatesKeptVideosAndRemovesDroppedOnes() throws Exception {
        long channelId = channel(URL);
        Feeds.write(folder.getRoot(), URL, "v1:One", "v2:Two", "v3:Three");
        refresh(channelId);
        long renamedId;
        try (Cursor cursor = items(channelId)) {
            // The query has no sort order, so position 1 is v2 only if rows come back in insert
            // order. The saved _id then shows that the second run updates that row in place rather
            // than deleting and re-inserting it.
            cursor.moveToPosition(1);
            renamedId = cursor.getLong(0);
        }
        // v3 is left out of this feed, and REMOVE_ITEMS_NOT_IN_FEED is true, so its row is
        // expected to be deleted, leaving 2.
        Feeds.write(folder.getRoot(), URL, "v1:One", "v2:Two renamed");
        refresh(channelId);
        try (Cursor cursor = items(channelId)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToPosition(1);
            assertEquals(renamedId, cursor.getLong(0));
            assertEquals("Two renamed", cursor.getString(2));
        }
    }

    @Test
    public void unreachableOrMalformedFeedStoresNothingButStillFinishes() throws Exception {
        long channelId = channel(URL);
        // No UCtest.xml exists yet, so the server answers 404, yet both broadcasts must still be
        // sent.
        refresh(channelId);
        assertAnnounced();
        // The XML is cut off inside an open tag, so parsing fails even though the fetch succeeds.
        Files.write(new File(folder.getRoot(), "UCtest.xml").toPath(), "<feed><entry><yt:videoId>".getBytes());
        refresh(channelId);
        assertAnnounced();
        try (Cursor cursor = items(channelId)) {
            assertEquals(0, cursor.getCount());
        }
        // Neither failed run may record a refresh date.
        assertNull(refreshDate(channelId));
    }

    @Test
    public void sameChannelLinkKeepsItsId() {
        long first = channel(URL);
        assertEquals(first, channel(URL));
        Uri uri = ContentUris.withAppendedId(FeedContract.ChannelColumns.CONTENT_URI, first);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }
}

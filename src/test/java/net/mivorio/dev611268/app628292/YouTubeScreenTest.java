/*
 * Checks the YouTube screens against a local feed server that serves the temporary folder, with
 * url set to the Youtube152928 screen's feed. Tests open screens with Robolectric, read which
 * services they started, run YouTubeService by hand when rows are needed, and send FEED_STARTING
 * and FEED_PROCESSED broadcasts themselves to stand in for the service. The tests cover the list
 * and its click, when opening a screen or the menu starts a refresh, a refresh in flight blocking
 * another, each screen refreshing its own feed, and the link action.
 */
package net.mivorio.dev611268.app628292;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class YouTubeScreenTest {
    private static final String PACKAGE = "net.mivorio.dev611268.app628292";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Application app;
    private String url;

    @Before
    public void serve() throws Exception {
        // A new server per test serves that test's own temporary folder, so one test's feeds do
        // not carry into the next.
        server = FeedServer.start(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        url = app.getString(R.string.Youtube152928_youtube_feed_url);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The service intents that screens started since the last call. */
    private Intent lastStartedService() {
        Intent last = null;
        // Drains the queue, so the next call sees only services started afterwards; returns null
        // when none were started.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    private void channelUpdated(Date lastUpdate) {
        ContentValues values = new ContentValues();
        // The channel row is keyed by the feed URL as its link, and its title is simply the URL.
        values.put("title", url);
        values.put("link", url);
        // The date is stored as DateUtils text, the form the provider keeps for dates.
        values.put("last_update", DateUtils.format(lastUpdate));
        app.getContentResolver().insert(FeedContract.ChannelColumns.CONTENT_URI, values);
    }

    private void idle() throws InterruptedException {
        // 20 rounds of idling with 20 ms sleeps give the loader and posted work about 0.4 seconds.
        for (int n = 0; n < 20; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void broadcast(String action) throws InterruptedException {
        // Imitates the service's broadcasts, with the URL extra that YouTubeService puts on them.
        app.sendBroadcast(new Intent(PACKAGE + ".intent.action." + action).putExtra("URL", url));
        idle();
    }

    @Test
    public void openedScreenShowsItsTitleAndTheServedVideos() throws Exception {
        // The first entry gets the latest pubdate, so v1 becomes row 0 once items sort newest
        // first.
        Feeds.write(folder.getRoot(), url, "v1:One", "v2:Two", "v3:Three");
        Youtube152928 screen = Robolectric.buildActivity(Youtube152928.class).setup().get();
        Robolectric.buildIntentService(YouTubeService.class, lastStartedService()).create().handleIntent();
        idle();
        assertEquals("YouTube Channel 1", screen.getActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Clicking the top row opens v1's watch page through UrlLauncher.
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.youtube.com/watch?v=v1", opened.getDataString());
    }

    @Test
    public void openingRefreshesOnlyAfterFiveMinutesButTheMenuAlways() {
        // A channel updated one minute ago counts as fresh, so opening the screen must start no
        // service.
        channelUpdated(new Date(System.currentTimeMillis() - 60 * 1000));
        Youtube152928 screen = Robolectric.buildActivity(Youtube152928.class).setup().get();
        assertNull(lastStartedService());
        // The refresh menu item starts a service regardless of age and asks it to remove items
        // missing from the feed.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent service = lastStartedService();
        assertEquals(url, service.getStringExtra("URL"));
        assertTrue(service.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));

        channelUpdated(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        Robolectric.buildActivity(Youtube152928.class).setup();
        // Opening a screen with a stamp older than five minutes must start a refresh.
        assertNotNull(lastStartedService());
    }

    @Test
    public void refreshInFlightBlocksAnotherUntilProcessed() throws Exception {
        Youtube152928 screen = Robolectric.buildActivity(Youtube152928.class).setup().get();
        // No channel row exists yet, so opening the screen starts a refresh at once.
        assertNotNull(lastStartedService());
        // While that refresh is in flight, a forced refresh starts nothing.
        screen.refreshFeed(true);
        assertNull(lastStartedService());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // FEED_STARTING puts a progress action view on the refresh item, and FEED_PROCESSED
        // removes it.
        broadcast("FEED_STARTING");
        assertNotNull(refresh.getActionView());
        broadcast("FEED_PROCESSED");
        assertNull(refresh.getActionView());
        // By now the channel row for the URL holds a non-empty last_update.
        try (Cursor cursor = app.getContentResolver().query(FeedContract.ChannelColumns.CONTENT_URI,
                new String[] { "last_update" }, "link=?", new String[] { url }, null)) {
            cursor.moveToFirst();
            assertFalse(cursor.getString(0).isEmpty());
        }
        // After FEED_PROCESSED, a forced refresh goes through again.
        screen.refreshFeed(true);
        assertNotNull(lastStartedService());
    }

    @Test
    public void eachScreenRefreshesItsOwnFeed() {
        ActivityController<Youtube152928> first = Robolectric.buildActivity(Youtube152928.class).setup();
        // The first screen is paused while the second opens and starts a refresh for its own feed,
        // which the following lastStartedService call discards.
        first.pause();
        Robolectric.buildActivity(Youtube152929.class).setup();
        lastStartedService();
        first.resume();
        // Resuming the first screen refreshes its own URL, not the one the second screen used.
        assertEquals(url, lastStartedService().getStringExtra("URL"));
    }

    @Test
    public void linkActionOpensItsUrl() {
        // runIntent runs on a new instance with the application as context, which UrlLauncher's
        // NEW_TASK flag allows to start an activity; the opened intent must view the
        // Youtube154671_url string.
        new Youtube154671().runIntent(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(app.getString(R.string.Youtube154671_url), opened.getDataString());
    }
}

/*
 * Shows the items of one feed URL in a RecyclerView, backed by a content provider, and keeps that
 * feed refreshed through YouTubeService. refreshFeed looks up the channel row, decides whether a
 * refresh is due, registers a response receiver and starts the service. FEED_STARTING and
 * FEED_PROCESSED broadcasts for this screen's URL switch a progress view on the refresh menu item;
 * completion stamps the channel's last_update. Loader 1 queries the channel's items into the
 * adapter. onPause tears down receivers and the service, and onResume registers them again and
 * re-checks the feed.
 */
package net.mivorio.dev611268.app628292;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses supply the adapter, the feed URL, how old items are cleared and what happens when a
 * refresh stops; the loader callbacks use raw types and cast the data to Cursor.
 */
public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks {

    protected RecyclerView.LayoutManager mLayoutManager;
    protected AspectRatioConfig mAdapter;
    protected RecyclerView mRecyclerView;
    /**
     * This screen's own feed URL, set in onCreate; both receivers compare against it.
     */
    private String mFeedUrl;
    private MenuItem mMenuItemRefresh;
    private boolean mProgressPending;
    private YouTubeResponseReceiver mResponseReceiver;
    private YouTubeStartReceiver mStartReceiver;
    /**
     * Stays -1 until refreshFeed reads the channel row; onCreateLoader builds its selection from
     * it, which is why onCreate refreshes before starting the loader.
     */
    private long mChannelId = -1;
    @SuppressWarnings("unused")
    private int reserved0 = 0;
    @SuppressWarnings("unused")
    private int reserved1 = 0;
    @SuppressWarnings("unused")
    private int reserved2 = 0;
    @SuppressWarnings("unused")
    private int reserved3 = 0;
    /**
     * Position of this class in the activity_000_classes array, or -1 when no entry matches.
     */
    int activityIndex = -1;

    protected abstract AspectRatioConfig createAdapter();

    protected abstract String getFeedUrl();

    protected abstract void clearOldItems();

    protected abstract void onRefreshStopped();

    /**
     * Nulling the field matters: refreshFeed treats a non-null response receiver as a refresh
     * already in flight and returns early.
     */
    protected final void unregisterResponseReceiver() {
        if (mResponseReceiver != null) {
            unregisterReceiver(mResponseReceiver);
            mResponseReceiver = null;
        }
    }

    /**
     * If the options menu has not been created yet, the request is remembered in mProgressPending
     * and onCreateOptionsMenu applies it later.
     */
    protected final void showProgress() {
        if (mMenuItemRefresh != null) {
            MenuItemCompat.setActionView(mMenuItemRefresh, R.layout.actionbar_indeterminate_progress);
            mProgressPending = false;
        } else {
            mProgressPending = true;
        }
    }

    /**
     * onRefreshStopped runs even when there is no menu item, so subclasses hear about every stop,
     * including the one from onPause.
     */
    protected final void hideProgress() {
        if (mMenuItemRefresh != null) {
            MenuItemCompat.setActionView(mMenuItemRefresh, null);
        }
        onRefreshStopped();
        mProgressPending = false;
    }

    public final void refreshFeed(boolean manualRefresh) {
        // Returns without doing anything while a refresh is in flight or when this screen has no
        // feed URL.
        if (mResponseReceiver != null || mFeedUrl == null || mFeedUrl.equals("")) {
            return;
        }
        boolean requiresRefresh = false;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", mFeedUrl);
        values.put("link", mFeedUrl);
        // The channel row is written with the URL as both title and link, then the row at the
        // returned URI is read back; its id becomes mChannelId.
        Uri uri = resolver.insert(FeedContract.ChannelColumns.CONTENT_URI, values);
        String now = DateUtils.formatNow();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            mChannelId = ContentUris.parseId(uri);
            requiresRefresh = true;
            // A manual refresh skips the age check, so requiresRefresh stays true whenever the row
            // was found.
            if (!manualRefresh) {
                String last_update = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                if (last_update != null && !last_update.equals("")) {
                    Date lastUpdateDate = DateUtils.parse(last_update);
                    if (lastUpdateDate != null) {
                        // automatic refreshes only happen once the last update is more than five minutes old
                        Calendar minimumCheckTime = Calendar.getInstance();
                        minimumCheckTime.setTime(lastUpdateDate);
                        minimumCheckTime.add(Calendar.MINUTE, 5);
                        Date minimumCheckDate = minimumCheckTime.getTime();
                        Date now_date = DateUtils.parse(now);
                        // Starting at -1 means a refresh goes ahead if either date fails to parse.
                        // Example: last update 10:00 gives a minimum of 10:05; at 10:03 compare is
                        // positive and nothing happens, at exactly 10:05 it is zero and still
                        // nothing happens, and at 10:06 it is negative and a refresh starts. An
                        // empty or unparsable last_update also leaves requiresRefresh true.
                        int compare = -1;
                        if (minimumCheckDate != null && now_date != null) {
                            compare = minimumCheckDate.compareTo(now_date);
                        }
                        requiresRefresh = compare < 0;
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Only automatic refreshes clear old items first; a manual refresh keeps the current list
        // while the service runs.
        if (requiresRefresh) {
            if (!manualRefresh) {
                clearOldItems();
            }
            IntentFilter statusIntentFilter = new IntentFilter(
                    "net.mivorio.dev611268.app628292.intent.action.FEED_PROCESSED");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mResponseReceiver = new YouTubeResponseReceiver();
            registerReceiver(mResponseReceiver, statusIntentFilter);
            values = new ContentValues();
            // last_update is emptied while the service works, so if the screen pauses before
            // completion, the next automatic check sees an empty value and refreshes again.
            values.put("last_update", "");
            resolver.update(FeedContract.ChannelColumns.CONTENT_URI, values, "_id=?", new String[] { "" + mChannelId });
            Intent service_intent = new Intent(this, YouTubeService.class);
            service_intent.putExtra("URL", mFeedUrl);
            service_intent.putExtra("CHANNEL_ID", mChannelId);
            // The service receives the URL, the channel id and a flag to drop items that are no
            // longer in the feed.
            service_intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(service_intent);
        } else {
            unregisterResponseReceiver();
        }
    }

    /**
     * Does nothing if the receiver is already registered, so onCreate and onResume can both call
     * it.
     */
    private void registerStartReceiver() {
        if (mStartReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "net.mivorio.dev611268.app628292.intent.action.FEED_STARTING");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mStartReceiver = new YouTubeStartReceiver();
            registerReceiver(mStartReceiver, statusIntentFilter);
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feed URLs are ignored, so only this screen's refresh shows
            // progress here.
            if (url != null && url.equals(mFeedUrl)) {
                showProgress();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("net.mivorio.dev611268.app628292.intent.action.FEED_STARTING")) {
                showProgress();
            } else if (url != null && url.equals(mFeedUrl)) {
                // A STARTING extra marks work in progress. Otherwise the refresh is done: progress
                // is hidden, the receiver is removed so later refreshes can run, and last_update
                // is set to now, which starts the five-minute window again.
                if (starting) {
                    showProgress();
                } else {
                    hideProgress();
                    unregisterResponseReceiver();
                    String now = DateUtils.formatNow();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    resolver.update(FeedContract.ChannelColumns.CONTENT_URI, values, "_id=?", new String[]{"" + mChannelId});
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedUrl = getFeedUrl();
        // Matches the full class name against the package name plus a dot plus each entry; for
        // example, entry "Foo" in package p matches class p.Foo.
        if (activityIndex == -1) {
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String appId = this.getPackageName() + '.';
            for (int n = 0; n < activities.length; n++) {
                if (className.equals(appId + activities[n])) {
                    activityIndex = n;
                    break;
                }
            }
        }
        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = createAdapter();
        if(mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        // The start receiver is registered before refreshFeed starts the service, so a starting
        // broadcast is not missed. When onResume follows, its own refreshFeed returns early while
        // the response receiver from this call is still registered.
        registerStartReceiver();
        refreshFeed(false);
        // Without a URL no loader starts and the adapter stays empty.
        if (mFeedUrl != null && !mFeedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }
        LinearLayout ads = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, ads);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] mProjection =
                {
                        "_id",
                        "title",
                        "video_id",
                        "description",
                        "pubdate",
                        "thumb"
                };
        String mSelectionClause = "channel_id = ?";
        String mChannelIdString = Long.toString(mChannelId);
        String[] mSelectionArgs = { mChannelIdString };
        // Refresh times are stored per channel under the channel id as key; when one exists, only
        // items whose last_update is at or after it are selected.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev611268.app628292.YouTubeRefreshDates",
                Context.MODE_PRIVATE);
        String lastRefreshTime = null;
        if (prefs != null) {
            lastRefreshTime = prefs.getString(mChannelIdString, null);
        }
        if (lastRefreshTime != null) {
            mSelectionClause += " AND last_update >= ?";
            mSelectionArgs = new String[] { mChannelIdString, lastRefreshTime };
        }
        // No sort order is given, so the rows come back in the provider's default order.
        return new android.support.v4.content.CursorLoader(this,
                FeedContract.ItemColumns.CONTENT_URI,
                mProjection,
                mSelectionClause,
                mSelectionArgs,
                null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is saved so showProgress and hideProgress can change its action view,
        // and any progress requested before the menu existed is shown now.
        mMenuItemRefresh = menu.findItem(R.id.refresh);
        if (mProgressPending) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only loader 1 feeds the adapter; other ids are ignored.
        switch (loader.getId()) {
            case 1: {
                if (mAdapter != null) mAdapter.swapCursor(cursor);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Swapping in null lets go of the old cursor when the loader is reset.
        if (mAdapter != null) mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // A manual refresh skips the five-minute check and does not clear old items.
                refreshFeed(true);
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing drops both receivers, hides progress and stops the service; an interrupted
        // refresh leaves last_update empty, so onResume refreshes again.
        if (mStartReceiver != null) {
            unregisterReceiver(mStartReceiver);
            mStartReceiver = null;
        }
        unregisterResponseReceiver();
        hideProgress();
        Intent service_intent = new Intent(this, YouTubeService.class);
        stopService(service_intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/*
 * Runs one refresh per intent on the IntentService worker thread. onHandleIntent announces the
 * start, download fetches the feed over HTTP, parse turns its Atom entries into item rows, and
 * store writes them through FeedProvider. On success the refresh start time is saved per channel
 * id in shared preferences. The closing broadcast is sent whether or not the refresh worked, so a
 * listener waiting for it is always told.
 */
package net.mivorio.dev611268.app628292;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a channel's YouTube feed, stores its entries as the channel's items and announces
 * FEED_STARTING and FEED_PROCESSED with the feed's URL.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";
    /**
     * parse compares against this namespace to tell an entry's Atom title from media:title,
     * because both have the local name title once namespaces are processed.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public YouTubeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without the extra the id is -1, and the items and the preference are keyed "-1".
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        sendBroadcast(new Intent("net.mivorio.dev611268.app628292.intent.action.FEED_STARTING").putExtra("URL", url));
        // Taken before the download, so the saved refresh date is the moment the refresh began.
        String start = DateUtils.formatNow();
        try {
            List<ContentValues> entries = download(url);
            store(channelId, entries, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
            // Reached only when download and store both finish; a failed refresh leaves the
            // previous date in place.
            getSharedPreferences("net.mivorio.dev611268.app628292.YouTubeRefreshDates", Context.MODE_PRIVATE)
                    .edit().putString(Long.toString(channelId), start).apply();
        } catch (IOException | XmlPullParserException e) {
            // Only I/O and XML errors are logged and absorbed; any other exception still passes
            // through finally, which sends FEED_PROCESSED.
            Log.w(TAG, "Feed not read: " + url, e);
        } finally {
            sendBroadcast(new Intent("net.mivorio.dev611268.app628292.intent.action.FEED_PROCESSED")
                    .putExtra("URL", url).putExtra("STARTING", false));
        }
    }

    private void store(long channelId, List<ContentValues> entries, boolean removeItemsNotInFeed) {
        ContentResolver resolver = getContentResolver();
        String channel = Long.toString(channelId);
        String now = DateUtils.formatNow();
        // args holds the channel id followed by every video id in feed order, matching the
        // delete's placeholders. For example, three entries give channel_id=? AND video_id NOT IN
        // (?,?,?) with [channel, v1, v2, v3].
        List<String> args = new ArrayList<>(Collections.singletonList(channel));
        for (ContentValues values : entries) {
            String videoId = values.getAsString("video_id");
            args.add(videoId);
            values.put("channel_id", channelId);
            // Every item from one refresh gets the same last_update stamp.
            values.put("last_update", now);
            String[] item = { channel, videoId };
            // The row is updated first and inserted only when no row has this channel and video
            // id, so a video seen again keeps its row and _id.
            if (resolver.update(FeedContract.ItemColumns.CONTENT_URI, values, "channel_id=? AND video_id=?", item) == 0) {
                resolver.insert(FeedContract.ItemColumns.CONTENT_URI, values);
            }
        }
        if (removeItemsNotInFeed) {
            String[] marks = new String[entries.size()];
            Arrays.fill(marks, "?");
            resolver.delete(FeedContract.ItemColumns.CONTENT_URI,
                    "channel_id=? AND video_id NOT IN (" + String.join(",", marks) + ")", args.toArray(new String[0]));
        }
    }

    private static List<ContentValues> download(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 15 seconds, and a stall past it surfaces as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is treated as an I/O error, so store is skipped and
                // the existing items stay.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect();
        }
    }

    /**
     * Reads the entries of a YouTube Atom feed: video id, title, published date, and the media
     * group's description and thumbnail URL.
     */
    private static List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<>();
        ContentValues entry = null;
        // entry is non-null only between an entry start tag and its end tag, so feed-level
        // elements, such as the channel's own title, are skipped.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // This is checked before the START_TAG filter below, which would otherwise skip end
            // tags. Entries that never received a video id are dropped.
            if (event == XmlPullParser.END_TAG && parser.getName().equals("entry") && entry != null) {
                if (entry.getAsString("video_id") != null) {
                    entries.add(entry);
                }
                entry = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("entry")) {
                entry = new ContentValues();
            } else if (entry == null) {
                continue;
            } else if (name.equals("videoId")) {
                // nextText consumes the element's text and its end tag, so the loop resumes after
                // the element.
                entry.put("video_id", parser.nextText());
            } else if (name.equals("title") && ATOM.equals(parser.getNamespace())) {
                entry.put("title", parser.nextText());
            } else if (name.equals("published")) {
                entry.put("pubdate", pubdate(parser.nextText()));
            } else if (name.equals("description")) {
                entry.put("description", parser.nextText());
            } else if (name.equals("thumbnail")) {
                // thumbnail is an empty element that carries the URL as an attribute. When several
                // appear in one entry, the last one wins.
                entry.put("thumb", parser.getAttributeValue(null, "url"));
            }
        }
        return entries;
    }

    private static String pubdate(String published) {
        try {
            // XXX accepts offsets such as +00:00 or Z, and the time is shifted to UTC; for
            // example, T10:00:00+02:00 is stored as 08:00:00 on the same day.
            return DateUtils.format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(published));
        } catch (ParseException e) {
            // Unparseable text is stored as received and then sorts by its raw characters among
            // the formatted dates.
            return published;
        }
    }
}

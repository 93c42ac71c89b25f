/*
 * Holds the provider authority and the two collection URIs. FeedProvider matches these paths, and
 * a single channel is addressed by appending its id to the channels URI.
 */
package net.mivorio.dev611268.app628292;

import android.net.Uri;

/**
 * The URIs of the feed provider: channels and their items.
 */
public final class FeedContract {
    public static final String AUTHORITY = "net.mivorio.dev611268.app628292.feeds";

    private FeedContract() {
    }

    public static final class ChannelColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}

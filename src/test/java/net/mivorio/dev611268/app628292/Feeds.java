/*
 * Builds an Atom document shaped like the feeds YouTubeService.parse reads. It writes the document
 * to <channel>.xml in the given folder, where channel is the part of the feed URL after
 * channel_id=, so the URL must contain that key.
 */
package net.mivorio.dev611268.app628292;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes a YouTube Atom feed for a feed URL into the folder that FeedServer serves.
 */
final class Feeds {

    private Feeds() {
    }

    /**
     * Each entry is "videoId:title"; the first entry is the newest.
     */
    static void write(File folder, String feedUrl, String... entries) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed"
                + " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>\n");
        for (int n = 0; n < entries.length; n++) {
            // Only the first two colon-separated parts are used, so titles must not contain
            // colons. Text is inserted unescaped, so it must also avoid XML special characters.
            String[] entry = entries[n].split(":");
            // Entry n is published on day 20 - n of the month; for example, three entries get days
            // 20, 19 and 18, so a newest-first list keeps the argument order.
            xml.append("<entry><yt:videoId>").append(entry[0]).append("</yt:videoId><title>").append(entry[1])
                    .append("</title><published>2024-01-").append(20 - n).append("T10:00:00+00:00</published>")
                    .append("<media:group><media:title>").append(entry[1]).append("</media:title>")
                    .append("<media:thumbnail url=\"https://i1.ytimg.com/vi/").append(entry[0])
                    .append("/hqdefault.jpg\"/><media:description>About ").append(entry[1])
                    .append("</media:description></media:group></entry>\n");
        }
        xml.append("</feed>\n");
        String channel = feedUrl.substring(feedUrl.indexOf("channel_id=") + "channel_id=".length());
        Files.write(new File(folder, channel + ".xml").toPath(), xml.toString().getBytes("UTF-8"));
    }
}

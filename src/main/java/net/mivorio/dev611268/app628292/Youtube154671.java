/*
 * Reads the Youtube154671_url string resource through the application context and passes it to
 * UrlLauncher.launchUrl, doing nothing when the string is null or empty.
 */
package net.mivorio.dev611268.app628292;

import android.content.Context;

public class Youtube154671 {
    public void runIntent(Context context) {
        String urlString = context.getApplicationContext().getResources().getString(R.string.Youtube154671_url);
        if (urlString != null && !urlString.equals("")) {
            UrlLauncher.launchUrl(context, urlString);
        }
    }
}

/*
 * Opens a URL with an ACTION_VIEW intent in whichever app handles it. When no app does,
 * startActivity's ActivityNotFoundException reaches the caller.
 */
package net.mivorio.dev611268.app628292;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlLauncher {

    private UrlLauncher() {
    }

    public static void launchUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The caller may pass the application's context, which starts no activity in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

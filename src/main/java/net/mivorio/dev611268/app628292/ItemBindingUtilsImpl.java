/*
 * Implements ItemBindingUtils. Texts are set at once, while images are fetched on AsyncTask's
 * thread pool and handed back to the view's thread with post. The view's tag holds the URL it last
 * asked for, so a late download meant for an older row is dropped.
 */
package net.mivorio.dev611268.app628292;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Sets a row's texts, and downloads its image off the main thread. Empty values hide their view.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils {

    @Override
    public void bindText(TextView view, String text) {
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        // The text is set even when the view is hidden, so no old text is left behind for a later
        // bind.
        view.setText(text);
    }

    @Override
    public void bindImage(final ImageView view, final String url) {
        // Clearing first keeps a recycled view from showing the previous row's image while the new
        // one loads.
        view.setImageDrawable(null);
        // The tag is set even for an empty URL, so any earlier download for this view no longer
        // matches it.
        view.setTag(url);
        boolean empty = url == null || url.isEmpty();
        view.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // The row keeps no image.
                }
                final Bitmap image = bitmap;
                // Views may only be changed on their own thread, hence the post.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row may show another video by now.
                        if (image != null && url.equals(view.getTag())) {
                            view.setImageBitmap(image);
                        }
                    }
                });
            }
        });
    }
}

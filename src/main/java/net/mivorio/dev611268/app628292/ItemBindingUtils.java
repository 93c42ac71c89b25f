/*
 * Lets the list adapter fill a row's text and image views through whichever binding the activity
 * supplies.
 */
package net.mivorio.dev611268.app628292;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fills the views of a list row.
 */
public interface ItemBindingUtils {

    void bindText(TextView view, String text);

    void bindImage(ImageView view, String url);
}

/*
 * Adapts a cursor of feed items to a RecyclerView. swapCursor installs the rows,
 * onCreateViewHolder inflates a row and fixes its thumbnail height, and onBindViewHolder moves the
 * cursor to the position and hands each column to the activity's ItemBindingUtils. Each holder
 * remembers the video id it was last bound to, and a tap opens that video's watch page through
 * UrlLauncher. The cursor is shared by all binds, so every bind repositions it before reading.
 */
package net.mivorio.dev611268.app628292;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The list of a channel's videos over the loader's cursor, each thumbnail shown at the given
 * "width:height" ratio of the screen's width.
 */
public class AspectRatioConfig extends RecyclerView.Adapter<AspectRatioConfig.ViewHolder> {
    private final MivorioActivity mActivity;
    private final int mThumbHeight;
    private Cursor mCursor;

    public AspectRatioConfig(MivorioActivity activity, String aspectRatio) {
        mActivity = activity;
        String[] ratio = aspectRatio.split(":");
        // The height is the width times the second number divided by the first, in integer math.
        // For example, a screen 1080 pixels wide with "16:9" gives 1080 * 9 / 16 = 607 pixels.
        // Text without a colon fails with ArrayIndexOutOfBoundsException, and a first number of
        // zero fails with ArithmeticException.
        mThumbHeight = activity.getResources().getDisplayMetrics().widthPixels
                * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
    }

    /**
     * Shows the rows of the given cursor. The old cursor is not closed: the loader owns it.
     */
    public void swapCursor(Cursor cursor) {
        // A null cursor is allowed and makes the list empty. Every row is rebound, because
        // notifyDataSetChanged reports no finer change.
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_item, parent, false);
        // The height is set once per inflated row; holders are reused, so every row bound later
        // keeps it.
        view.findViewById(R.id.thumb).getLayoutParams().height = mThumbHeight;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // string() reads whichever row the cursor sits on, so this move must come first.
        mCursor.moveToPosition(position);
        ItemBindingUtils binding = mActivity.getItemBindingUtils();
        binding.bindText(holder.title, string("title"));
        binding.bindText(holder.date, string("pubdate"));
        binding.bindText(holder.description, string("description"));
        binding.bindImage(holder.thumb, string("thumb"));
        holder.videoId = string("video_id");
    }

    private String string(String column) {
        // A missing column throws IllegalArgumentException instead of giving index -1.
        return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumb;
        final TextView title;
        final TextView date;
        final TextView description;
        /**
         * This is set on every bind, so a recycled holder always opens the video it currently
         * shows.
         */
        String videoId;

        ViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.thumb);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            UrlLauncher.launchUrl(mActivity, "https://www.youtube.com/watch?v=" + videoId);
        }
    }
}

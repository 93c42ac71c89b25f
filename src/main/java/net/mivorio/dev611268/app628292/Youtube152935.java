/*
 * Runs a YouTube feed screen on top of YouTubeActivityBase, supplying its layout, toolbar title,
 * feed URL resource, options menu and a 16:9 AspectRatioConfig. A pull on the swipe container
 * calls refreshFeed(true), clearOldItems shows the refresh spinner, and onRefreshStopped hides it.
 */
package net.mivorio.dev611268.app628292;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

/**
 * YouTube activity.
 */
public class Youtube152935 extends YouTubeActivityBase {
    /**
     * Stays null when the layout has no view with id swipe_container, and every use below checks
     * for that.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so it is created on the first getItemBindingUtils call and then shared by every
     * instance of this class.
     */
    private static ItemBindingUtilsImpl itemBindingUtils;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "YouTube";
	}

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.youtube_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Youtube152935_activity_title);
        // Looked up only after super.onCreate returns; when it is absent, no refresh listener is
        // set and both spinner methods do nothing.
        refreshLayout = findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshFeed(true);
                }
            });
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are inflated before delegating, so the base class sees them in the menu, and
		// its return value decides whether the menu is shown.
		getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Youtube152935_youtube_feed_url);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected final AspectRatioConfig createAdapter() {
        // Builds a new config on each call, fixed to the ratio string "16:9".
        return new AspectRatioConfig(this, "16:9");
    }

    @Override
    protected final void onRefreshStopped() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void clearOldItems() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }
}

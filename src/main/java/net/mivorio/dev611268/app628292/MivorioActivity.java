/*
 * Shared base for the app's screens. onCreate calls the subclass's setContentView hook and then,
 * when isToolbarEnabled says so, installs R.id.toolbar as the action bar, showing Up if
 * isParentReachable is true. The other abstract methods are hooks that each screen provides, and
 * getItemBindingUtils is what the list adapter uses to fill rows.
 */
package net.mivorio.dev611268.app628292;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and, when enabled, makes its Toolbar the action bar.
 */
public abstract class MivorioActivity extends FragmentActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    public abstract ItemBindingUtils getItemBindingUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById; otherwise the toolbar lookup finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            // With the toolbar enabled, the layout must contain a Toolbar with the id toolbar.
            setActionBar(findViewById(R.id.toolbar));
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back to the screen that opened this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentChecker {
        /**
         * Whether the screen that opened this one lies behind it in the task.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // isTaskRoot is true for the first activity of its task, which has nothing behind it.
            return !activity.isTaskRoot();
        }
    }
}

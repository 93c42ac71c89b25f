// Stand-in for the ad service, which is not rebuilt here: it loads no ad and hides the ad area.
package net.mivorio.dev611268.app628292;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdBanner {

    private AdBanner() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}

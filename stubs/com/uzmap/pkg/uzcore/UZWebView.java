/*
 * Stand-in for the APICloud engine's web view (com.uzmap.pkg.uzcore.UZWebView), which no registry
 * serves. The engine hands one to each module it creates; here it only carries the engine's window:
 * the Activity the modules run in and the RelativeLayout that inserted views go into.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.widget.RelativeLayout;

public class UZWebView {

    private final Activity activity;
    private final RelativeLayout window;

    public UZWebView(Activity activity) {
        this.activity = activity;
        this.window = new RelativeLayout(activity);
        activity.setContentView(window);
    }

    public Activity getActivity() {
        return activity;
    }

    public RelativeLayout getWindow() {
        return window;
    }
}

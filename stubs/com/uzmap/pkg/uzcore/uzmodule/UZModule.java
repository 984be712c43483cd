/*
 * Stand-in for the APICloud engine's module base class (com.uzmap.pkg.uzcore.uzmodule.UZModule),
 * which no registry serves. Only the members the modules call: their context, activities started
 * from the engine's window, views inserted into it, and the hooks the engine calls back.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    protected Activity mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        this.mContext = webView.getActivity();
    }

    public Context context() {
        return mContext;
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mContext.startActivityForResult(intent, requestCode);
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        webView.getWindow().addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        webView.getWindow().removeView(view);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onClean() {
    }
}

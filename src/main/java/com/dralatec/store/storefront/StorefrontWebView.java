/*
 * A WebView that loads the storefront page from a base path and, when loading finishes, marks the
 * storefront controller as initialized. Native code calls page functions through sendToJS, which
 * turns the call into a javascript: URL loaded on the main thread. show attaches the view
 * full-screen to an activity's content, and hide detaches it from whatever parent it has.
 */
package com.dralatec.store.storefront;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.store.DralatecApp;

import org.json.JSONObject;

/**
 * The web view that shows the storefront page and takes calls from the native side.
 */
public class StorefrontWebView extends WebView {

    /**
     * Read once by the constructor, so setSFBasePath only affects views built after it is called.
     */
    private static String sSFBasePath = "file:///android_asset/dralatec/storefront";

    public StorefrontWebView() {
        super(DralatecApp.getAppContext());
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                StorefrontController.getInstance().setStoreInitialized(true);
            }
        });
        loadUrl(sSFBasePath + "/index.html");
    }

    public static void setSFBasePath(String sfBasePath) {
        sSFBasePath = sfBasePath;
    }

    /**
     * Calls the page's function action with data, a JS literal ("" for none), on the main thread.
     */
    public void sendToJS(String action, String data) {
        // The data is pasted in unquoted, so it must already be valid JS; for example, action
        // changeViewToItem with data "sword" in quotes gives javascript:changeViewToItem("sword").
        final String url = "javascript:" + action + "(" + data + ")";
        // Posted to the main looper because a WebView must be driven from the UI thread, and
        // callers may be on other threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }

    public void sendToJS(String action, JSONObject data) {
        sendToJS(action, data.toString());
    }

    public void show(Activity activity) {
        // Detaching first matters: adding a view that already has a parent throws
        // IllegalStateException.
        hide();
        activity.addContentView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}

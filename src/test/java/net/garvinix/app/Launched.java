/*
 * Shared base for the activity tests. create() builds MainActivity from the launcher intent only
 * as far as the created state, and find() binds the fields to views by fixed child positions.
 * Tests call show() when they need the activity resumed and visible, and idle() to run posted
 * main-looper work after any action whose effect is posted.
 */
package net.garvinix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Creates MainActivity from the launcher's intent; show() brings it on screen. The test plays the
 * page's part through the WebView's clients.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Launched {
    /**
     * Kept so that show() and recreate() can move the same activity through its lifecycle.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    LaunchScreen launch;
    TextView retryBar;
    WebView web;
    BottomNavigation tabs;

    @Before public void create() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
        find();
        idle();
    }

    void show() {
        controller.start().resume().visible();
        idle();
    }

    void find() {
        activity = controller.get();
        // The content view's first child must hold the column at 0 and the launch screen at 1, and
        // the column's children 1 to 3 must be the retry bar, the WebView and the tabs. Reordering
        // the layout breaks these casts in every test.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) root.getChildAt(0);
        launch = (LaunchScreen) root.getChildAt(1);
        retryBar = (TextView) column.getChildAt(1);
        web = (WebView) column.getChildAt(2);
        tabs = (BottomNavigation) column.getChildAt(3);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Returns whichever client the activity set on the WebView, so tests call its callbacks
     * directly.
     */
    WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    /** The shown TextView under view whose text is text, or null. */
    static TextView find(View view, String text) {
        // A view that is not VISIBLE ends the search of its whole subtree, so a found view is one
        // whose visible ancestors lie below the starting view.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A minimal request that is never a redirect, always GET and has no headers. Only the URL, the
     * main-frame flag and the gesture vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

/*
 * Checks MainActivity's launch overlay, retry bar, bottom tabs, back handling and inset handling,
 * calling WebViewClient callbacks by hand to simulate load errors and page starts. Each test
 * starts from Launched's created but not yet shown activity. show() resumes it, so the page finish
 * and the first drawn frame can hide the launch screen.
 */
package net.garvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class LaunchTest extends Launched {
    /**
     * The URL that is loaded at launch and again by the launch screen's retry.
     */
    static final String ROOT = "https://portal.example/";

    @Test public void launchScreenHidesOnceThePortalHasLoadedAndDrawn() {
        // Before show() the overlay is visible and the root load has already been requested.
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertNotNull(find(launch, "كلية الهندسة التقنية"));
        assertEquals(ROOT, shadowOf(web).getLastLoadedUrl());
        show();
        assertEquals(View.GONE, launch.getVisibility());
    }

    @Test public void errorWhileLaunchingShowsRetryWhichLoadsTheRootAgain() {
        // A main-frame error during the launch keeps the overlay with its message even after the
        // activity is shown.
        client().onReceivedError(web, request(ROOT, true, false), null);
        show();
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertNotNull(find(launch, "تعذر الاتصال. تحقق من الإنترنت وأعد المحاولة."));
        assertEquals(View.VISIBLE, retryBar.getVisibility());
        // Navigating elsewhere first shows that the launch screen's retry loads ROOT, not the
        // current page.
        web.loadUrl(ROOT + "?p=profile");
        find(launch, "إعادة المحاولة").performClick();
        assertEquals(ROOT, shadowOf(web).getLastLoadedUrl());
        idle();
        assertEquals(View.GONE, launch.getVisibility());
        // Once the launch is over, an error shows the retry bar. Clicking it reloads the current
        // page once and hides the bar.
        client().onReceivedError(web, request(ROOT, true, false), null);
        retryBar.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, retryBar.getVisibility());
    }

    @Test public void slowLoadSslAndHttpErrorsKeepTheLaunchScreen() {
        // Advancing the looper by 30 s fires the slow-load timeout and its message.
        ShadowLooper.idleMainLooper(30_000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(find(launch, "التحميل يستغرق وقتاً أطول. يمكنك إعادة المحاولة."));
        boolean[] cancelled = {false};
        // The handler records cancel(), which proves the SSL error is cancelled rather than
        // proceeded.
        client().onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]);
        assertNotNull(find(launch, "تعذر الاتصال الآمن. أعد المحاولة لاحقاً."));
        // An HTTP 404 on the main frame also keeps the launch screen after show().
        client().onReceivedHttpError(web, request(ROOT, true, false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        show();
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertNotNull(find(launch, "الخدمة غير متاحة حالياً. أعد المحاولة لاحقاً."));
    }

    @Test public void tabsLoadTheirPagesAndEachPageHighlightsItsTab() {
        show();
        // Child 1 is the schedule tab, which loads ?p=daily-schedule.
        tabs.getChildAt(1).performClick();
        assertEquals(ROOT + "?p=daily-schedule", shadowOf(web).getLastLoadedUrl());
        idle();
        assertTrue(tabs.getChildAt(1).isSelected());
        // The login page selects tab 3 and clears tab 1, so only one tab is selected at a time.
        web.loadUrl(ROOT + "?p=login");
        idle();
        assertTrue(tabs.getChildAt(3).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
    }

    @Test public void tabRules() {
        String[] urls = {ROOT + "?p=home", "https://portal.example", ROOT + "?p=student-notebook", ROOT + "?p=my-devices", ROOT + "?p=profile", ROOT + "?p=news", "http://portal.example/?p=profile", "https://other.example/"};
        // -1 means no tab is selected. The bare origin without a slash maps to tab 0, and profile
        // and my-devices share tab 3. Plain http, another host and the unlisted news page select
        // none.
        int[] expected = {0, 0, 2, 3, 3, -1, -1, -1};
        for (int u = 0; u < urls.length; u++) {
            client().onPageStarted(web, urls[u], null);
            // The URL is the assertion message, so a failure names the case.
            for (int i = 0; i < 4; i++) assertEquals(urls[u], i == expected[u], tabs.getChildAt(i).isSelected());
        }
    }

    @Test public void backGoesBackInHistoryElseCloses() {
        show();
        web.loadUrl(ROOT + "?p=profile");
        // The first back returns to ROOT in history. The second has no history left and finishes
        // the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(ROOT, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void stateSurvivesRecreateAndTheKeyboardHidesTheTabs() {
        show();
        web.loadUrl(ROOT + "?p=student-notebook");
        idle();
        // recreate() builds new views, so find() must rebind every field before the checks.
        controller.recreate();
        find();
        idle();
        assertEquals(ROOT + "?p=student-notebook", web.getUrl());
        // Restored state brings back both the URL and the back history.
        assertTrue(web.canGoBack());
        View column = (View) web.getParent();
        // The IME inset of 700 exceeds the system bar's 48, so the tabs hide and the bottom
        // padding follows the keyboard.
        column.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700)).build());
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(700, column.getPaddingBottom());
        // Without the IME the tabs return and the padding falls back to the system bar's 48.
        column.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(48, column.getPaddingBottom());
    }
}

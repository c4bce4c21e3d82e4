/*
 * Checks how MainActivity's WebView clients handle navigation, popup windows, file uploads and
 * downloads. Tests call shouldOverrideUrlLoading, onCreateWindow, onShowFileChooser and the
 * download listener directly, with requests from Launched.request and params(). They then inspect
 * the started intents, toasts, loaded URLs and recorded DownloadManager requests.
 */
package net.garvinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends Launched {
    @Test public void trustedRules() {
        // The host match ignores case and treats the explicit default port 443 as the same origin.
        String[] stay = {"https://portal.example/?p=profile", "https://PORTAL.example:443/x"};
        // Plain http, another port, a host that only begins with the portal's name, and other
        // hosts are all overridden.
        String[] blocked = {"http://portal.example/", "https://portal.example:8443/", "https://portal.example.evil/", "https://other.example/"};
        for (String url : stay) assertFalse(url, client().shouldOverrideUrlLoading(web, request(url, true, true)));
        // These requests carry no gesture, so none may open outside the app, which the check on
        // 367 confirms.
        for (String url : blocked) assertTrue(url, client().shouldOverrideUrlLoading(web, request(url, true, false)));
        // Subframe navigations are never overridden, whatever their host.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://other.example/frame", false, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void linksLeaveTheAppOnlyOnAGestureAndOnlyForListedSchemes() {
        show();
        // With a gesture, an external https link leaves the app through ACTION_VIEW.
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://other.example/a", true, true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());
        // javascript: and file: are blocked even with a gesture, and tel: is blocked without one.
        // None of them starts an activity.
        for (String url : new String[] {"javascript:alert(1)", "file:///sdcard/a.txt"}) assertTrue(client().shouldOverrideUrlLoading(web, request(url, true, true)));
        assertTrue(client().shouldOverrideUrlLoading(web, request("tel:123", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without a user gesture or a message, no window is created and false is returned.
        assertFalse(chrome().onCreateWindow(web, false, false, null));
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, web.new WebViewTransport());
        // With a gesture, the popup WebView is handed back through the message's WebViewTransport.
        assertTrue(chrome().onCreateWindow(web, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        // The popup's first navigation is loaded in the main WebView instead, and the popup is
        // destroyed.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://portal.example/?p=news", true, true));
        assertEquals("https://portal.example/?p=news", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test public void uploadReturnsThePickedFilesOrNull() {
        show();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        // Returning true means the activity now owns the callback and must answer it.
        assertTrue(chrome().onShowFileChooser(web, first::add, params(new String[] {"image/*", "application/pdf"})));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[] {"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        // Multiple picks arrive as ClipData, and the callback receives them in order.
        ClipData clip = ClipData.newRawUri("files", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {a, b}, first.get(0));

        // ".pdf" is not a MIME type, so no MIME filter is put on the picker.
        chrome().onShowFileChooser(web, first::add, params(new String[] {".pdf"}));
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Intent.EXTRA_MIME_TYPES));
        chrome().onShowFileChooser(web, second::add, params(new String[0]));
        // Opening a new chooser while one is pending answers the pending callback with null.
        assertNull(first.get(1));
        // A cancelled pick also answers null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(second.get(0));
    }

    @Test public void portalDownloadsAreQueuedWithTheSessionAndOthersRefused() {
        show();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // The portal's cookie must be copied into the download request so that the session carries
        // over.
        CookieManager.getInstance().setCookie("https://portal.example", "session=s1");
        // The file name comes from Content-Disposition, and the user agent is passed through as a
        // header.
        shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/files/report.pdf", "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("https://portal.example/files/report.pdf", request.getUri().toString());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=s1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals("بدأ التنزيل إلى مجلد Downloads", ShadowToast.getTextOfLatestToast());

        // Downloads from other hosts are not queued, so the request count stays at 1 and a toast
        // explains why.
        shadowOf(web).getDownloadListener().onDownloadStart("https://other.example/x.pdf", "Agent/1", null, "application/pdf", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("افتح الرابط من المتصفح لتنزيله", ShadowToast.getTextOfLatestToast());
    }

    static WebChromeClient.FileChooserParams params(String[] accepts) {
        return new WebChromeClient.FileChooserParams() {
            // MODE_OPEN_MULTIPLE is why the picker allows multiple selections.
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return accepts; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}

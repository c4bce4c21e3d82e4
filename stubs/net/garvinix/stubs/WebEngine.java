/*
 * Stand-in for the Android System WebView engine, which these machines lack. It builds on
 * Robolectric's ShadowWebView and renders nothing and runs no script: a test plays the page's part.
 * What it adds of the engine:
 * - a page that loads (loadUrl, reload, going back, restoring state) is reported to the
 *   WebViewClient as started and then finished, and enters the history;
 * - postVisualStateCallback answers after the next frame;
 * - WebChromeClient.FileChooserParams.parseResult turns the picker's result into the picked URIs;
 * - web message listeners and document-start scripts are kept per WebView, and post() lets a test
 *   send a message as a page of a given origin would and read the replies;
 * - createPrintDocumentAdapter lays the page out as one blank PDF page of the chosen size.
 */
package net.garvinix.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.ViewTreeObserver;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    @RealObject private WebView view;
    private final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    private final List<String> startScripts = new ArrayList<>();

    public WebEngine() { performSuccessfulPageLoadClientCallbacks(); }

    @Implementation @Override protected void loadUrl(String url, Map<String, String> headers) { pushEntryToHistory(url); super.loadUrl(url, headers); }

    @Implementation @Override protected void reload() { super.reload(); loadCurrent(); }

    @Implementation @Override protected void goBack() { if (!canGoBack()) return; super.goBack(); loadCurrent(); }

    @Implementation @Override protected WebBackForwardList restoreState(Bundle state) {
        WebBackForwardList list = super.restoreState(state);
        if (list != null) loadCurrent();
        return list;
    }

    /** Loads the current history entry again, without a new entry. */
    private void loadCurrent() { if (getUrl() != null) super.loadUrl(getUrl(), null); }

    /** The frame's traversal runs the pre-draw listeners, then draws; the answer is posted after it. */
    @Implementation protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                view.post(() -> callback.onComplete(requestId));
                return true;
            }
        });
        view.invalidate();
    }

    @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        return new PrintDocumentAdapter() {
            private PrintAttributes.MediaSize size;
            @Override public void onLayout(PrintAttributes old, PrintAttributes next, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                size = next.getMediaSize();
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor dest, CancellationSignal cancel, WriteResultCallback callback) {
                try {
                    FileOutputStream out = new FileOutputStream(dest.getFileDescriptor());
                    out.write(pdf(size.getWidthMils() * 72 / 1000, size.getHeightMils() * 72 / 1000));
                    out.flush();
                    callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }

    /** One blank page of width by height points. */
    private static byte[] pdf(int width, int height) {
        String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + width + " " + height + "]>>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj").append(objects[i]).append("endobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static WebEngine of(WebView view) { return Shadow.extract(view); }

    /** The scripts that addDocumentStartJavaScript gave this WebView. */
    public static List<String> documentStartScripts(WebView view) { return of(view).startScripts; }

    /**
     * Sends data to the listener named name as a frame of origin would. The returned list collects
     * the replies sent through the JavaScriptReplyProxy.
     */
    public static List<String> post(WebView view, String name, String data, Uri origin, boolean mainFrame) {
        List<String> replies = new ArrayList<>();
        of(view).listeners.get(name).onPostMessage(view, new WebMessageCompat(data), origin, mainFrame, new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) { replies.add(new String(message, StandardCharsets.UTF_8)); }
        });
        return replies;
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        /** The intent's ClipData items, else its data, for RESULT_OK; null otherwise. */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            ClipData clip = data.getClipData();
            if (clip == null) return data.getData() == null ? null : new Uri[] { data.getData() };
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Messages {
        @Implementation protected static void addWebMessageListener(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            of(view).listeners.put(name, listener);
        }

        @Implementation protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            of(view).startScripts.add(script);
            return () -> of(view).startScripts.remove(script);
        }
    }
}

/*
 * Drives the page-to-app message bridge through WebEngine.post, sending JSON requests as the
 * portal's main frame would and reading the replies gathered from the reply proxy. A worker thread
 * handles the requests, so call() polls with await(), which sleeps and idles the main looper until
 * a reply arrives. send() chains the begin, two chunk and finish requests, carrying the transferId
 * from begin's result into the later ones. Each test then checks the intent, file, print job or
 * error that the bridge produced.
 */
package net.garvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.garvinix.stubs.PrintService;
import net.garvinix.stubs.WebEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** The test posts what native-bridge.js sends to the GarviNixNative listener. */
public class BridgeTest extends Launched {
    /**
     * The origin the bridge answers. Tests post from another origin or from a subframe to show
     * that those posts get no reply.
     */
    static final Uri PORTAL = Uri.parse("https://portal.example");

    /**
     * Returns the live list that replies are added to, possibly after this returns, so callers
     * must poll it rather than read it once.
     */
    List<String> post(String json, Uri origin, boolean mainFrame) { return WebEngine.post(web, "GarviNixNative", json, origin, mainFrame); }

    /** Posts json from the portal's main frame and waits for the reply. */
    JSONObject call(String json) throws Exception {
        List<String> replies = post(json, PORTAL, true);
        // If nothing arrives within the wait, replies.get(0) throws IndexOutOfBoundsException, so
        // the test fails instead of hanging.
        await(() -> !replies.isEmpty());
        return new JSONObject(replies.get(0));
    }

    /** Lets the worker thread and the main looper run until done holds, for up to 5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep cap the wait at about 5 s. Idling on each round runs
        // whatever the worker posted back to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
    }

    /** Sends "abc" then "def" with action, and answers the reply to finish. */
    JSONObject send(String action) throws Exception {
        // The JSON is lenient, with unquoted keys and single quotes. size 6 matches the two
        // three-byte chunks, so finish's byte count adds up.
        String id = call("{id:'1',type:'begin',name:'notes.txt',mime:'text/plain',action:'" + action + "',size:6}").getJSONObject("result").getString("transferId");
        assertTrue(call("{id:'2',type:'chunk',transferId:'" + id + "',data:'YWJj'}").getBoolean("ok"));
        assertTrue(call("{id:'3',type:'chunk',transferId:'" + id + "',data:'ZGVm'}").getBoolean("ok"));
        // finish's reply is returned unchecked so each test can assert its own outcome.
        return call("{id:'4',type:'finish',transferId:'" + id + "'}");
    }

    @Test public void aSharedFileOpensAChooserWithItsContentUri() throws Exception {
        show();
        // Checks that the bridge is installed as a document-start script, and the next line checks
        // that no script is evaluated after the load.
        assertTrue(WebEngine.documentStartScripts(web).get(0).contains("GarviNixNative"));
        assertNull("the document-start script alone installs the bridge", shadowOf(web).getLastEvaluatedJavascript());
        JSONObject reply = send("share");
        assertEquals("{\"id\":\"4\",\"ok\":true,\"result\":{}}", reply.toString());
        // The started activity is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(uri.toString().startsWith("content://net.garvinix.app.files/"));
        // Reading through the content resolver proves that the shared URI serves the six staged
        // bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("abcdef", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void aSavedFileIsCopiedToThePickedDocumentOneAtATime() throws Exception {
        show();
        assertTrue(send("download").getBoolean("ok"));
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("notes.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        // A second download, made while the first pick is still pending, is refused with an error
        // reply instead of a second picker.
        JSONObject second = send("download");
        assertEquals("تعذر فتح الملف", second.getJSONObject("error").getString("message"));
        File picked = File.createTempFile("picked", ".txt");
        Intent result = new Intent();
        result.setData(Uri.fromFile(picked));
        // The result arrives after the refused request, which shows that the first transfer was
        // kept and is the one copied into the picked file.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, result);
        // The copy runs off the main thread, so the wait holds until its toast appears.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("تم حفظ الملف", ShadowToast.getTextOfLatestToast());
        assertEquals("abcdef", Files.readString(picked.toPath()));
    }

    @Test public void sharedTextJoinsTextAndUrl() throws Exception {
        show();
        // shareText joins text and url with a newline, and title becomes the subject.
        assertTrue(call("{id:'t',type:'shareText',title:'Timetable',text:'Week 3',url:'https://portal.example/?p=daily-schedule'}").getBoolean("ok"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("مشاركة", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("Week 3\nhttps://portal.example/?p=daily-schedule", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Timetable", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test public void printSendsAnA4JobAndCallsThePageHookWhenDone() throws Exception {
        show();
        assertTrue(call("{id:'p',type:'print'}").getBoolean("ok"));
        // Shadow.extract returns the PrintService that recorded the job for this PrintManager.
        PrintService service = Shadow.extract(activity.getSystemService(PrintManager.class));
        assertEquals(PrintAttributes.MediaSize.ISO_A4, service.lastAttributes().getMediaSize());
        assertTrue(Files.readString(service.lastDocument().toPath()).startsWith("%PDF"));
        // After the job finishes, the page hook is evaluated behind a guard, so a page without the
        // hook does not throw.
        assertEquals("window.__garviNixAfterPrint&&window.__garviNixAfterPrint()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void badRequestsAreAnsweredWithErrorsAndForeignOnesIgnored() throws Exception {
        show();
        // The JSON is malformed and no id can be read, so the reply carries an empty id.
        assertEquals("{\"id\":\"\",\"ok\":false,\"error\":{\"message\":\"تعذرت العملية\"}}", call("{id:").toString());
        assertEquals("عملية غير متاحة", call("{id:'u',type:'open'}").getJSONObject("error").getString("message"));
        // Posts from a foreign origin, from a subframe, and with a 200,000-character pad all get
        // no reply at all.
        List<String> foreign = post("{id:'f',type:'open'}", Uri.parse("https://other.example"), true);
        List<String> subframe = post("{id:'s',type:'open'}", PORTAL, false);
        List<String> large = post("{id:'l',type:'open',pad:'" + "x".repeat(200_000) + "'}", PORTAL, true);
        // The three lists are checked only after this later request has been answered.
        String id = call("{id:'1',type:'begin',name:'a',mime:'text/plain',action:'share',size:0}").getJSONObject("result").getString("transferId");
        assertTrue(foreign.isEmpty() && subframe.isEmpty() && large.isEmpty());
        // The transfer has size 0, so finish needs no chunks. It is posted but not awaited.
        List<String> finish = post("{id:'2',type:'finish',transferId:'" + id + "'}", PORTAL, true);
        // Spins until the main looper has queued work. Calling onPageStarted before idle() means
        // the page change is seen before the finish result is delivered.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        client().onPageStarted(web, "https://portal.example/?p=profile", null);
        idle();
        // The pending finish is answered with the page-changed error and ok false.
        assertEquals("تغيرت الصفحة", new JSONObject(finish.get(0)).getJSONObject("error").getString("message"));
        assertFalse(new JSONObject(finish.get(0)).getBoolean("ok"));
    }
}

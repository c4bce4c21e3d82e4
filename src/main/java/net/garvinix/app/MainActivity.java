/*
 * Hosts one WebView locked to a single HTTPS portal host and connects it to Android features.
 * trusted() decides which navigations, file choosers, downloads, popups and bridge messages are
 * allowed; other links go to outside apps only on a user gesture. Pages post JSON requests to a
 * web message listener. handle() runs them on a single worker thread, streaming file chunks into
 * the TransferStore before sharing or saving, and answer() replies on the UI thread. A generation
 * counter, raised on every page start and on destroy, makes requests from earlier pages fail. A
 * launch screen covers the UI until the first trusted page has drawn, and shows an error on
 * failure or after 30 seconds.
 */
package net.garvinix.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
 /**
  * PICK and SAVE are request codes matched in onActivityResult. files holds the one pending
  * chooser callback, and saving holds the one transfer waiting for a create-document result.
  * worker is single-threaded, so bridge requests and transfers.close() run in the order they are
  * queued. generation is volatile because the worker thread reads it. trusted() accepts only https
  * on the exact portal host with the default port or 443, so null, http, other ports and
  * subdomains all fail.
  */
 private static final int PICK=41;private static final int SAVE=42;private WebView web;private ProgressBar progress;private TextView retry;private ValueCallback<Uri[]> files;private TransferStore transfers;private TransferStore.Entry saving;private BottomNavigation bottomNavigation;private LaunchScreen launchScreen;private boolean launching=true,launchError=false;private final Handler launchHandler=new Handler(Looper.getMainLooper());private final ExecutorService worker=Executors.newSingleThreadExecutor();private String bridge="";private boolean nativeReady=false;private String[]pendingDownload;private volatile long generation=0;private static boolean trusted(Uri u){return u!=null&&"https".equalsIgnoreCase(u.getScheme())&&"portal.example".equalsIgnoreCase(u.getHost())&&(u.getPort()==-1||u.getPort()==443);}
 /**
  * Stacks a vertical column (6px progress bar, hidden retry label, WebView with weight 1, bottom
  * navigation) under the launch screen in a FrameLayout. On API 30+ the bottom padding is the
  * larger of the bar and keyboard insets, so with bars 48 and keyboard 900 the padding is 900, the
  * WebView shrinks above the keyboard and the navigation hides. Tab indexes 0–3 map to the URLs
  * that tab() maps back. Launch-screen retry clears the error, loads home and restarts the
  * timeout.
  */
 @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setBackgroundColor(Color.rgb(7,61,123));r.setOnApplyWindowInsetsListener((v,i)->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets bars=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());Insets keyboard=i.getInsets(WindowInsets.Type.ime());v.setPadding(bars.left,bars.top,bars.right,Math.max(bars.bottom,keyboard.bottom));if(bottomNavigation!=null)bottomNavigation.setVisibility(keyboard.bottom>0?View.GONE:View.VISIBLE);return WindowInsets.CONSUMED;}v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i.consumeSystemWindowInsets();});progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);r.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,6));retry=new TextView(this);retry.setText("تعذر الاتصال — اضغط لإعادة المحاولة");retry.setTextColor(Color.WHITE);retry.setGravity(Gravity.CENTER);retry.setPadding(10,16,10,16);retry.setVisibility(View.GONE);retry.setOnClickListener(v->{retry.setVisibility(View.GONE);web.reload();});r.addView(retry);web=new WebView(this);r.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));bottomNavigation=new BottomNavigation(this,index->{String[]urls={"https://portal.example/","https://portal.example/?p=daily-schedule","https://portal.example/?p=student-notebook","https://portal.example/?p=profile"};web.loadUrl(urls[index]);});r.addView(bottomNavigation);FrameLayout root=new FrameLayout(this);root.addView(r,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));launchScreen=new LaunchScreen(this,()->{launchError=false;web.loadUrl("https://portal.example/");scheduleLaunchTimeout();});root.addView(launchScreen,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));setContentView(root);scheduleLaunchTimeout();
  // File access is off and mixed content is blocked. Multiple windows are enabled so that
  // onCreateWindow is called. Third-party cookies are refused, a user-agent suffix is appended,
  // and remote debugging follows the debuggable flag.
  WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(true);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setMediaPlaybackRequiresUserGesture(true);s.setSupportMultipleWindows(true);s.setUserAgentString(s.getUserAgentString()+" GarviNixAndroid/2.0.0");s.setSafeBrowsingEnabled(true);CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags&android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)!=0);
  // An IOException here leaves transfers null or bridge empty and shows a toast. The listener is
  // registered only when transfers exists. It drops messages that are not from the main frame,
  // whose origin or current URL is not trusted, or that are null or over 200,000 chars. It
  // captures generation on arrival so handle() can reject a request once the page has changed.
  // When document-start scripts are supported the bridge runs before page scripts; otherwise
  // onPageFinished injects it.
  try{transfers=new TransferStore(new File(getCacheDir(),"garvinix-transfer"));try(InputStream in=getAssets().open("native-bridge.js")){ByteArrayOutputStream bytes=new ByteArrayOutputStream();copy(in,bytes);bridge=bytes.toString("UTF-8");}}catch(IOException e){toast("تعذر تجهيز مشاركة الملفات");}if(transfers!=null&&WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)){WebViewCompat.addWebMessageListener(web,"GarviNixNative",Collections.singleton("https://portal.example"),(view,msg,origin,main,reply)->{if(!main||!trusted(origin)||!trusted(Uri.parse(Objects.toString(web.getUrl(),""))))return;String value=msg.getData();if(value==null||value.length()>200_000)return;long page=generation;worker.execute(()->handle(value,reply,page));});nativeReady=true;if(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))WebViewCompat.addDocumentStartJavaScript(web,bridge,Collections.singleton("https://portal.example"));}
  // onPageStarted raises generation and queues close() behind any requests already queued, which
  // ends the previous page's transfers. During launch, the launch screen hides only after the
  // visual-state callback confirms content was drawn, and launchError is checked again because an
  // error may arrive in between. Main-frame loads to untrusted URLs are blocked and handed to
  // external() only with a gesture; subframes load normally. SSL errors are always cancelled. HTTP
  // status 400 or above only affects the launch screen.
  web.setWebViewClient(new WebViewClient(){@Override public void onPageStarted(WebView v,String url,Bitmap icon){generation++;worker.execute(()->{if(transfers!=null)transfers.close();});progress.setVisibility(View.VISIBLE);retry.setVisibility(View.GONE);bottomNavigation.select(tab(Uri.parse(url)));if(launching){launchError=false;launchScreen.loading();}}@Override public void onPageFinished(WebView v,String url){progress.setVisibility(View.GONE);CookieManager.getInstance().flush();if(nativeReady&&!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)&&trusted(Uri.parse(url)))v.evaluateJavascript(bridge,null);if(launching&&!launchError&&trusted(Uri.parse(url))){v.postVisualStateCallback(1,new WebView.VisualStateCallback(){@Override public void onComplete(long requestId){if(!launchError){launching=false;launchHandler.removeCallbacksAndMessages(null);launchScreen.setVisibility(View.GONE);}}});}}@Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){if(!r.isForMainFrame())return false;if(trusted(r.getUrl()))return false;if(r.hasGesture())external(r.getUrl());return true;}@Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();retry.setVisibility(View.VISIBLE);if(launching){launchError=true;launchScreen.error("تعذر الاتصال الآمن. أعد المحاولة لاحقاً.");}}@Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){retry.setVisibility(View.VISIBLE);if(launching){launchError=true;launchScreen.error("تعذر الاتصال. تحقق من الإنترنت وأعد المحاولة.");}}}@Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse response){if(launching&&r.isForMainFrame()&&response.getStatusCode()>=400){launchError=true;launchScreen.error("الخدمة غير متاحة حالياً. أعد المحاولة لاحقاً.");}}});
  web.setWebChromeClient(new WebChromeClient(){@Override public void onProgressChanged(WebView v,int p){progress.setProgress(p);}@Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> callback,FileChooserParams params){if(!trusted(Uri.parse(Objects.toString(v.getUrl(),""))))return false;if(files!=null)files.onReceiveValue(null);files=callback;Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");String[]accepts=params.getAcceptTypes();if(accepts!=null&&accepts.length>0&&!accepts[0].isEmpty()&&!accepts[0].startsWith("."))intent.putExtra(Intent.EXTRA_MIME_TYPES,accepts);intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);try{startActivityForResult(intent,PICK);}catch(ActivityNotFoundException e){files.onReceiveValue(null);files=null;}return true;}@Override public boolean onCreateWindow(WebView v,boolean dialog,boolean gesture,Message resultMsg){if(!gesture)return false;WebView child=new WebView(MainActivity.this);child.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest r){Uri uri=r.getUrl();if(trusted(uri))web.loadUrl(uri.toString());else external(uri);view.destroy();return true;}});((WebView.WebViewTransport)resultMsg.obj).setWebView(child);resultMsg.sendToTarget();return true;}});
  // Back steps through WebView history and finishes the activity at the first page. Saved state is
  // restored when present, and home loads when there is no bundle or restoreState returns null.
  web.setDownloadListener((url,ua,disposition,mime,size)->download(url,ua,disposition,mime));getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){if(web.canGoBack())web.goBack();else finish();}});if(b==null||web.restoreState(b)==null)web.loadUrl("https://portal.example/");}
 /**
  * Clearing launchHandler first keeps only one timeout pending, since the handler carries nothing
  * else. After 30 seconds it shows an error only if launching is still true.
  */
 private void scheduleLaunchTimeout(){launchHandler.removeCallbacksAndMessages(null);launchHandler.postDelayed(()->{if(launching)launchScreen.error("التحميل يستغرق وقتاً أطول. يمكنك إعادة المحاولة.");},30_000);}
 /**
  * A missing p or "home" selects tab 0; "login" and "my-devices" highlight the profile tab, so
  * ?p=login gives 3. Untrusted URLs and unknown pages give -1.
  */
 private static int tab(Uri uri){if(!trusted(uri))return -1;String p=uri.getQueryParameter("p");if(p==null||"home".equals(p))return 0;if("daily-schedule".equals(p))return 1;if("student-notebook".equals(p))return 2;if(Arrays.asList("profile","login","my-devices").contains(p))return 3;return -1;}
 // Runs a bridge request on the worker thread; requests from a page that has since navigated are rejected.
 private void handle(String text,JavaScriptReplyProxy reply,long page){String id="";try{JSONObject p=new JSONObject(text);id=p.getString("id");String requestId=id;String type=p.getString("type");JSONObject result=new JSONObject();if(page!=generation)throw new IOException("تغيرت الصفحة؛ أعد المحاولة");switch(type){case"begin":result=new JSONObject().put("transferId",transfers.begin(p.optString("name","ce-hub-file"),p.optString("mime","application/octet-stream"),p.getString("action"),p.getLong("size")));break;case"chunk":transfers.chunk(p.getString("transferId"),p.getString("data"));break;case"abort":transfers.abort(p.getString("transferId"));break;case"finish":TransferStore.Entry entry=transfers.finish(p.getString("transferId"));runOnUiThread(()->{if(page!=generation){answer(reply,requestId,false,"تغيرت الصفحة");return;}try{if(entry.action.equals("share"))share(entry);else save(entry);answer(reply,requestId,true,new JSONObject());}catch(Exception e){answer(reply,requestId,false,"تعذر فتح الملف");}});return;case"shareText":String body=p.optString("text")+"\n"+p.optString("url");String title=p.optString("title","ce-hub");if(body.length()>20_000)throw new IOException("النص كبير");runOnUiThread(()->{if(page!=generation)return;try{startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,body).putExtra(Intent.EXTRA_SUBJECT,title),"مشاركة"));answer(reply,requestId,true,new JSONObject());}catch(Exception e){answer(reply,requestId,false,"تعذرت المشاركة");}});return;case"print":runOnUiThread(()->{if(page!=generation)return;try{printPage();answer(reply,requestId,true,new JSONObject());}catch(Exception e){afterPrint();answer(reply,requestId,false,"تعذرت الطباعة");}});return;default:throw new IOException("عملية غير متاحة");}answer(reply,id,true,result);}catch(Exception e){answer(reply,id,false,e instanceof IOException?e.getMessage():"تعذرت العملية");}}
 /**
  * Success sends {"id","ok":true,"result"}, failure sends {"id","ok":false,"error":{"message"}},
  * and posting always happens on the UI thread. Any exception while building or posting is
  * swallowed, so the page then gets no reply for that id.
  */
 private void answer(JavaScriptReplyProxy proxy,String id,boolean ok,Object result){runOnUiThread(()->{try{JSONObject r=new JSONObject().put("id",id).put("ok",ok);if(ok)r.put("result",result);else r.put("error",new JSONObject().put("message",result));proxy.postMessage(r.toString());}catch(Exception ignored){}});}
 /**
  * The FileProvider authority is the package name plus ".files". The read-grant flag together with
  * ClipData lets the permission reach whichever app is picked in the chooser.
  */
 private void share(TransferStore.Entry e){Uri uri=FileProvider.getUriForFile(this,getPackageName()+".files",e.file);Intent send=new Intent(Intent.ACTION_SEND).setType(e.mime).putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);send.setClipData(ClipData.newRawUri(e.file.getName(),uri));startActivity(Intent.createChooser(send,"مشاركة الملف"));}
 /**
  * Allows only one pending save; a second throws, which handle() turns into a failed reply. saving
  * is cleared if the picker cannot launch, so later saves are not blocked. The bytes are copied
  * later in onActivityResult.
  */
 private void save(TransferStore.Entry e){if(saving!=null)throw new IllegalStateException("عملية حفظ أخرى مفتوحة");saving=e;try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(e.mime).putExtra(Intent.EXTRA_TITLE,e.file.getName()),SAVE);}catch(RuntimeException x){saving=null;throw x;}}
 /**
  * Untrusted URLs only get a toast. On API 28 and below, writing to public Downloads needs
  * WRITE_EXTERNAL_STORAGE, so the arguments are stored and replayed after request 43. Forwarding
  * the WebView cookie and user agent lets DownloadManager fetch with the same session. The guessed
  * name passes through safeName before it becomes the destination. Any failure shows a toast.
  */
 private void download(String url,String ua,String disposition,String mime){Uri uri=Uri.parse(url);if(!trusted(uri)){toast("افتح الرابط من المتصفح لتنزيله");return;}if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P&&checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){pendingDownload=new String[]{url,ua,disposition,mime};requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},43);return;}try{DownloadManager.Request r=new DownloadManager.Request(uri);r.addRequestHeader("Cookie",Objects.toString(CookieManager.getInstance().getCookie(url),""));r.addRequestHeader("User-Agent",ua);r.setTitle(URLUtil.guessFileName(url,disposition,mime));r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,TransferStore.safeName(URLUtil.guessFileName(url,disposition,mime)));((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(r);toast("بدأ التنزيل إلى مجلد Downloads");}catch(Exception e){toast("تعذر بدء التنزيل");}}
 /**
  * Only the latest stored download is kept. It is cleared before the replay, and the replayed
  * download() checks the permission again.
  */
 @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==43&&pendingDownload!=null){String[]p=pendingDownload;pendingDownload=null;if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)download(p[0],p[1],p[2],p[3]);else toast("لم يُسمح بحفظ التنزيل على هذا الجهاز");}}
 /**
  * Wraps WebView's adapter to pass every callback through unchanged, adding afterPrint() in
  * onFinish so the page hears when printing ends, whether it completed or was cancelled. A4 is the
  * default media size.
  */
 private void printPage(){PrintDocumentAdapter original=web.createPrintDocumentAdapter("ce-hub");PrintDocumentAdapter adapter=new PrintDocumentAdapter(){@Override public void onStart(){original.onStart();}@Override public void onLayout(PrintAttributes old,PrintAttributes next,CancellationSignal cancel,LayoutResultCallback callback,Bundle extras){original.onLayout(old,next,cancel,callback,extras);}@Override public void onWrite(PageRange[] pages,ParcelFileDescriptor dest,CancellationSignal cancel,WriteResultCallback callback){original.onWrite(pages,dest,cancel,callback);}@Override public void onFinish(){original.onFinish();afterPrint();}};((PrintManager)getSystemService(PRINT_SERVICE)).print("ce-hub",adapter,new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());}
 /**
  * The && guard makes this a no-op on pages that define no hook. handle() also calls it when
  * printPage() throws.
  */
 private void afterPrint(){if(web!=null)web.evaluateJavascript("window.__garviNixAfterPrint&&window.__garviNixAfterPrint()",null);}
 /**
  * Only the listed schemes reach an outside app. A missing scheme becomes "" and, like every other
  * scheme, is dropped silently.
  */
 private void external(Uri uri){String s=Objects.toString(uri.getScheme(),"").toLowerCase(Locale.ROOT);if(!Arrays.asList("https","http","mailto","tel","whatsapp","tg").contains(s))return;try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(ActivityNotFoundException e){toast("لا يوجد تطبيق مناسب لفتح الرابط");}}
 /**
  * copy() reads in 64 KB blocks until end of stream and closes neither stream; callers close them
  * with try-with-resources.
  */
 private void toast(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();}private static void copy(InputStream in,OutputStream out)throws IOException{byte[]buffer=new byte[65536];int n;while((n=in.read(buffer))!=-1)out.write(buffer,0,n);}
 /**
  * A picker result is parsed into URIs, or null on cancel, and files is cleared for the next
  * chooser. saving is cleared before the copy so another save can start. On RESULT_OK the transfer
  * file is copied to the chosen document on the worker thread. A null output stream counts as
  * failure, and on cancel nothing is written.
  */
 @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==PICK&&files!=null){files.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));files=null;}if(request==SAVE&&saving!=null){TransferStore.Entry file=saving;saving=null;if(result==RESULT_OK&&data!=null&&data.getData()!=null){Uri uri=data.getData();worker.execute(()->{try(InputStream in=new FileInputStream(file.file);OutputStream out=getContentResolver().openOutputStream(uri)){if(out==null)throw new IOException();copy(in,out);runOnUiThread(()->toast("تم حفظ الملف"));}catch(Exception e){runOnUiThread(()->toast("تعذر حفظ الملف"));}});}}}
 /**
  * Saves the WebView history so onCreate can restore it after the activity is recreated.
  */
 @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);web.saveState(out);}
 /**
  * Writes in-memory cookies to storage so the session survives if the process is killed in the
  * background.
  */
 @Override protected void onPause(){super.onPause();CookieManager.getInstance().flush();}
 /**
  * Raising generation makes any queued request fail its page check. A pending chooser is answered
  * with null. close() is queued before shutdown(), which still lets queued tasks finish but
  * accepts no new ones.
  */
 @Override protected void onDestroy(){launchHandler.removeCallbacksAndMessages(null);generation++;if(files!=null)files.onReceiveValue(null);if(web!=null){web.stopLoading();web.destroy();}worker.execute(()->{if(transfers!=null)transfers.close();});worker.shutdown();super.onDestroy();}
}

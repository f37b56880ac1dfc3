/*
 * Hosts one WebView that loads the bundled index page and exposes a TtsBridge to page scripts as
 * AndroidTTS. The WebViewClient keeps navigation inside bundled asset URLs, sending tel: links to
 * the dialer and one matching mailto pattern to a mail app. Camera and microphone requests pass
 * through onWebPerm and onRequestPermissionsResult, which share pendingPerm under request code 7.
 * File picks pass through onChooser and onActivityResult, which share pendingFile under request
 * code 9. Lifecycle callbacks pause, resume and tear down both the WebView and the speech engine.
 */
package ru.zalvevan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shell activity hosting the bundled web app in a WebView. Only bundled local asset pages load;
 * the page gets the narrow JS bridge, audio/video capture on request, and a file chooser.
 */
public class MainActivity extends Activity {

    public TtsBridge tts;
    public WebView web;
    /**
     * Holds the page's file-chooser callback between onChooser and onActivityResult; at most one
     * is held, and it is nulled once answered.
     */
    public ValueCallback pendingFile;
    /**
     * The WebView permission request waiting on the runtime permission dialog; it is answered and
     * cleared in onRequestPermissionsResult.
     */
    public PermissionRequest pendingPerm;

    /**
     * Failures such as no app to handle the intent are swallowed, so tapping a link never crashes
     * the shell.
     */
    public void dial(String d) { try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(d))); } catch (Exception ignored) {} }
    public void mail(String m) { try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(m))); } catch (Exception ignored) {} }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only request code 9 from onChooser is handled; parseResult turns the result code and the
        // returned intent into the value the page callback expects.
        if (req == 9 && pendingFile != null) {
            pendingFile.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            // Clearing the field ensures the callback is answered only once, and a later chooser
            // will not answer it a second time.
            pendingFile = null;
        }
    }

    @Override public void onBackPressed() {
        // After onDestroy has nulled the WebView, default back handling runs directly.
        if (web == null) { superBack(); return; }
        // route hardware-back to the web-app handler; fall back to Android-close only if nobody handled it
        web.evaluateJavascript("(function(){try{return (window.__onBack&&window.__onBack())?'y':'n'}catch(e){return 'n'}})()",
                new ValueCallback() {
                    @Override public void onReceiveValue(Object v) {
                        // evaluateJavascript delivers the script result JSON-encoded, so a handled
                        // back arrives as the quoted string "y"; any other value falls through to
                        // the default back.
                        if (!"\"y\"".equals(v) && !isFinishing()) superBack(); // don't go back on an activity that is already finishing
                    }
                });
    }
    /**
     * Lets the anonymous callback above reach Activity's default back handling.
     */
    public void superBack() { super.onBackPressed(); }

    public boolean onChooser(ValueCallback cb, WebChromeClient.FileChooserParams p) {
        // If a chooser is already outstanding, the old callback is answered with null first so
        // that page is not left waiting.
        if (pendingFile != null) pendingFile.onReceiveValue(null);
        pendingFile = cb;
        // Both paths return true so the WebView treats the callback as taken over; when launching
        // fails, it is answered with null at once.
        try { startActivityForResult(p.createIntent(), 9); return true; } catch (Exception e) { pendingFile = null; cb.onReceiveValue(null); return true; }
    }

    @Override protected void onDestroy() {
        if (tts != null) tts.shutdown();
        // The field is nulled so onBackPressed, onPause and onResume skip the destroyed view.
        if (web != null) { web.removeJavascriptInterface("AndroidTTS"); web.destroy(); web = null; }
        super.onDestroy();
    }
    @Override protected void onPause() {
        if (tts != null) tts.stop();
        if (web != null) web.onPause();
        super.onPause();
    }
    @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
        // Results with other request codes are ignored, as are results that arrive when no web
        // request is waiting.
        if (rc != 7 || pendingPerm == null) return;
        try {
            boolean ok = false;
            // Grants only if every requested permission was granted; an empty result array counts
            // as denied. For example, microphone granted but camera denied gives ok false, and the
            // whole request is denied.
            if (res != null && res.length != 0) { ok = true; for (int r : res) if (r != PackageManager.PERMISSION_GRANTED) { ok = false; break; } }
            if (ok) pendingPerm.grant(pendingPerm.getResources()); else pendingPerm.deny();
        } catch (Exception ignored) {} finally { pendingPerm = null; } // the pending request is answered only once
    }
    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The bridge is created before the WebView because it is registered as the AndroidTTS
        // interface below.
        tts = new TtsBridge(this);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);   // autoplay stays blocked; user gesture required
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setTextZoom(100);                             // ignore the device font-scale so the UI doesn't pick up a foreign zoom
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setVerticalScrollBarEnabled(false);
        // This name must match the one removed in onDestroy.
        web.addJavascriptInterface(tts, "AndroidTTS");

        web.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                if (u == null) return true;                // null URL: swallow, never load
                if (u.startsWith("tel:")) { dial(u); return true; }   // hand off to the dialer
                // Only the exact support address passes, optionally followed by a subject and then
                // a body made only of the listed characters; any other mailto link reaches the
                // return below and is blocked.
                if (u.matches("mailto:support@app\\.example(\\?subject=[A-Za-z0-9%._~!*'()-]*&body=[A-Za-z0-9%._~!*'()-]*)?")) { mail(u); return true; } // whitelisted support address only
                return !u.startsWith("file:///android_asset/"); // allow only bundled local files; block every remote navigation + other schemes
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            public void onPermissionRequest(PermissionRequest req) { onWebPerm(req); }
            @Override public boolean onShowFileChooser(WebView wv, ValueCallback cb, FileChooserParams p) { return onChooser(cb, p); }
        });

        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Denies the whole request if it asks for anything other than audio or video capture. It
     * grants the request at once when the needed OS permissions are already held. Otherwise it
     * keeps the request in pendingPerm and asks only for the missing permissions.
     */
    public void onWebPerm(PermissionRequest req) {
        String[] want = req.getResources();
        boolean a = false, c = false;
        for (String r : want) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) a = true;
            else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) c = true;
            else { req.deny(); return; }   // any non-audio/video resource -> deny the whole request
        }
        boolean needA = a && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        boolean needC = c && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        // For example, if both audio and video are wanted and only the microphone is already
        // granted, needA is false and needC is true, so n is 1 and p holds only CAMERA.
        int n = (needA ? 1 : 0) + (needC ? 1 : 0);
        if (n == 0) { req.grant(want); return; }
        if (pendingPerm != null) { pendingPerm.deny(); }   // a prior pending request must not be left dangling forever
        pendingPerm = req;
        int i = 0; String[] p = new String[n];
        if (needA) p[i++] = Manifest.permission.RECORD_AUDIO;
        if (needC) p[i++] = Manifest.permission.CAMERA;
        requestPermissions(p, 7);
    }
}

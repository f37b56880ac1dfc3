/*
 * Wraps a TextToSpeech engine set to Russian and gives page scripts speech, system-bar tinting and
 * vibration through @JavascriptInterface methods. The volatile flags ready, pending and closed are
 * shared between those script calls and engine initialization; speak, stop and onInit share the
 * bridge's lock, so text stored or stopped while init completes is not lost or left playing. Text
 * spoken before onInit succeeds is kept in pending, with only the latest kept, and is spoken once
 * the language is set. shutdown marks the bridge closed, so later calls and a late onInit do
 * nothing.
 */
package ru.zalvevan.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.util.Locale;

/** TTS engine plus the system-bar/haptics bridge for the WebView. */
public class TtsBridge implements TextToSpeech.OnInitListener {
    private TextToSpeech tts;
    private Vibrator vib;
    private Activity act;
    private volatile boolean ready;
    private volatile String pending;
    private volatile boolean closed;

    public TtsBridge(Context c) {
        tts = new TextToSpeech(c.getApplicationContext(), this);
        vib = (Vibrator) c.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // act stays null for a non-Activity context, which turns setBars into a no-op.
        if (c instanceof Activity) act = (Activity) c;
    }

    @Override public synchronized void onInit(int status) {
        if (closed) return;
        if (status == TextToSpeech.SUCCESS && tts != null) {
            int r = tts.setLanguage(new Locale("ru", "RU"));
            // Codes of LANG_AVAILABLE and above mean the language is usable; the negative missing
            // or unsupported codes leave ready false, so queued text is never spoken.
            if (r >= TextToSpeech.LANG_AVAILABLE) { tts.setSpeechRate(0.95f); ready = true; String p = pending; if (p != null) { pending = null; say(p); } }
        }
    }

    /**
     * QUEUE_FLUSH drops any utterance in progress, so each call replaces the previous one; "ic" is
     * the utterance id.
     */
    public void say(String t) { if (tts != null) try { tts.speak(t, TextToSpeech.QUEUE_FLUSH, null, "ic"); } catch (Exception ignored) {} }

    /**
     * Before the engine is ready, each call overwrites pending: after speak("a") and then
     * speak("b"), only "b" is spoken after init.
     */
    @JavascriptInterface public synchronized void speak(String t) { if (t == null || closed) return; if (!ready) { pending = t; } else say(t); }

    /**
     * Clearing pending stops queued text from playing once init completes; the engine itself is
     * stopped only after it is ready.
     */
    @JavascriptInterface public synchronized void stop() { pending = null; if (ready && tts != null) try { tts.stop(); } catch (Exception ignored) {} }

    /** Flat status/nav bars tinted to the page's readable color; {@code light} -> dark status icons. */
    @JavascriptInterface public void setBars(final String color, final boolean light) {
        if (color == null || closed || act == null) return;
        final Activity a = act;
        try {
            // An unparsable color string throws here and is caught below, so the call is ignored.
            final int col = Color.parseColor(color.trim());
            // Window and decor changes are posted to the UI thread, since script calls arrive on
            // another thread.
            a.runOnUiThread(new Runnable() { public void run() {
                if (a == null) return;
                try {
                    if (a.isFinishing() || a.isDestroyed()) return;   // recheck, never touch a dying/dead activity
                    Window win = a.getWindow();
                    if (win == null) return;
                    // force no-translucent-status + opaque system-bar backgrounds so setStatusBarColor is actually honored
                    win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    win.setStatusBarColor(col); win.setNavigationBarColor(col);
                    View dv = win.getDecorView();
                    if (dv != null) {
                        int uv = dv.getSystemUiVisibility();
                        // With light true, both light flags are set so the bar icons turn dark,
                        // the navigation flag only on API 26+; with light false they are cleared.
                        // Other visibility bits are kept either way.
                        int lf = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
                        dv.setSystemUiVisibility(light ? (uv | lf) : (uv & ~lf));
                    }
                } catch (Exception ignored) {}
            } });
        } catch (Exception e) { return; }
    }

    @JavascriptInterface public void vibrate(int ms) {
        if (vib == null) return;
        try {
            // The value from the page is used directly as milliseconds at the default amplitude;
            // any exception from a bad value is swallowed.
            vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ignored) {}
    }

    /**
     * closed is set first, so a late onInit or any script call after teardown returns early; ready
     * false keeps stop from touching the shut engine.
     */
    public void shutdown() { closed = true; ready = false; pending = null; if (tts != null) { try { tts.shutdown(); } catch (Exception ignored) {} } }
}

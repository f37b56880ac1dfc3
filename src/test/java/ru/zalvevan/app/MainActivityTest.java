/*
 * Drives MainActivity through Robolectric and checks each route between its bundled page, its
 * WebView and the device: speech, bar tint and vibration through the "AndroidTTS" bridge, link
 * handling, permission and file-chooser requests, back handling and teardown. Each test builds a
 * fresh activity and reaches its parts through shadows. The engine helpers read the last
 * TextToSpeech created, so they must run after the activity that owns it is built. engineUp()
 * fires the init callback by hand, which lets a test place bridge calls before or after the engine
 * is ready.
 */
package ru.zalvevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Starts MainActivity as Android does; the test plays the page's and the device's part. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the page is loaded and the bridge registered
     * before a test touches them.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    static TtsBridge bridge(MainActivity a) { return (TtsBridge) shadowOf(a.web).getJavascriptInterface("AndroidTTS"); }
    /**
     * Always the most recently constructed engine; after a second start() it points at the new
     * activity's engine, not an earlier one.
     */
    static ShadowTextToSpeech engine() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }
    /**
     * The shadow never initialises by itself; reporting SUCCESS here is what makes the engine
     * ready, so text passed in earlier shows whether the bridge holds it back.
     */
    static void engineUp() { engine().getOnInitListener().onInit(TextToSpeech.SUCCESS); }

    @Test public void startLoadsBundledPageWithBridge() throws Exception {
        MainActivity a = start();
        assertEquals("ru.zalvevan.app", a.getPackageName());
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).getLastLoadedUrl());
        // The object registered under "AndroidTTS" is the activity's own tts field, so bridge
        // tests act on the instance the activity later shuts down.
        assertSame(a.tts, bridge(a));
        try (InputStream in = a.getAssets().open("index.html")) {
            // The "\\A" delimiter makes next() return the whole asset as one token, so the check
            // finds the bridge call anywhere in the page.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("AndroidTTS.speak"));
        }
    }

    @Test public void speakKeepsLatestUntilEngineIsUpThenStop() {
        // without Russian the engine never becomes ready, so nothing is spoken
        TtsBridge t = bridge(start());
        // No Russian availability is registered yet, so a successful init alone speaks nothing,
        // even with text waiting.
        t.speak("a"); engineUp();
        assertTrue(engine().getSpokenTextList().isEmpty());

        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        t = bridge(start());
        // stop before init drops the pending text, so nothing is spoken when the engine comes up.
        t.speak("a"); t.stop(); engineUp();
        assertTrue("stop drops queued text", engine().getSpokenTextList().isEmpty());

        t = bridge(start());
        // Only the latest text waits for the engine: "b" replaces "a", and the null call neither
        // replaces nor clears it, so exactly ["b"] is spoken on init.
        t.speak("a"); t.speak("b"); t.speak(null);
        engineUp();
        assertEquals(Arrays.asList("b"), engine().getSpokenTextList());
        assertEquals(new Locale("ru", "RU"), engine().getCurrentLanguage());
        // Once ready, text goes straight to the engine and flushes whatever it was saying.
        t.speak("c");
        assertEquals("c", engine().getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        t.stop();
        assertTrue(engine().isStopped());
    }

    @Test public void setBarsTintsAndTogglesLightFlags() {
        MainActivity a = start();
        View dv = a.getWindow().getDecorView();
        // The colour is still parsed with surrounding spaces; both bars take it, and true sets
        // both light-bar bits.
        bridge(a).setBars(" #336699 ", true);
        assertEquals(Color.parseColor("#336699"), a.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#336699"), a.getWindow().getNavigationBarColor());
        int lf = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        assertEquals(lf, dv.getSystemUiVisibility() & lf);
        bridge(a).setBars("#112233", false);
        assertEquals(0, dv.getSystemUiVisibility() & lf);
        // An unparsable colour changes nothing: the bars keep #112233 and the light bits stay
        // cleared from the previous call.
        bridge(a).setBars("not a colour", true);
        assertEquals(Color.parseColor("#112233"), a.getWindow().getStatusBarColor());
        assertEquals(0, dv.getSystemUiVisibility() & lf);
    }

    @Test public void vibrateIsOneShotAndBadValueSwallowed() {
        MainActivity a = start();
        Vibrator v = (Vibrator) a.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        bridge(a).vibrate(40);
        assertEquals(40, shadowOf(v).getMilliseconds());
        // Zero is refused without an exception reaching the test; the vibrator still reports the
        // earlier 40 ms.
        bridge(a).vibrate(0);
        assertEquals(40, shadowOf(v).getMilliseconds());
    }

    @Test public void linksOpenDialerAndSupportMailOnlyAndAssetsLoad() {
        MainActivity a = start();
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        ShadowActivity s = shadowOf(a);
        // Returning true keeps the WebView from loading the link itself; a tel link is handed to
        // the dialer instead.
        assertTrue(c.shouldOverrideUrlLoading(a.web, "tel:+70000000000"));
        assertEquals(Intent.ACTION_DIAL, s.getNextStartedActivity().getAction());
        // A mail link to the support address, with a percent-encoded subject and a body, is passed
        // unchanged as the SENDTO intent's data.
        String mail = "mailto:support@app.example?subject=%D0%92a&body=Hi.there";
        assertTrue(c.shouldOverrideUrlLoading(a.web, mail));
        Intent m = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, m.getAction());
        assertEquals(mail, m.getDataString());
        // Each of these is blocked yet starts nothing: another recipient, a query with raw spaces,
        // web and non-asset file URLs, and null.
        for (String u : new String[] { "mailto:other@app.example", "mailto:support@app.example?subject=a b&body=c",
                "https://example.com/", "file:///sdcard/x.html", null }) {
            assertTrue(u, c.shouldOverrideUrlLoading(a.web, u));
        }
        assertNull(s.getNextStartedActivity());
        // Only a bundled asset URL returns false and loads inside the WebView.
        assertFalse(c.shouldOverrideUrlLoading(a.web, "file:///android_asset/index.html"));
    }

    /** The WebView's side of a permission request. */
    static class Req extends PermissionRequest {
        /**
         * res is what the page asked for; granted and denied record which answer the activity
         * gave.
         */
        final String[] res; String[] granted; boolean denied;
        Req(String... res) { this.res = res; }
        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/index.html"); }
        @Override public String[] getResources() { return res; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /** Answers the OS dialog through Activity's own dispatch, as Android does. */
    static void answer(MainActivity a, int... results) {
        // Takes the last request the activity made, so it must follow the onPermissionRequest that
        // raised it.
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        Intent r = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result carries the same request code, letting the activity match it to its pending
        // WebView request.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", p.requestCode, Activity.RESULT_OK, r);
    }

    @Test public void cameraAndMicrophoneAskedUnderCode7() {
        MainActivity a = start();
        WebChromeClient w = shadowOf(a.web).getWebChromeClient();
        String[] av = { PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        Req r = new Req(av);
        w.onPermissionRequest(r);
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        assertEquals(7, p.requestCode);
        // Audio and video capture map to RECORD_AUDIO and CAMERA, in the order of the resources.
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, p.requestedPermissions);
        assertNull(r.granted);
        answer(a, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // With every answer granted, the WebView is granted the original resource strings.
        assertArrayEquals(av, r.granted);

        r = new Req(av);
        w.onPermissionRequest(r);
        // One denial out of two denies the whole request and grants nothing.
        answer(a, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertTrue(r.denied);
        assertNull(r.granted);
        Req older = new Req(av);
        w.onPermissionRequest(older);
        // A new request denies the one still pending, so only one is held at a time.
        w.onPermissionRequest(new Req(av));
        assertTrue("a newer request denies the older", older.denied);

        // With CAMERA already held, a video-only request is granted at once, without a dialog.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Req held = new Req(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        w.onPermissionRequest(held);
        assertArrayEquals(held.res, held.granted);
        // A resource with no permission mapping, here MIDI sysex, denies the whole request even
        // though video is allowed.
        Req midi = new Req(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX);
        w.onPermissionRequest(midi);
        assertTrue(midi.denied);
        assertNull(midi.granted);
    }

    /** The WebView's side of a file chooser. */
    static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /** The page's callback: records what it was answered. */
    static class Got implements ValueCallback<Uri[]> {
        /**
         * called tells an answer of null apart from no answer at all.
         */
        Uri[] v; boolean called;
        @Override public void onReceiveValue(Uri[] v) { this.v = v; called = true; }
    }

    @Test public void fileChooserDeliversPickOrNull() {
        MainActivity a = start();
        WebChromeClient w = shadowOf(a.web).getWebChromeClient();
        Got first = new Got(), second = new Got(), third = new Got();
        assertTrue(w.onShowFileChooser(a.web, first, new Params()));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The chooser launches under request code 9; a RESULT_OK intent with one data Uri comes
        // back to the page as that single Uri.
        assertEquals(9, started.requestCode);
        Uri picked = Uri.parse("content://files/1");
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, first.v);

        w.onShowFileChooser(a.web, second, new Params());
        // Opening a chooser while one is pending answers the older callback with null first.
        w.onShowFileChooser(a.web, third, new Params());
        assertTrue("a second chooser answers the first", second.called);
        assertNull(second.v);
        // A cancelled result with no intent gives null to the current callback.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(third.called);
        assertNull(third.v);
    }

    @Test public void backAsksPageFirst() {
        MainActivity a = start();
        a.onBackPressed();
        // Back runs a script calling the page's __onBack hook, and finishing waits for its answer.
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("__onBack"));
        // The callback receives a JSON-encoded string, hence the quotes; "y" means the page
        // handled back, so the activity stays.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"y\"");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Another answer, here "n", finishes the activity.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"n\"");
        assertTrue(a.isFinishing());
    }

    @Test public void lifecyclePausesResumesAndTearsDown() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView web = a.web;
        TtsBridge t = bridge(a);
        // The engine is made ready first so "a" is really spoken before the pause.
        engineUp();
        t.speak("a");
        // Pause stops speech and pauses the WebView; resume resumes it.
        c.pause();
        assertTrue(engine().isStopped());
        assertTrue(shadowOf(web).wasOnPauseCalled());
        c.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // Destroy shuts the engine down, removes the bridge, destroys the WebView and clears the
        // web field.
        c.pause().stop().destroy();
        assertTrue(engine().isShutdown());
        assertNull(shadowOf(web).getJavascriptInterface("AndroidTTS"));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(a.web);
        // The test still holds the bridge after teardown; speaking through it reaches no engine,
        // so the last spoken text stays "a".
        t.speak("after");
        assertEquals("a", engine().getLastSpokenText());
    }
}

/*
 * Stand-in for the WebView provider (Chromium), which Robolectric lacks: FileChooserParams.parseResult
 * asks that provider to read a chooser's result. This shadow reads it the plain way instead.
 */
package ru.zalvevan.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /** RESULT_OK with ClipData items or a data Uri gives those Uris; anything else gives null. */
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] r = new Uri[clip.getItemCount()];
            for (int i = 0; i < r.length; i++) r[i] = clip.getItemAt(i).getUri();
            return r;
        }
        return data.getData() == null ? null : new Uri[] { data.getData() };
    }
}

/*
 * ResultActivity loads a bundled HTML page in a WebView and, once the page has finished, pushes
 * the session JSON into it. It also exposes a bridge that returns the raw JSON and closes the
 * screen on done().
 */
package com.veltezo.apptest

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    @Test fun pageGetsTheSessionAndDoneCloses() {
        // An apostrophe and an escaped backslash are the characters that must survive being placed
        // inside a single-quoted JavaScript string.
        val json = "{\"label\":\"it's\",\"path\":\"a\\\\b\"}"
        val intent = Intent(RuntimeEnvironment.getApplication(), ResultActivity::class.java)
            .putExtra(ResultActivity.EXTRA_SESSION_JSON, json)
        val a = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
        val web = a.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(web)
        assertEquals("file:///android_asset/web/ekyc-face-result.html", shadow.lastLoadedUrl)
        assertTrue(a.assets.open("web/ekyc-face-result.html").bufferedReader().readText().contains("window.onSessionResult"))
        // The shadow WebView loads nothing, so the page-finished callback is called by hand.
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        // The apostrophe gains a backslash and each backslash is doubled, so the two in the
        // payload become four.
        val escaped = "{\"label\":\"it\\'s\",\"path\":\"a\\\\\\\\b\"}"
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("(window.onSessionResult||function(){})('$escaped');"))
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.AppResult.inject('$escaped')"))
        val bridge = shadow.getJavascriptInterface("AppResultBridge") as ResultActivity.ResultBridge
        // The bridge hands back the JSON unescaped.
        assertEquals(json, bridge.getSessionJson())
        bridge.done()
        // Idling the main looper runs any work that done() posted before isFinishing is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
    }
}

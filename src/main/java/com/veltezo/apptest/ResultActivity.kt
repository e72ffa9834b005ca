/*
 * Shows a bundled result page in a WebView and hands it the session JSON from the launching
 * intent. The JSON is pushed into the page once loading finishes and can also be read on demand
 * through the AppResultBridge object, whose done() closes the activity.
 */
package com.veltezo.apptest

import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.veltezo.apptest.databinding.ActivityWebBinding

/** Trang kết quả (WebView) — truyền session JSON cho JS của trang. */
class ResultActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWebBinding
    private var sessionJson = "{}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Falls back to an empty JSON object when the extra is absent.
        sessionJson = intent.getStringExtra(EXTRA_SESSION_JSON) ?: "{}"

        val wv = binding.webView
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.addJavascriptInterface(ResultBridge(), "AppResultBridge")
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Backslashes are doubled before quotes are escaped, so the newly added escapes
                // are not doubled again; newlines are removed because the text goes inside a
                // single-quoted JavaScript string.
                val safe = sessionJson.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "")
                // Both page hooks are optional; a missing onSessionResult becomes a no-op
                // function.
                val js = "(window.onSessionResult||function(){})('$safe');" +
                        "if(window.AppResult&&window.AppResult.inject)window.AppResult.inject('$safe');"
                view?.evaluateJavascript(js, null)
            }
        }
        wv.loadUrl("file:///android_asset/web/ekyc-face-result.html")
    }

    inner class ResultBridge {
        @JavascriptInterface fun getSessionJson(): String = sessionJson
        /**
         * Bridge methods are called off the UI thread, so finish is posted to it.
         */
        @JavascriptInterface fun done() { runOnUiThread { finish() } }
    }

    companion object { const val EXTRA_SESSION_JSON = "session_json" }
}

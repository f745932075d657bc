/*
 * Displays one page in a WebView with JavaScript and DOM storage on. The title is picked from the
 * flag extra and the page is loaded from the url extra. The close button and the page's bridge are
 * the only ways out. Only the bridge sets a result, so closing with the button returns the default
 * canceled result to the caller.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raldator.sdk.app.util.Util;

/**
 * Shows extra "url", titled by extra "flag": 2 user agreement, 3 privacy policy, 4 user centre.
 * On the user centre (extra "isGift") the page asks to switch account by calling
 * raldator.switchAccount() in JavaScript; the screen then returns RESULT_CODE_SWITCH_ACCOUNT.
 */
public class RaldatorWebViewActivity extends Activity {
    private WebView mWebView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getIdByName(this, "layout", "raldator_webview"));
        Intent intent = getIntent();
        int flag = intent.getIntExtra("flag", 0);
        // Any other flag, including the default 0 when the extra is missing, leaves the layout's
        // own title text.
        String title = flag == 2 ? "str_web_title_agreement" : flag == 3 ? "str_web_title_policy" : flag == 4 ? "str_web_title_user_center" : null;
        if (title != null) {
            ((TextView) findViewById(Util.getIdByName(this, "id", "raldator_webview_title"))).setText(Util.getStringIdByName(title));
        }
        findViewById(Util.getIdByName(this, "id", "raldator_webview_close")).setOnClickListener(v -> finish());

        mWebView = findViewById(Util.getIdByName(this, "id", "raldator_webview"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Links open in this view rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        if (intent.getBooleanExtra("isGift", false)) {
            // Without isGift no bridge is added, so a call from the page to raldator.switchAccount
            // finds no object.
            mWebView.addJavascriptInterface(new UserCentre(), "raldator");
        }
        mWebView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * The user-centre page's bridge, named "raldator" in JavaScript.
     */
    public class UserCentre {
        /**
         * Called on the WebView's own thread; GiftBagActivity.onActivityResult takes the result.
         */
        @JavascriptInterface
        public void switchAccount() {
            // setResult and finish run on the UI thread; the empty Intent carries no data, because
            // only the result code matters.
            runOnUiThread(() -> {
                setResult(RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT, new Intent());
                finish();
            });
        }
    }
}

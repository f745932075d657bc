/*
 * Hosts a payment page in a WebView that is built at runtime, and reports the payment outcome back
 * to the calling activity. onCreate runs init first, which reads the URL, referer, pay type and
 * half-screen flag from the intent extras, and then initWeb, which depends on those fields to size
 * the layout and load the page. MyWebViewClient watches the URLs being navigated to and loaded,
 * and either finishes with result code 55 or shows a failure toast and finishes, depending on
 * _payType. File-chooser requests are parked in mValueCallback or mValueCallback2 until
 * onActivityResult routes the picked content back by request code.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.blankj.utilcode.util.ScreenUtils;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.Util;

import java.lang.reflect.Field;
import java.util.HashMap;

public class PayWebViewActivity extends Activity {
    private Context mContext;

    private WebView mWebView;
    private LinearLayout mWebContainer;
    /**
     * Extra request headers, sent only with the first loadUrl in initWeb; later loads in the
     * client pass no headers.
     */
    private HashMap<String, String> mHeaderMap = new HashMap<>();
    private LinearLayout mWebLayoutRoot;
    private ImageView mRaldatorWebviewIcon;

    /**
     * Pending file-chooser callbacks, one per chooser path. Each is set just before
     * startActivityForResult and cleared once answered.
     */
    private ValueCallback<Uri> mValueCallback;
    private ValueCallback<Uri[]> mValueCallback2;
    /**
     * Request codes that onActivityResult uses to pick which pending callback receives the result.
     */
    private final int CHOOSE = 100;
    private final int CHOOSE_ANDROID_5 = 200;
    private String mUrl;
    private String mReferer;
    private String _payType;
    /**
     * The value "1" switches initWeb to the centred half-screen layout; any other value, or null,
     * keeps the full layout.
     */
    private String mIsHalf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getIdByName(this, "layout", "raldator_pay_webview"));
        mContext = PayWebViewActivity.this;
        // init must run before initWeb, because initWeb reads mIsHalf, mReferer and mUrl, which
        // init fills.
        init();
        initWeb();
        registerListener();
    }

    private void initWeb() {
        mWebContainer = (LinearLayout) findViewById(Util.getIdByName(mContext, "id", "web_container"));
        mWebLayoutRoot = (LinearLayout) findViewById(Util.getIdByName(mContext, "id", "layout_root"));
        if ("1".equals(mIsHalf)) {
            //半屏
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mWebLayoutRoot.getLayoutParams();
            // Centres a panel as wide as the screen height. For a 2400x1080 screen the margin is
            // 1200-540=660 and the width is 1080, so the panel spans 660 to 1740.
            params.leftMargin = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.getScreenHeight() / 2;
            params.width = ScreenUtils.getScreenHeight();
            mWebLayoutRoot.setLayoutParams(params);
        }
        mWebView = new WebView(mContext);
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 添加进容器
        mWebContainer.addView(mWebView);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings mWebViewSettings = mWebView.getSettings();
        mWebViewSettings.setBuiltInZoomControls(true);
        mWebViewSettings.setDisplayZoomControls(false);
        mWebViewSettings.setUseWideViewPort(true);
        mWebViewSettings.setLoadWithOverviewMode(true);
        mWebViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebViewSettings.setSavePassword(false);
        mWebViewSettings.setAllowFileAccess(true);
        mWebViewSettings.setAllowContentAccess(true);
        mWebViewSettings.setDomStorageEnabled(true);
        mWebViewSettings.setDatabaseEnabled(true);
        mWebViewSettings.setTextZoom(100);
        mWebViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebViewSettings.setLoadsImagesAutomatically(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        // Older WebViews look up the openFileChooser overloads by name, since they are not
        // overrides. All of them funnel into the single-Uri path, while onShowFileChooser uses the
        // Uri[] path.
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                openImageChooserActivity(valueCallback);
            }

            public void openFileChooser(final ValueCallback valueCallback, String acceptType) {
                openImageChooserActivity(valueCallback);
            }

            public void openFileChooser(final ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                openImageChooserActivity(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mValueCallback2 = filePathCallback;
                // The chooser intent built by the platform from the page's input attributes goes
                // out under CHOOSE_ANDROID_5. Returning true promises that mValueCallback2 will be
                // answered later.
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, CHOOSE_ANDROID_5);
                return true;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Downloads are handed to whatever external app handles the URL. If none exists,
                // the exception is only printed and the page stays as it is.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks loading of http subresources on https pages on Lollipop and above.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (!TextUtils.isEmpty(mReferer)) {
            mHeaderMap.put("Referer", mReferer);
        }
        // When there is no referer, the map is empty and the load carries no extra headers.
        mWebView.loadUrl(mUrl, mHeaderMap);

    }

    private void registerListener() {
        findViewById(Util.getIdByName(mContext, "id", "layout_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back control and the hardware back key both close the activity
                // instead of stepping back through the WebView history.
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The WebView is hidden, emptied and destroyed before the reflective cleanup, and
        // everything is skipped if initWeb never created it.
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.removeAllViews();
            mWebView.destroy();
            releaseAllWebViewCallback();
        }
        super.onDestroy();
    }

    private void init() {
        mRaldatorWebviewIcon = (ImageView) findViewById(Util.getIdByName(mContext, "id", "raldator_webview_icon"));
        mRaldatorWebviewIcon.setImageDrawable(AppInfo.getAppIcon(mContext));
        Bundle bundle = getIntent().getExtras();
        // Without extras every field stays null. With extras, each missing key falls back to an
        // empty string.
        if (bundle != null) {
            mUrl = bundle.getString("url", "");
            mReferer = bundle.getString("referer", "");
            _payType = bundle.getString("_payType", "");
            mIsHalf = bundle.getString("_payIsHalf", "");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish(); //关闭浏览器
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private class MyWebViewClient extends WebViewClient {

        String packageName;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.e(mContext.getPackageName(), "" + url);
            // For these pay types, a pay_success.html URL without frontCallBackUrl is always
            // intercepted. status=1 finishes with result 55 and status=2 toasts and finishes. Any
            // other status, e.g. "pay_success.html?status=3", cancels the load but keeps the
            // activity open.
            if ("payermax".equals(_payType)
                    || "payermax_sa".equals(_payType)
                    || "paymaxtm".equals(_payType)
                    || "paymaxml".equals(_payType)
                    || "paymaxxj".equals(_payType)
                    || "paymaxhg".equals(_payType)) {
                if (url.contains("pay_success.html") && !url.contains("frontCallBackUrl")) {
                    if (url.contains("status=1")) {
                        Intent intentResult = new Intent();
                        // 支付成功
                        PayWebViewActivity.this.setResult(55, intentResult);
                        PayWebViewActivity.this.finish();
                    } else if (url.contains("status=2")) {
                        // 支付失败
                        ToastView.toastInfo(mContext, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_pay_fail_hint")));
                        PayWebViewActivity.this.finish();
                    }
                    return true;
                } else if (url.contains("pay_fail.html") && !url.contains("frontCallBackUrl")) {
                    // 支付失败
                    ToastView.toastInfo(mContext, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_pay_fail_hint")));
                    PayWebViewActivity.this.finish();
                    return true;
                }
            }
            // A URL containing one of these wallet markers is opened in an external app.
            // Otherwise, status=APPROVED or status=DECLINED in the query decides the outcome.
            if ("card_alipay".equals(_payType) || "payermax_HKalipay".equals(_payType)) {
                if (url.contains("alipayshk") || url.contains("alipayhk")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.contains("status=APPROVED")) {
                    Intent intentResult = new Intent();
                    // 支付成功
                    PayWebViewActivity.this.setResult(55, intentResult);
                    PayWebViewActivity.this.finish();
                    return true;
                } else if (url.contains("status=DECLINED")) {
                    // 支付失败
                    ToastView.toastInfo(mContext, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_pay_fail_hint")));
                    PayWebViewActivity.this.finish();
                    return true;
                }
            }
            // For this type, every navigation the client intercepts ends the activity. The result
            // is 55 only if the URL contains pay_success.html, and otherwise the failure toast is
            // shown.
            if ("paypal".equals(_payType)) {
                if (url.contains("pay_success.html")) {
                    Intent intentResult = new Intent();
                    PayWebViewActivity.this.setResult(55, intentResult);
                } else {
                    ToastView.toastInfo(mContext, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_pay_fail_hint")));
                }
                // finish弹窗、
                PayWebViewActivity.this.finish();
                return true;
            }
            // Web URLs that reach this point load in the same WebView. Any other scheme goes to
            // handleIntent, and returning true stops the WebView from trying to load it.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                webView.loadUrl(url);
                return true;
            }
            try {
                handleIntent(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs when a page finishes loading, and that includes the first page loaded by
            // loadUrl, which shouldOverrideUrlLoading does not see. For visacard, success or
            // failure pages without frontCallBackUrl decide the outcome.
            if ("visacard".equals(_payType)) {
                if (url.contains("pay_success.html") && !url.contains("frontCallBackUrl")) {
                    // 支付成功
                    Intent intentResult = new Intent();
                    PayWebViewActivity.this.setResult(55, intentResult);
                    PayWebViewActivity.this.finish();

                } else if (url.contains("pay_fail.html") && !url.contains("frontCallBackUrl")) {
                    // 支付失败
                    ToastView.toastInfo(mContext, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_pay_fail_hint")));
                    PayWebViewActivity.this.finish();
                }
            } else {
                // For all other pay types, including those handled above, any loaded page
                // containing pay_success.html finishes the activity with result 55.
                if (url.contains("pay_success.html")) {
                    // 支付成功
                    Intent intentResult = new Intent();
                    PayWebViewActivity.this.setResult(55, intentResult);
                    PayWebViewActivity.this.finish();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        private void handleIntent(String url) {
            try {
                Intent intent;
                if (url.startsWith("intent://")) {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Clearing the component and the selector means the intent is resolved only by
                    // normal intent matching, limited to browsable activities, and not sent to a
                    // class named in the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // Records the target package taken from the URI, which handleCatch reads.
                    packageName = intent.getPackage();
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                PayWebViewActivity.this.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mContext, "未安裝客戶端", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        private void handleCatch(Exception e) {
            // With a known package, this opens its store listing, and otherwise it shows the
            // exception message.
            if (packageName != null) {
                toGooglePaly(packageName);
            } else {
                Toast.makeText(PayWebViewActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        private void toGooglePaly(String packageName) {
            try {
                // Tries the market: scheme first. If no app handles it, the https store page for
                // the same package id is opened.
                PayWebViewActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anf) {
                PayWebViewActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }

    }

    private void openImageChooserActivity(ValueCallback<Uri> callback) {
        mValueCallback = callback;
        Intent i = new Intent();
        // Chooses the action by API level and limits the type to images. The result returns under
        // CHOOSE, so processResult answers mValueCallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            i.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            i.setAction(Intent.ACTION_PICK);
            i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        i.setType("image/*");
        startActivityForResult(i, CHOOSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request code is ignored, which leaves both pending callbacks untouched.
        switch (requestCode) {
            case CHOOSE:
                processResult(resultCode, intent);
                break;
            case CHOOSE_ANDROID_5:
                processResultAndroid5(resultCode, intent);
                break;
        }

    }

    private void processResult(int resultCode, Intent intent) {
        if (mValueCallback == null) {
            return;
        }
        // A cancelled pick or a missing intent passes null instead of a Uri.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            Uri uri = intent.getData();
            mValueCallback.onReceiveValue(uri);
        } else {
            //must do this operation, or lead to this WebView cannot be click
            mValueCallback.onReceiveValue(null);
        }
        // Clearing the callback after it is answered means a later result cannot reach a callback
        // the WebView has already consumed.
        mValueCallback = null;
    }

    @SuppressLint("NewApi")
    private void processResultAndroid5(int resultCode, Intent intent) {
        if (mValueCallback2 == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // parseResult turns the returned intent into the Uri[] the page expects, and
            // cancellation delivers null as in the single-Uri path.
            mValueCallback2.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        } else {
            mValueCallback2.onReceiveValue(null);
        }
        mValueCallback2 = null;
    }

    public void releaseAllWebViewCallback() {
        try {
            // Sets the static field sConfigCallback of that class to null through reflection. If
            // the class or the field does not exist on the running platform, the exception is
            // logged and onDestroy carries on.
            Field field = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
            if (null != field) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (NoSuchFieldException e) {
            Log.e("PayWebViewActivity", "ActivityWebView.class::" + e.toString());
        } catch (ClassNotFoundException e) {
            Log.e("PayWebViewActivity", "ActivityWebView.class::" + e.toString());
        } catch (IllegalAccessException e) {
            Log.e("PayWebViewActivity", "ActivityWebView.class::" + e.toString());
        }
    }

}

/*
 * Shows a dialog holding a WebView sized from the screen. The WebView loads a page whose query
 * carries the current user's id, token and game id, and the page can close the dialog through a
 * JavaScript bridge. File inputs on the page go to system pickers through two activity-result
 * launchers. The older openFileChooser callbacks go through openImageChooserActivity and
 * processResult, and onShowFileChooser goes through processResultAndroid5; each path parks its
 * pending callback in a field until the result arrives. Links stay inside the view only for http
 * and https, main-frame load errors trigger a reload, and onDestroy tears the WebView down.
 */
package com.raldator.sdk.app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ScreenUtils;
import com.raldator.sdk.R;
import com.raldator.sdk.app.aop.CheckNet;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;

import java.lang.reflect.Field;

public class PingJiaDialog extends DialogFragment {
    /**
     * Pending single-Uri callback from the older openFileChooser path; set in
     * openImageChooserActivity, then answered and cleared by processResult.
     */
    private ValueCallback<Uri> mValueCallback;
    /**
     * Pending callback from onShowFileChooser; answered and cleared by processResultAndroid5.
     */
    private ValueCallback<Uri[]> mValueCallback2;

    private WebView mWebView;
    private String mUrl;

    /**
     * Results of this launcher go to processResult and those of mActivityResultLauncher2 to
     * processResultAndroid5; both are registered in onCreateView.
     */
    private ActivityResultLauncher<Intent> mActivityResultLauncher;
    private ActivityResultLauncher<Intent> mActivityResultLauncher2;

    private ConfigUtil cfg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.raldator_dialog_pingjia, container, false);
        initView(rootView);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mUrl = arguments.getString("url", "");
        }

        // Registration happens inside onCreateView, before the fragment is started, which
        // registerForActivityResult requires; the chooser callbacks launch these later.
        mActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> processResult(result.getResultCode(), result.getData()));

        mActivityResultLauncher2 = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> processResultAndroid5(result.getResultCode(), result.getData()));
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initView(View rootView) {
        mWebView = new WebView(getContext());
        // Width is half the screen width and height is the screen height divided by 1.3, truncated
        // to int; on a 1080x1920 screen that gives 540 by 1476 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth() / 2, (int) (ScreenUtils.getScreenHeight() / 1.3));
        mWebView.setLayoutParams(layoutParams);

        ((LinearLayout)rootView.findViewById(R.id.root)).addView(mWebView);

        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setHorizontalScrollBarEnabled(true);

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setSavePassword(false);

        webSetting.setAllowFileAccess(false);
        webSetting.setAllowContentAccess(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setTextZoom(100);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLoadsImagesAutomatically(true);

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Legacy file chooser callbacks
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                openImageChooserActivity(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                openImageChooserActivity(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                openImageChooserActivity(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true below tells WebView the app owns this request, so mValueCallback2
                // must later be answered, even with null, or later file inputs stop opening a
                // chooser.
                mValueCallback2 = filePathCallback;
                // createIntent builds the picker intent from the page's accept types; the matching
                // parseResult decodes its result in processResultAndroid5.
                Intent intent = fileChooserParams.createIntent();
                if (mActivityResultLauncher2 != null) {
                    mActivityResultLauncher2.launch(intent);
                }
                return true;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whichever activity handles the URL as a browsable VIEW
                // intent; startActivity throws ActivityNotFoundException if no activity does.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true); //设置WebView属性，能够执行Javascript脚本
        // Page scripts reach JsInteration under the name androidObject, so calling
        // androidObject.close() from the page dismisses this dialog.
        mWebView.addJavascriptInterface(new JsInteration(), "androidObject"); //设置Js接口类
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // In compatibility mode an https page may load some http subresources instead of
            // having all of them blocked.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The config is looked up once and kept in cfg; if it is unavailable, the user id and
        // token stay empty in the query.
        if (cfg == null)
            cfg = ConfigUtil.ins(getContext());
        String userid = "";
        String token = "";
        if(cfg != null) {
            userid = UserInfo.getUserid(cfg);
            token = UserInfo.getToken(cfg);
        }
        // The game id comes from AppInfo's meta-data lookup; this assignment replaces whatever
        // mUrl held before loading.
        mUrl = "https://m.sdk-portal.example/evaluate/index.html?uid=" + userid + "&token=" + token + "&game="+ AppInfo.getMetaDataString(this.getContext(), AppInfo.GameID);
        mWebView.loadUrl(mUrl);

    }

    private void openImageChooserActivity(ValueCallback<Uri> valueCallback) {
        this.mValueCallback = valueCallback;
        Intent intent = new Intent();
        // Before KitKat a generic GET_CONTENT request for images is sent; from KitKat on,
        // ACTION_PICK targets the external MediaStore images collection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        intent.setType("image/*");
        if (mActivityResultLauncher != null)
            mActivityResultLauncher.launch(intent);
    }

    private void processResult(int resultCode, Intent intent) {
        // Without a pending callback no page asked for a file, so the result is ignored.
        if (mValueCallback == null) {
            return;
        }
        // A cancelled or empty pick still answers the page with null so its file input is
        // released; clearing the field afterwards makes each request get exactly one answer.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            Uri result = intent.getData();
            mValueCallback.onReceiveValue(result);
        } else {
            mValueCallback.onReceiveValue(null);
        }
        mValueCallback = null;
    }

    private void processResultAndroid5(int resultCode, Intent intent) {
        if (mValueCallback2 == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // parseResult reads the picked Uris from the returned intent and yields them as an
            // array for the page.
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent); //直接获取fileChooserParams.createIntent()的返回值
            mValueCallback2.onReceiveValue(result);
        } else {
            mValueCallback2.onReceiveValue(null);
        }
        mValueCallback2 = null;
    }

    private class MyWebViewClient extends WebViewClient {
        // 处理拦截 url 进行处理
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // The request-based entry point delegates to the String overload, so both API levels
            // follow one rule.
            return shouldOverrideUrlLoading(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only http and https URLs are loaded, in this same view; every URL is reported as
            // handled, so other schemes are dropped rather than passed to the system.
            if (isWebUrl(url)) {
                view.loadUrl(url);
            }
            return true;
        }

        private boolean isWebUrl(String url) {
            if (url == null) {
                return false;
            }
            String scheme = Uri.parse(url).getScheme();
            // The scheme test ignores case, so HTTPS passes; a string without a scheme yields null
            // and fails.
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are forwarded, so a failed image or script does not trigger
            // a reload.
            if (request.isForMainFrame()) {
                String description, failingUrl;
                description = error.getDescription().toString();
                failingUrl = request.getUrl().toString();
                onReceivedError(view, error.getErrorCode(), description, failingUrl);
            }

        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (view == null) {
                return;
            }
            // The reload is posted to the view's queue rather than run inside the error callback;
            // with zero delay it runs right after the callback returns.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReload(view);
                }
            }, 0);
        }
    }

    @CheckNet
    private void onReload(WebView webView) {
        webView.reload();
    }

    @Override
    public void onDestroy() {
        // Loading stops and JavaScript and both clients are detached before destroy, so no page
        // callback reaches this fragment during teardown; destroy comes last.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.removeAllViews();
            releaseAllWebViewCallback();
            mWebView.destroy();
        }
        super.onDestroy();
    }
    public void releaseAllWebViewCallback() {
        try {
            // Clears the static sConfigCallback of android.webkit.BrowserFrame by reflection;
            // where that class or field is absent, the exception is only logged.
            Field field = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
            if (field != null) {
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

    public class JsInteration {


        /**
         * 与js约定
         */
        @JavascriptInterface //特别注意一定要加上
        public String close(){
            // JavascriptInterface methods run on a WebView background thread, not the UI thread;
            // the empty string is what the page's call returns.
            PingJiaDialog.this.dismiss();
            return "";
        }


    }
}

/*
 * Shows an agreement prompt before login: the content passed in, followed by a localized notice,
 * with the user-agreement and privacy-policy names turned into orange links to web pages. Agreeing
 * dismisses the dialog and then calls IAgreeListener.agree. Declining opens LoginSecondAlertDialog
 * with this dialog passed in, and this dialog stays showing. The window height is set to 90% of
 * the screen height.
 */
package com.raldator.sdk.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.raldator.sdk.R;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.RaldatorWebViewActivity;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.Util;

public class LoginAlertDialog extends AlertDialog {

    private Context mContext;
    private IAgreeListener mListener;
    /**
     * Must contain the string resources that init searches for, unless the appended notice
     * supplies them, because every span position is found by indexOf on the combined text.
     */
    private String mProtocolContent;

    public LoginAlertDialog(Context context, IAgreeListener listener, String content) {
        super(context, Util.getIdByName(context, "style", "MyDialog"));
        this.mContext = context;
        this.mListener = listener;
        this.mProtocolContent = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(mContext).inflate(Util.getIdByName(mContext, "layout", "raldator_login_alert"), null);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Takes 0.9 of the display height in pixels, so 2000 px gives 1800. The params are passed
        // to setContentView so the height applies to the content.
        layoutParams.height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.9);
        setContentView(view, layoutParams);
        init();
    }

    private void init() {
        //同意
        findViewById(Util.getIdByName("btn_agree", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so agree sees it already
                // closed.
                dismiss();
                if (mListener != null) {
                    mListener.agree();
                }
            }
        });
        //不同意
        findViewById(Util.getIdByName("btn_nu_agree", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is not dismissed here; the second dialog receives it as a reference.
                LoginSecondAlertDialog secondAlertDialog = new LoginSecondAlertDialog(mContext, LoginAlertDialog.this);
                secondAlertDialog.show();
            }
        });

        //动态加载协议内容
        Resources resources = mContext.getResources();
        TextView textView = (TextView) findViewById(Util.getIdByName("tv_message_content", "id"));
        // Needed for taps on the ClickableSpans to reach onClick; without it the links would show
        // only as colored text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String message = RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_login_alert_dialog_content"));
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        // Turns literal backslash-n pairs into real line breaks before any index is taken, so the
        // span positions match the displayed text.
        mProtocolContent = mProtocolContent.replace("\\n","\n");
        SpannableStringBuilder builder = new SpannableStringBuilder(mProtocolContent);
        builder.append(message);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#ffffbb33"));
        // Bold runs from the first match of the please-note string up to, but not including, the
        // last full-width exclamation mark. A start of 10 and a mark at 30 make characters 10 to
        // 29 bold. If either string is missing, indexOf gives -1 and setSpan throws.
        builder.setSpan(styleSpan, builder.toString().indexOf(resources.getString(R.string.str_please_notethat)), builder.toString().lastIndexOf("！"), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Each link covers a fixed 6 characters from the first match of its string resource,
        // whatever that string's length. A match at 40 covers 40 to 46, and the next statement
        // gives the same range an orange color.
        builder.setSpan(new ClickableSpan() {
            @Override
                    public void onClick(View widget) {
                Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
                intent.putExtra("flag", 2);
                intent.putExtra("url", HttpImpl.getAbsoluteUrl("/service.html"));
                mContext.startActivity(intent);
            }
        }, builder.toString().indexOf(resources.getString(R.string.str_user_agreement)), builder.toString().indexOf(resources.getString(R.string.str_user_agreement)) + 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(foregroundColorSpan, builder.toString().indexOf(resources.getString(R.string.str_user_agreement)), builder.toString().indexOf(resources.getString(R.string.str_user_agreement)) + 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Same as the agreement link, but it finds the privacy-policy string and opens
        // registerProtocol.html with flag 3.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
                intent.putExtra("flag", 3);
                intent.putExtra("url", HttpImpl.getAbsoluteUrl("/registerProtocol.html"));
                mContext.startActivity(intent);
            }
        }, builder.toString().indexOf(resources.getString(R.string.str_privacy_policy3)), builder.toString().indexOf(resources.getString(R.string.str_privacy_policy3)) + 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffbb33")), builder.toString().indexOf(resources.getString(R.string.str_privacy_policy3)), builder.toString().indexOf(resources.getString(R.string.str_privacy_policy3)) + 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(builder);
    }

    /**
     * Called only from the agree button, after the dialog is dismissed; a null listener is
     * skipped.
     */
    public interface IAgreeListener {
        void agree();
    }
}

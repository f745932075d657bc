/*
 * Presents an account registration form with account, password and confirmation fields, an
 * agreement checkbox, and links to the service and policy pages. A text watcher and a checkbox
 * listener set the register button's enabled state, and the watcher shows each field's clear icon
 * only while the field has text. On submit, getRegister validates the fields again and posts them
 * with an invite value to /register through LoginAPI. The hosting context receives the response as
 * an INetListener under RaldatorAccountActivity.REGISTER_CODE. Pressing back or the exit icon
 * calls the listener with RefreshUI(0).
 */
package com.raldator.sdk.app.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldator.sdk.app.Iinterface.IDialogListener;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.RaldatorAccountActivity;
import com.raldator.sdk.app.RaldatorWebViewActivity;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

public class RegisterDialog extends BaseDialog {
	private IDialogListener iDialogListener;
	private ImageView iv_user_close;
	private ImageView iv_pass_close;
	private ImageView iv_verify_close;
	private ImageView iv_register_exit;
	private EditText et_account;
	private EditText et_pass;
	private EditText et_verify;
	private TextView tv_server;
	private TextView tv_policy;
	private Button btn_register;
	private CheckBox rb_register;
	private Context mContext;
	private LoginAPI loginAPI;
	/**
	 * Holds only a bundle whose type is auth_login, as filtered by setBundle.
	 */
	private Bundle mBundle;
	/**
	 * Invite value used when ChannelUtil reports no channel.
	 */
	private String mPromoCode = "";

	public RegisterDialog(Context context, IDialogListener iDialogListener) {
		super(context);
		this.mContext = context;
		this.iDialogListener = iDialogListener;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back notifies the listener before the default handling runs, and that handling may
		// dismiss the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (iDialogListener != null) {
				iDialogListener.RefreshUI(0);
			}
		}
		
		return super.onKeyDown(keyCode, event);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getIdByName(mContext, "layout",
				"raldator_account_dialog"));
		init();
	}

	private void init() {
		loginAPI = new LoginAPI();
		getPromoCode();
		iv_user_close = (ImageView) findViewById(Util.getIdByName(mContext,
				"id", "iv_user_close"));
		iv_pass_close = (ImageView) findViewById(Util.getIdByName(mContext,
				"id", "iv_pass_close"));
		iv_verify_close = (ImageView) findViewById(Util.getIdByName(mContext,
				"id", "iv_verify_close"));
		iv_register_exit = (ImageView) findViewById(Util.getIdByName(mContext,
				"id", "iv_register_exit"));
		et_account = (EditText) findViewById(Util.getIdByName(mContext, "id",
				"et_account"));
		et_pass = (EditText) findViewById(Util.getIdByName(mContext, "id",
				"et_pass"));
		et_verify = (EditText) findViewById(Util.getIdByName(mContext, "id",
				"et_verify"));
		tv_server = (TextView) findViewById(Util.getIdByName(mContext, "id",
				"tv_server"));
		tv_policy = (TextView) findViewById(Util.getIdByName(mContext, "id",
				"tv_policy"));
		btn_register = (Button) findViewById(Util.getIdByName(mContext, "id",
				"btn_register"));
		rb_register = (CheckBox) findViewById(Util.getIdByName(mContext, "id",
				"rb_register"));
		// Listeners are attached only after every view field is assigned, since the watcher reads
		// all three fields and the checkbox.
		setListener();
	}

	private void setListener() {

		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getRegister();
			}
		});

		iv_user_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_account.setText("");
			}
		});

		iv_pass_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_pass.setText("");
			}
		});

		iv_verify_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_verify.setText("");
			}
		});

		iv_register_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses first, then refreshes with the same code 0 that the back key uses.
				dismiss();
				if (iDialogListener != null) {
					iDialogListener.RefreshUI(0);
				}
			}
		});

		tv_server.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the service page in the SDK web activity; flag 2 here and flag 3 on the
				// policy link distinguish the two launches.
				Intent intent = new Intent(mContext,
						RaldatorWebViewActivity.class);
				intent.putExtra("flag", 2);
				intent.putExtra("url", HttpImpl.getAbsoluteUrl("/service.html"));
				mContext.startActivity(intent);
			}
		});

		tv_policy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						RaldatorWebViewActivity.class);
				intent.putExtra("flag", 3);
				intent.putExtra("url", HttpImpl.getAbsoluteUrl("/policy.html"));
				mContext.startActivity(intent);
			}
		});
		rb_register.setOnCheckedChangeListener(onCheckedChangeListener);
		et_account.addTextChangedListener(textWatcher);
		et_pass.addTextChangedListener(textWatcher);
		et_verify.addTextChangedListener(textWatcher);

	}

	/**
	 * Runs on each edit of any of the three fields and checks trimmed values, so input made only
	 * of spaces counts as empty.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String user = et_account.getText().toString().trim();
			String pass = et_pass.getText().toString().trim();
			String verify = et_verify.getText().toString().trim();
			// Example: account and password filled, confirmation blank, box ticked; verify is
			// empty, so the button stays disabled.
			if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)
					|| TextUtils.isEmpty(verify) || !rb_register.isChecked()) {
				btn_register.setEnabled(false);
			} else {
				btn_register.setEnabled(true);
			}
			if (user.length() == 0) {
				iv_user_close.setVisibility(View.GONE);
			} else {
				iv_user_close.setVisibility(View.VISIBLE);
			}
			if (pass.length() == 0) {
				iv_pass_close.setVisibility(View.GONE);
			} else {
				iv_pass_close.setVisibility(View.VISIBLE);
			}
			if (verify.length() == 0) {
				iv_verify_close.setVisibility(View.GONE);
			} else {
				iv_verify_close.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ticking sets the button from the check state alone without looking at the fields;
			// getRegister checks emptiness again for that case.
			btn_register.setEnabled(isChecked);
		}
	};

	private void getRegister() {
		String user = et_account.getText().toString().trim();
		String pass = et_pass.getText().toString().trim();
		String verify = et_verify.getText().toString().trim();
		// These checks repeat the watcher's rules because the checkbox path can enable the button
		// while fields are empty; the hint texts come from the SDK context's strings.
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)
				|| TextUtils.isEmpty(verify)) {
			ToastView.toastInfo(mContext,RaldaTorSDK
					.getContext()
					.getString(Util.getStringIdByName("str_name_or_password_not_null_hint")));
			return;
		}
		// Password and confirmation must match after trimming; for example "abc " and "abc" pass
		// because both trim to abc.
		if (!pass.equals(verify)) {
			ToastView.toastInfo(mContext,RaldaTorSDK
					.getContext()
					.getString(Util.getStringIdByName("str_password_unequal_hint")));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", user);
		params.put("pass", pass);
		params.put("verify", verify);
		String inv;
		// A non-empty channel takes precedence over mPromoCode as the inv value.
		String channel = ChannelUtil.getChannel(mContext);
		if(TextUtils.isEmpty(channel)) {
			inv = mPromoCode;
		}else {
			inv = channel;
		}
		params.put("inv", inv);
		// mContext must implement INetListener or this cast throws ClassCastException; the
		// response reaches it under REGISTER_CODE.
		loginAPI.post("/register", params, true, (INetListener) mContext,
				RaldatorAccountActivity.REGISTER_CODE, mContext);
	}

	public void getPromoCode() {
	}
	public void setBundle(Bundle buddle) {
		// A null bundle, or one of any other type, leaves the earlier mBundle unchanged.
		if(buddle != null && "auth_login".equals(buddle.getString("type"))) {
			mBundle = buddle;
		}
	}

}

/*
 * Runs the payment page: onCreate reads the order details that newInstance packed into the intent,
 * builds the widgets and a GooglePay helper, and re-sends any Google purchase data still kept in
 * the shared config to the stored notify URL. Tapping the pay button sends the order through
 * googlePay, and Success handles the server reply under PAY_REQUEST_CODE, which starts the Google
 * purchase and keeps the server's order number. When the page resumes with that number set,
 * checkOrderStu asks for the order state, and the CHECK_ORDER_STU reply reports the result and
 * closes the page. cfg, api and googlePay are created in init, and every later call needs them.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldator.sdk.R;
import com.raldator.sdk.app.Iinterface.IDialogListener;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.dialog.BoundDialog;
import com.raldator.sdk.app.dialog.PayDialog;
import com.raldator.sdk.app.model.PaymentInfo;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.pay.google.GooglePay;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.facebook.core.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment page. Only the Google option ("gopay") is offered in the UI. Server replies arrive
 * through the INetListener callbacks, keyed by request code, and the outcome goes to
 * RaldaTorSDK.iPayListener.
 */
public class PayActivity extends Activity implements INetListener, Constants, IDialogListener {
	/**
	 * Shows the info extra. It is set once in onCreate.
	 */
	private TextView payOrder;
	private RelativeLayout payGoogle;
	private ImageView payGoogle_;
	private Button payBtn;
	private ImageView iv_close;

	/**
	 * Set to this activity in onCreate and used as the context for toasts and for inflating the
	 * layout.
	 */
	public Context mContext;

	private TextView payMoney;

	// Shows a toast for the pay result code carried in the message, then closes the page
	private Handler payResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes 0, 1 and 2 pick the success, cancel and handling hints, and any other code
			// shows the failure hint.
			switch (msg.what) {
				case 0:
					Util.toastInfo(PayActivity.this.mContext,
							PayActivity.this.getString(Util.getStringIdByName("str_pay_success_hint")));
					break;
				case 1:
					Util.toastInfo(PayActivity.this.mContext,
							PayActivity.this.getString(Util.getStringIdByName("str_pay_cancel_hint")));
					break;
				case 2:
					Util.toastInfo(PayActivity.this.mContext,
							PayActivity.this.getString(Util.getStringIdByName("str_pay_handling_hint")));
					break;
				default:
					Util.toastInfo(PayActivity.this.mContext,
							PayActivity.this.getString(Util.getStringIdByName("str_pay_fail_hint")));
					break;
			}
			// Runs after every branch, including the default, so each message closes the page.
			PayActivity.this.finish();
		}
	};

	/**
	 * A new dialog is created on each pay tap, and closePayDialog only dismisses the latest one.
	 */
	private PayDialog payDialog;
	/**
	 * Set to "gopay" in init and by both Google views. It chooses how checkOrderStu asks for the
	 * order state and which branch Success takes.
	 */
	private String _payType;
	public final static int REQUEST_HTTP_RESULT_CODE_400 = 400;
	private ConfigUtil cfg;
	/**
	 * The caller's order value from the intent, sent as "order". It is separate from
	 * mMiniPayOrder, which the server returns.
	 */
	private String order;
	private String arrPro;
	private boolean isHeepay = false;
	/**
	 * Created in init and used for the order-state check and the notify posts.
	 */
	private LoginAPI api = null;

	/**
	 * Success switches on these codes to tell replies apart: 21 for the pay request, 22 for the
	 * order-state check (passed in checkOrderStu) and 23 for the re-sent Google purchase data
	 * (passed in notifyGoogle).
	 */
	public final static int PAY_REQUEST_CODE = 21;
	public final static int CHECK_ORDER_STU = 22;
	public static final int CHECK_GOOGLE_STU = 23;
	private PaymentInfo _paymentInfo;

	// 业务参数
	private String server;

	/**
	 * The amount as a string, sent with the order. facebookAnalyticsOrder parses it with
	 * Double.parseDouble, so it must be numeric.
	 */
	private String money;

	private String mExt;

	private String mRoleId;

	private String mLevel;

	private String mRolename;

	/**
	 * The Google product id. When it is empty, Success skips initGooglePay.
	 */
	private String mGooglePayId;


	/**
	 * Created once in init, then released and set to null in onDestroy.
	 */
	private GooglePay googlePay;



	private TextView raldator_pay_tip;


	/**
	 * newInstance writes these keys and onCreate reads them back, so the two must stay identical.
	 */
	private static final String EXTRA_KEY_PAY_GOOGLEPAY = "googlePay";
	private static final String EXTRA_KEY_PAY_GOOGLEPAYID = "googlePayId";
	private static final String EXTRA_KEY_PAY_INFO = "info";
	private static final String EXTRA_KEY_PAY_MONEY = "money";
	private static final String EXTRA_KEY_PAY_LEVEL = "level";
	private static final String EXTRA_KEY_PAY_ROLE_NAME = "rolename";
	private static final String EXTRA_KEY_PAY_ROLE_ID = "role_id";
	private static final String EXTRA_KEY_PAY_ORDER = "order";
	private static final String EXTRA_KEY_PAY_SERVER = "server";
	private static final String EXTRA_KEY_PAY_EXT = "ext";

	/**
	 * The order description, shown in payOrder and sent as "info".
	 */
	private String info;

	/**
	 * The server's order number from the pay reply. When it is non-empty, onResume runs
	 * checkOrderStu. getPayGoogle clears it.
	 */
	private String mMiniPayOrder;

	private AppEventsLogger mFacebookLogger;

	/**
	 * A static flag that adds the is_tips_mobile parameter to the pay request. onDestroy resets
	 * it, so it does not carry over to the next page.
	 */
	public static boolean IS_TIPS_MOBILE;


	/**
	 * Builds the launch intent. onCreate reads every extra back under the same key, and a missing
	 * boolean extra defaults to false.
	 */
	public static Intent newInstance(Context context, boolean mBooleanGooglePlay, String mGooglePayId,
			String info, String money, String level, String rolename, String role_id, String order, String server, String ext) {
		Intent intent = new Intent(context, PayActivity.class);
		intent.putExtra(EXTRA_KEY_PAY_GOOGLEPAY, mBooleanGooglePlay);
		intent.putExtra(EXTRA_KEY_PAY_GOOGLEPAYID, mGooglePayId);
		intent.putExtra(EXTRA_KEY_PAY_INFO, info);
		intent.putExtra(EXTRA_KEY_PAY_MONEY, money);
		intent.putExtra(EXTRA_KEY_PAY_LEVEL, level);
		intent.putExtra(EXTRA_KEY_PAY_ROLE_NAME, rolename);
		intent.putExtra(EXTRA_KEY_PAY_ROLE_ID, role_id);
		intent.putExtra(EXTRA_KEY_PAY_ORDER, order);
		intent.putExtra(EXTRA_KEY_PAY_SERVER, server);
		intent.putExtra(EXTRA_KEY_PAY_EXT, ext);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Assigned before init and the inflate below, because both the toasts and the layout use
		// it.
		mContext = this;

		mFacebookLogger = AppEventsLogger.newLogger(this);

		View contentView = View.inflate(mContext, Util.getIdByName(getApplication(), "layout",
				"raldator_pay_activity"), null);
		setContentView(contentView);

		// init has to run before initListener, which attaches to the widgets found in initWidgets.
		// It also has to run before cfg is read further down.
		this.init();
		this.initListener();

		Intent intent = getIntent();
		// initWidgets has already set this from the same extra; this line reads it again.
		mBooleanGooglePay = intent.getBooleanExtra(EXTRA_KEY_PAY_GOOGLEPAY, false);
		mGooglePayId = intent.getStringExtra(EXTRA_KEY_PAY_GOOGLEPAYID);
		info = intent.getStringExtra(EXTRA_KEY_PAY_INFO);
		money = intent.getStringExtra(EXTRA_KEY_PAY_MONEY);
		mLevel = intent.getStringExtra(EXTRA_KEY_PAY_LEVEL);
		mRolename = intent.getStringExtra(EXTRA_KEY_PAY_ROLE_NAME);
		mRoleId = intent.getStringExtra(EXTRA_KEY_PAY_ROLE_ID);
		order = intent.getStringExtra(EXTRA_KEY_PAY_ORDER);
		server = intent.getStringExtra(EXTRA_KEY_PAY_SERVER);
		mExt = intent.getStringExtra(EXTRA_KEY_PAY_EXT);
		payOrder.setText(info);

		// This URL was saved from an earlier pay reply. notifyGoogle sends nothing unless all
		// three stored Google values are non-empty.
		String notifyUrl = cfg.getStringShareData("notifyUrl");
		notifyGoogle(notifyUrl);

	}

	/**
	 * Finds views by resource name through getFindViewById instead of through R.id constants.
	 */
	public void initWidgets() {


		payOrder = (TextView) getFindViewById("raldator_pay_order");
		payGoogle= (RelativeLayout) getFindViewById("raldator_pay_google");
		payGoogle_= (ImageView) getFindViewById("raldator_pay_google_");
		payBtn = (Button) getFindViewById("raldator_pay_btn");
		iv_close = (ImageView) getFindViewById("iv_close");

		raldator_pay_tip = (TextView) getFindViewById("raldator_pay_tip");

		Intent intent = getIntent();
		mBooleanGooglePay = intent.getBooleanExtra(EXTRA_KEY_PAY_GOOGLEPAY, false);
	}

	// 获得控件
	private View getFindViewById(String id_string) {
		return findViewById(Util.getIdByName(getApplication(), "id", id_string));
	}

	/**
	 * The pay button starts the order request. Both Google views only select "gopay" again. The
	 * close icon reports an error to the pay listener and finishes.
	 */
	private void initListener() {
		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPayGoogle();
			}
		});

		payGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_payType = "gopay";
				payWay();
			}
		});
		payGoogle_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_payType = "gopay";
				payWay();
			}
		});


		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != RaldaTorSDK.iPayListener){
					RaldaTorSDK.iPayListener.error();
				}
				finish();
			}
		});

		// Opens the service page in PayWebViewActivity, using the absolute URL built by HttpImpl.
		raldator_pay_tip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PayActivity.this, PayWebViewActivity.class);
				intent.putExtra("url", HttpImpl.getAbsoluteUrl("/service.html"));
				startActivity(intent);
			}
		});

	}

	/**
	 * The widgets must exist before payWay, because payWay changes the image on payGoogle_.
	 */
	private void init() {
		this.initWidgets();
		_payType = "gopay";
		payWay();
		api = new LoginAPI();
		// cfg is created only when it is null, so a second init keeps the existing instance.
		if (cfg == null) {
			cfg = ConfigUtil.ins(this);
		}


		if (null == googlePay) {
			googlePay = new GooglePay(this, new LoginAPI(), ConfigUtil.ins(this), this);
		}


	}


	/**
	 * Maps _payType to an index, but only index 8 ("gopay") changes the UI, by marking payGoogle_
	 * as chosen. Any other value, including an unknown one (-1), leaves the view unchanged. A
	 * switch on a null String throws NullPointerException, and every caller sets _payType first.
	 */
	private void payWay() {

		int payType = -1;

		switch (_payType) {
			case "mycards":
				payType = 0;
				break;
			case "yxpay":
				payType = 1;
				break;
			case "payermax":
				payType = 2;
				break;
			case "paypal":
				payType = 3;
				break;
			case "payermax_sa":
				payType = 4;
				break;
			case "alipay":
				payType = 5;
				break;
			case "visacard":
				payType = 6;
				break;
			case "card_alipay":
				payType = 7;
				break;
			case "gopay":
				payType = 8;
				break;
			case "custom":
				payType = 9;
				break;
		}

		if(payType == 8){
			payGoogle_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_choose"));
		}
	}

	/**
	 * mMiniPayOrder is cleared so that onResume does not check an older order while this request
	 * is running. The button background set here is restored in Success or Error only if the
	 * dialog is still showing.
	 */
	private void getPayGoogle() {

		mMiniPayOrder = null;
		payBtn.setBackgroundResource(Util.getIdByName(getApplication(), "drawable",
				"raldator_paybtn_back2"));
		this.createDialog();
		// Every intent value goes into the request map. HashMap accepts the null values that
		// missing extras produce.
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", UserInfo.getUserid(cfg));
		params.put("token", UserInfo.getToken(cfg));
		params.put("pay", _payType);

		params.put("changeid", mGooglePayId);
		params.put("money", money);
		params.put("level", mLevel);
		params.put("rolename", mRolename);
		params.put("role_id", mRoleId);
		params.put("server", server);
		params.put("order", order);
		params.put("info", info);
		params.put("ext", mExt);
		params.put("type", "android");
		// The app name and the package name identify the calling app to the server.
		params.put("appname", getResources().getString(R.string.app_name));
		params.put("desc", getPackageName());

		params.put("source", "android");
		if(IS_TIPS_MOBILE){
			params.put("is_tips_mobile", "is_tips_mobile");
		}

		// The listener passed here is this activity, so the reply comes back through Success or
		// Error.
		googlePay.googlePay(api, params, this);
	}

	/**
	 * Asks for the state of mMiniPayOrder. For "gopay" the check goes through
	 * googlePay.checkPayResult. Any other type posts to /pay/order with CHECK_ORDER_STU.
	 */
	private void checkOrderStu() {
		Map<String, String> params = new WeakHashMap<String, String>();
		params.put("uid", UserInfo.getUserid(cfg));
		params.put("token", UserInfo.getToken(cfg));
		params.put("order", mMiniPayOrder);
		if ("gopay".equals(_payType)) {
			googlePay.checkPayResult(api, params, this);
		} else {
			api.post("/pay/order", params, false, this, CHECK_ORDER_STU, this);
		}

	}

	/**
	 * Nothing is shown while the activity is finishing or destroyed, and in that case payDialog
	 * keeps its earlier value.
	 */
	private void createDialog() {
		if(!isDestroyed() && !isFinishing()) {
			payDialog = new PayDialog(this);
			payDialog.show();
		}
	}

	/**
	 * Closes the wait dialog if it is still showing, and restores the pay button with it.
	 */
	private void closePayDialog() {
		if(payDialog!=null&&payDialog.isShowing()){
			payBtn.setBackgroundResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_paybtn_back"));
			payDialog.dismiss();
		}
	}

	/**
	 * This also runs on first start, when mMiniPayOrder is still null. The check only happens
	 * after a pay reply has stored an order number, for example on return from the purchase flow.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(mMiniPayOrder)) {
			checkOrderStu();
		}
	}

	/**
	 * Request code 55 is the one Success uses to start PayWebViewActivity, so the 55/55 pair logs
	 * the purchase, notifies success and closes the page. The 44/44 pair returns and leaves the
	 * page open. Any other result with no extras just finishes. Otherwise a "resultCode" of
	 * "success" (in any case) shows the success hint and anything else shows the cancel hint.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 44 && resultCode == 44) {
			return;
		} else if (requestCode == 55 && resultCode == 55) {
			facebookAnalyticsOrder();
			ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_pay_success_hint")));
			if (null != RaldaTorSDK.iPayListener) {
				RaldaTorSDK.iPayListener.success();
			}
			finish();
			return;
		} else if (data == null || data.getExtras() == null) {
			finish();
			return;
		}
		String payResult = data.getExtras().getString("resultCode");
		if (!TextUtils.isEmpty(payResult) && "success".equalsIgnoreCase(payResult)) {
			ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_pay_success_hint")));
		} else {
			ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_pay_cancel_hint")));
		}
		finish();

	}

	/**
	 * Back reports an error to the pay listener, closes the page and consumes the key.
	 * onBackPressed is empty, so this is the only place back is handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(null != RaldaTorSDK.iPayListener){
				RaldaTorSDK.iPayListener.error();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void Success(int which, String value) {
		switch (which) {
			case PAY_REQUEST_CODE:
				closePayDialog();

				try {
					// The reply carries "code", "message" and a "data" object.
					JSONObject results = new JSONObject(value);
					JSONObject data = results.optJSONObject("data");
					String url;
					String referer;
					int code = results.optInt("code");
					String msg = null;
					// A 200 reply with auth 0 goes on to payment. A non-zero auth opens a
					// BoundDialog with that state instead.
					if (code == 200) {
						int auth_state = data.optInt("auth");
						if (auth_state == 0) {
							if ("yxpay".equals(_payType)) {
								facebookAnalyticsOrder();
								ToastView.toastInfo(this, getString(Util.getStringIdByName("str_pay_success_hint")));
								if (null != RaldaTorSDK.iPayListener) {
									RaldaTorSDK.iPayListener.success();
								}
								this.finish();
							}
							// Keeps the server order number so onResume checks it later, and
							// stores notify_url so a later onCreate can re-send leftover purchase
							// data.
							if ("gopay".equals(_payType)) {
								ToastView.toastInfo(this, getString(Util.getStringIdByName("str_pay_begin")));
								mMiniPayOrder = data.optString("order");
								String googlepayId = mGooglePayId;
								Log.d("商品pid",googlepayId);
								// With an empty product id the purchase is not started, but the
								// order number and the notify URL are still stored.
								if (!googlepayId.isEmpty()) {
									arrPro = googlepayId;
									googlePay.initGooglePay(googlepayId);
									googlePay.setmOrderid(mMiniPayOrder);
									googlePay.setNotifyUrl(data.optString("notify_url"));
								}
								if(null!=cfg){
									cfg.storeShareDataWithCommit("notifyUrl", data.optString("notify_url"));
								}
								// Sends any stored purchase data to the new notify URL right away.
								notifyGoogle(data.optString("notify_url"));
							} else {
								String mode = data.optString("mode");
								if ("heepay".equals(mode)) {
									isHeepay = true;
									_paymentInfo = new PaymentInfo();
									_paymentInfo.setTokenID(data.optString("tokenId"));
									_paymentInfo.setAgentId(data.optString("agentId"));
									_paymentInfo.setBillNo(data.optString("order"));
								} else {
									isHeepay = false;
									url = data.optString("url");
									referer = data.optString("referer");
									// An unknown mode stays at -1 and nothing is opened. "alipay"
									// maps to 0, which has no case below, so it also opens
									// nothing.
									int modeInt = -1;
									switch (mode) {
										case "alipay": {
											modeInt = 0;
											break;
										}
										case "webview": {
											modeInt = 1;
											break;
										}
										case "browser": {
											modeInt = 2;
											break;
										}
										case "zfypay": {
											modeInt = 3;
											break;
										}
									}

									switch (modeInt) {
										case 1:
											Intent intent = new Intent(mContext, PayWebViewActivity.class);
											intent.putExtra("url", url);
											intent.putExtra("referer", referer);
											intent.putExtra("_payType", _payType);
											// Request code 55 matches the success branch in
											// onActivityResult.
											startActivityForResult(intent, 55);
											break;
										case 2:
											Uri uri = Uri.parse(data.optString("url"));
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
											// resolveActivity returns null when no installed app
											// can open the URL. In that case a retry hint is shown
											// instead.
											if (browserIntent.resolveActivity(getPackageManager()) != null) {
												startActivity(browserIntent);
											} else {
												Toast.makeText(this, getString(Util.getStringIdByName("str_url_error_and_retry_hint")), Toast.LENGTH_SHORT).show();
											}
											break;
										case 3:
											String signature = data.optString("signature");
											String order = data.optString("order");
											JSONObject info = new JSONObject(data.optString("info"));
											String fbAppid = info.optString("appid");
											String clientIp = info.optString("clientIp");
											String subject = info.optString("subject");
											int amount = info.optInt("amount");
											String body = info.optString("body");
											String notifyUrl = info.optString("notifyUrl");
											String appinfo = info.optString("appinfo");
											String payChannelId = info.optString("payChannelId");
											String version = info.optString("version");
											break;
									}
								}
							}
						} else {
							BoundDialog boundDialog = new BoundDialog(this, auth_state);
							boundDialog.show();
						}
					} else {
						// Code 102 calls BoundPhone, and the server message is still shown
						// afterwards.
						if (code == 102) {
							RaldaTorSDK.BoundPhone();
						}
						msg = results.optString("message");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CHECK_ORDER_STU:
				JSONObject resultJson;
				JSONObject resultData;
				try {
					resultJson = new JSONObject(value);
					resultData = resultJson.optJSONObject("data");
					// Every 200 reply closes the page. Only state 1 logs the purchase, clears the
					// stored Google values so notifyGoogle does not send them again, and reports
					// success.
					if (resultJson.optInt("code") == 200) {
						int state = resultData.optInt("state");
						if (state == 1) {
							facebookAnalyticsOrder();
							if (null != cfg) {
								cfg.storeShareDataWithCommit("google_orderno", "");
								cfg.storeShareDataWithCommit("google_trade_no", "");
								cfg.storeShareDataWithCommit("google_allData", "");
							}
							Util.toastInfo(mContext, getString(Util.getStringIdByName("str_pay_success_hint")));
							if (null != RaldaTorSDK.iPayListener) {
								RaldaTorSDK.iPayListener.success();
							}
						}
						this.finish();
					} else {
						// A non-200 reply also clears the stored values and shows the server
						// message, but the page stays open.
						if (null != cfg) {
							cfg.storeShareDataWithCommit("google_orderno", "");
							cfg.storeShareDataWithCommit("google_trade_no", "");
							cfg.storeShareDataWithCommit("google_allData", "");
						}
						String msg = resultJson.optString("message");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Any reply to the re-sent purchase data clears the stored values, whatever it
			// contains. A failed request goes to Error and leaves them for the next onCreate.
			case CHECK_GOOGLE_STU:
					if (null != cfg) {
						cfg.storeShareDataWithCommit("google_orderno", "");
						cfg.storeShareDataWithCommit("google_trade_no", "");
						cfg.storeShareDataWithCommit("google_allData", "");
					}

				break;
		}

	}

	@Override
	public void RefreshUI(int which) {

	}

	@Override
	public void Error(int which) {

		// Every request failure shows the network hint, and the page stays open. A running wait
		// dialog is closed as in Success.
		closePayDialog();
		ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_network_intgerruption_and_check__hint")));
	}


	@Override
	public void Exit() {

	}

	@Override
	protected void onDestroy() {
		// Reset before teardown so that a later page starts without the flag.
		IS_TIPS_MOBILE = false;
		super.onDestroy();
		if (null != googlePay) {
			googlePay.release();
		}
		// Set to null after release, so the helper is not used after the page is destroyed.
		googlePay = null;
	}

	@Override
	public void onBackPressed() {

	}

	/**
	 * The notify URL is prefixed directly to the path. The first four version names listed post to
	 * the "/callback/" path with api.post. Every other version uses googlePost and the
	 * "/callbacks/" path.
	 */
	private void notifyGoogle(String url) {
		// All three stored values must be non-empty.
		if (null != cfg && !TextUtils.isEmpty(cfg.getStringShareData("google_orderno"))
				&& !TextUtils.isEmpty(cfg.getStringShareData("google_trade_no"))
				&& !TextUtils.isEmpty(cfg.getStringShareData("google_allData"))) {
			Map<String, String> params = new HashMap<>();
			params.put("uid", UserInfo.getUserid(cfg));
			params.put("token", UserInfo.getToken(cfg));
			params.put("orderno", cfg.getStringShareData("google_orderno"));
			params.put("trade_no", cfg.getStringShareData("google_trade_no"));
			params.put("allData", cfg.getStringShareData("google_allData"));

			if ("1.0.0".equals(ChannelUtil.getVersionName()) || "1.0.1".equals(ChannelUtil.getVersionName()) || "1.0.2".equals(ChannelUtil.getVersionName()) || "1.0.3".equals(ChannelUtil.getVersionName())) {
				String path = "/callback/gopay/type/orders.html";
				api.post(url + path, params, false, this, CHECK_GOOGLE_STU, this, true);
			} else {
				String path = "/callbacks/gopay/type/orders.html";
				api.googlePost(url + path, params, false, this, CHECK_GOOGLE_STU, this, true);
			}

		}
	}
	private boolean mBooleanGooglePay;

	/**
	 * Logs a purchase event whose value is money and whose currency is USD, with _payType as the
	 * content type and the user id as the content id.
	 */
	private void facebookAnalyticsOrder() {
		Bundle params = new Bundle();
		params.putString("fb_content_type", _payType);
		params.putString("fb_currency", "USD");
		params.putString("fb_content_id", UserInfo.getUserid(cfg));

		mFacebookLogger.logEvent("fb_mobile_purchase", Double.parseDouble(money), params);

	}
}

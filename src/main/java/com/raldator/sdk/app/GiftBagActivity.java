/*
 * Shows a half-screen side panel that slides in from the left, with the player's VIP and card
 * status, a gift-package list and a customer-service menu of contact rows. onCreate inflates the
 * root view hidden and calls init(). init() sizes the panel, builds the service rows from the
 * stored "user_data_kf" JSON, fills the VIP header from the static vip, yz and yztime fields, and
 * starts animationIn; when that slide-in ends, getPackage() requests the gift list. Every server
 * call goes through LoginAPI.post with a request code, and the reply comes back to Success or
 * Error, which switch on that code. Each close path plays animationOut, whose end finishes the
 * activity.
 */
package com.raldator.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;
import com.raldator.sdk.R;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.dialog.PingJiaDialog;
import com.raldator.sdk.app.model.MessageEvent;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GiftBagActivity extends FragmentActivity implements INetListener {
    /**
     * Request codes passed as the tag to api.post and matched again in Success, so one listener
     * can tell the replies apart.
     */
    public static final int PGE_REQUEST_CODE = 31;
    public static final int GIFT_REQUEST_CODE = 32;
    public static final int USERCENTER_CODE = 33;
    public static final int KF_REQUEST_CODE = 34;
    public static final int EVALUATE_CODE = 35;
    public Context mContext;

    private View mView, mDialogView;
    private LinearLayout mLl;
    private GestureDetector gesture; // 管理手势滑动
    private RelativeLayout raldator_gb_rl;//用来判断不可用区域的
    private TextView hintTv;
    private LinearLayout mMenuLl2;
    private LinearLayout mMenuLl3;
    private LinearLayout mMenuLl4;

    private ConfigUtil cfg;
    private TranslateAnimation animationIn, animationOut;
    private boolean isAnimationOut = false;
    private boolean isDialog = false;
    boolean isFromPay = false;//判断是否为交易需关闭
    private LoginAPI api = null;
    private Map<String, String> input = null;
    private ArrayList<com.raldator.sdk.app.model.Package> mList = new ArrayList<com.raldator.sdk.app.model.Package>();
    /**
     * Read by init() to build the header before any request, and overwritten by each successful
     * /package reply. yz is a 1-based index into the three-entry vip_images and vip_infos arrays,
     * so 1 to 3 have an entry and 0 means no card.
     */
    public static int vip;
    public static int yz;
    public static String yztime;
    /**
     * Set once in init(). It is the right margin of line1, the width of raldator_gb_rl and the
     * width of the redeem-code dialog.
     */
    private int halfScreenWidth;
    private String[] vip_infos;
    private String mWechat, mEmail, mLine;


    private LinearLayout line1;
    /**
     * Replaced by the third "@"-separated field of HttpImpl.NAME in onCreate when that field
     * exists.
     */
    private String tel = "4000000000";
    /**
     * Set from the "clientId" of a successful KF_REQUEST_CODE reply.
     */
    private String mCustomizedId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // The root stays GONE until init() makes it visible just before starting animationIn, so
        // the panel is not drawn in place before it slides.
        mView = View.inflate(this, Util.getIdByName(getApplication(), "layout", "raldator_gift_bag"), null);
        mView.setVisibility(View.GONE);
        setContentView(mView);
        // init() must run before initListener(): it creates animationIn and animationOut through
        // initAnimation(), and it looks up raldator_gb_rl, mMenuLl2-4 and line1, which the listeners
        // use.
        init();
        initListener();

        // HttpImpl.NAME is split on "@" into title, QQ number and phone. For example "a@b@c" gives
        // the title "a", the QQ line formatted with "b" and tel "c". Any exception, such as fewer
        // than three fields, is swallowed; fields already set stay, and tel keeps its default.
        try {
            if (HttpImpl.NAME != null) {
                String[] split = HttpImpl.NAME.split("@");
                TextView textView = findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_2_tv"));
                textView.setText(split[0]);
                TextView qq = findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_4_qq"));
                qq.setText(String.format(getString(Util.getStringIdByName("str_service_qq")), split[1]));
                TextView phoneNumber = findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_4_phone"));
                tel = split[2];
                phoneNumber.setText(String.format(getString(Util.getStringIdByName("str_service_phone_number")), tel));
            }
        } catch (Exception e) {

        }

        // The extra activity="payActivity" opens the panel on the service menu. This runs after
        // init() has started animationIn, but isFromPay is set before that animation ends, so
        // onAnimationEnd sees it and keeps this menu.
        Intent intent = getIntent();
        if (null != intent) {
            String activity = intent.getStringExtra("activity");
            if (null != activity && activity.equals("payActivity")) {
                isFromPay = true;
                mMenuLl2.setVisibility(View.GONE);
                mMenuLl3.setVisibility(View.GONE);
                mMenuLl4.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds the redeem-code overlay once; showBagDialog and closeBagDialog only add it to mView
     * and remove it. The empty click listener makes the overlay clickable, so taps on it are
     * consumed instead of reaching the panel underneath.
     */
    private void initBagDialog() {
        mDialogView = View.inflate(mContext, Util.getIdByName(getApplication(), "layout", "raldator_gb_dialog"), null);
        mDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_dia_close")).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeBagDialog();
                    }
                });
    }

    private void closeBagDialog() {
        // Cleared so the next back key closes the panel instead of the dialog.
        isDialog = false;
        ((ViewGroup) mView).removeView(mDialogView);
    }

    /**
     * Fills the dialog's three texts and attaches it to the root. Its width is halfScreenWidth and
     * its right margin is line1's laid-out width, read at display time. isDialog makes the back
     * key close this overlay first.
     */
    private void showBagDialog(String infoStr, String methodsStr, String numberStr) {
        isDialog = true;
        ViewGroup view = (ViewGroup) mView;
        TextView info = (TextView) mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_dia_info"));
        TextView methods = (TextView) mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_dia_methods"));
        TextView number = (TextView) mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_dia_number"));
        Button copy = (Button) mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_dia_copy"));

        info.setText(infoStr);
        methods.setText(methodsStr);
        number.setText(numberStr);

        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_copy_redeem_code_success_hint")));
                // Copies the exact redeem code passed in, not the text of the TextView.
                onCopy(numberStr);
            }

        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = line1.getWidth();
        lp.width = halfScreenWidth;
        view.addView(mDialogView, lp);
    }

    private void onCopy(String number) {
        // Uses the android.text ClipboardManager interface, whose setText puts the code on the
        // clipboard as plain text.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(number);
        ToastView.toastInfo(this, mContext.getResources().getString(R.string.str_copy_success));
    }

    private void initAnimation() {
        // Both animations cover the full screen width in 300 ms. On a 1080px-wide screen,
        // animationIn moves the view from x=-1080 to 0, and animationOut moves it from 0 to -1080.
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        animationIn = new TranslateAnimation(-screenWidth, 0, 0, 0);
        animationIn.setDuration(300);
        animationOut = new TranslateAnimation(0, -screenWidth, 0, 0);
        animationOut.setDuration(300);
    }

    // 将触屏事件交给手势检测器处理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity is fed to the fling detector first, then handled
        // as usual.
        gesture.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open dialog first; otherwise it starts the slide-out unless one is
        // already running. Returning true keeps the default back handling from finishing the
        // activity at once, so the activity closes only when animationOut ends.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDialog)
                closeBagDialog();
            else if (!isAnimationOut) {
                mView.startAnimation(animationOut);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        //返回键由 onKeyDown 处理
    }

    private void initListener() {
        // Listeners must be attached after initAnimation() has created both animations; otherwise
        // these calls would fail on null.
        animationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // In pay mode (isFromPay) the customer-service menu chosen in onCreate stays.
                // Otherwise the gift menu is shown. The gift list is requested only after the
                // slide-in finishes.
                if (!isFromPay) {
                    mMenuLl2.setVisibility(View.GONE);
                    mMenuLl3.setVisibility(View.VISIBLE);
                    mMenuLl4.setVisibility(View.GONE);
                }
                getPackage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Set at the start so that taps, flings or back presses during the 300 ms
                // slide-out do not restart the animation.
                isAnimationOut = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationOut = false;
                // The animation does not move the view's layout position. Clearing it and hiding
                // the view keeps it from drawing again at its unmoved position before finish()
                // takes effect.
                mView.clearAnimation();
                mView.setVisibility(View.GONE);
                exit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Fling rules: more than 200px of vertical travel is consumed and ignored; a leftward move
        // of more than 150px closes the panel; a rightward move of more than 150px is consumed
        // with no action. For example, down at (600,100) and up at (400,150) moves 200px left and
        // 50px down, so the panel slides out. Down at y=100 and up at y=350 is ignored whatever
        // the x travel.
        gesture = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A null start or end event can reach onFling; it is left to the default handling.
                if (e1 == null || e2 == null)
                    return super.onFling(e1, e2, velocityX, velocityY);
                if (Math.abs(e2.getRawY() - e1.getRawY()) > 200) {
                    return true;
                } else if (e1.getRawX() - e2.getRawX() > 150) {
                    if (!isAnimationOut) {
                        mView.startAnimation(animationOut);
                    }
                    return true;
                } else if (e2.getRawX() - e1.getRawX() > 150) {
                    return true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        // raldator_gb_rl is sized to half the screen in init(), and a tap on it closes the panel.
        raldator_gb_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimationOut) {
                    mView.startAnimation(animationOut);
                }
            }
        });
        findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_iv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimationOut) {
                    mView.startAnimation(animationOut);
                }
            }
        });
        //翻译：用户中心
        findViewById(Util.getIdByName(getApplication(), "id", "raldator_sa_ll")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts uid and token to /website; a 200 reply in Success opens the returned URL
                // in the web view.
                Map<String, String> data = new HashMap<>();
                data.put("uid", UserInfo.getUserid(cfg));
                data.put("token", UserInfo.getToken(cfg));
                api.post("/website", data, true, GiftBagActivity.this, USERCENTER_CODE, GiftBagActivity.this);
            }
        });
        //翻译：礼包
        findViewById(Util.getIdByName(getApplication(), "id", "raldator_g_ll")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only switches which menu is visible; the gift list is not fetched again.
                mMenuLl2.setVisibility(View.GONE);
                mMenuLl3.setVisibility(View.VISIBLE);
                mMenuLl4.setVisibility(View.GONE);
            }
        });
        //翻译：客服
        findViewById(Util.getIdByName(getApplication(), "id", "raldator_ser_ll")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenuLl2.setVisibility(View.GONE);
                mMenuLl3.setVisibility(View.GONE);
                mMenuLl4.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 判断是否有能处理该 Intent 的 Activity
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // Returns true when at least one activity resolves the intent, and false for an empty
        // result.
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 判断qq是否可用
     *
     * @param context
     * @return
     */
    public static boolean isQQClientAvailable(Context context) {
        // Scans every installed package and matches either of the two QQ package names, ignoring
        // case. A null package list gives false.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equalsIgnoreCase("com.tencent.qqlite")
                        || pn.equalsIgnoreCase("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }


    private void init() {

        // vip_infos and vip_images must stay in the same order, month then season then year,
        // because both are indexed with yz - 1.
        vip_infos = getResources().getStringArray(Util.getIdByName("strs_m_s_y", "array"));
        int[] vip_images = {Util.getIdByName(this, "drawable", "vip_month"),
                Util.getIdByName(this, "drawable", "season"),
                Util.getIdByName(this, "drawable", "vip_year")};
        api = new LoginAPI();
        // cfg is created only if absent. It supplies uid and token for every request and is reused
        // in onActivityResult.
        if (cfg == null) {
            cfg = ConfigUtil.ins(this);
        }
        line1 = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "line1"));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Half the screen width. For example, 1080px gives 540: line1 gets a 540px right margin
        // and raldator_gb_rl is 540px wide.
        halfScreenWidth = dm.widthPixels / 2;

        // line1 gets a right margin of half the screen, so it fills the left half next to
        // raldator_gb_rl.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) line1.getLayoutParams();
        lp.setMargins(0, 0, halfScreenWidth, 0);
        line1.setLayoutParams(lp);


        raldator_gb_rl = (RelativeLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_rl"));
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) raldator_gb_rl.getLayoutParams();
        lp1.width = halfScreenWidth;
        raldator_gb_rl.setLayoutParams(lp1);


        mMenuLl2 = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_2_ll"));
        mMenuLl3 = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_3_ll"));
        mMenuLl4 = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_4_ll"));


        // Each key of the stored JSON becomes one service row, except url, time, vipqq and tel.
        // The key is the label, and the first element of the key's value, itself JSON-array text,
        // is the shown value. For example {"k":["v"]} gives a row "k" / "v". Tapping a row copies
        // the value and posts /evaluate/index with typeName set to the key.
        try {
            JSONObject jsonObject = new JSONObject(cfg.getStringShareData("user_data_kf"));
            Iterator<String> keys = jsonObject.keys();

            if (keys != null) {

                while (keys.hasNext()) {
                    View row;
                    final String key = keys.next();

                    if ("url".equals(key) || "time".equals(key) || "vipqq".equals(key) || ("tel".equals(key)))
                        continue;
                    row = LayoutInflater.from(mContext).inflate(R.layout.raldator_menu_5, null, false);

                    final TextView textView0 = row.findViewById(R.id.tv_0);
                    final TextView textView1 = row.findViewById(R.id.tv_1);
                    textView0.setText(key);
                    // optString returns "" for a missing or null value, and parsing that as an
                    // array throws. The catch then ends the loop, and rows already added stay in
                    // mMenuLl4.
                    JSONArray jsonArray = new JSONArray(jsonObject.optString(key));
                    textView1.setText(jsonArray.getString(0));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCopy(textView1.getText().toString());
                            getEvaluate(key);
                        }
                    });
                    mMenuLl4.addView(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLl = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_ll"));
        hintTv = (TextView) findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_hint_tv"));
        ImageView iconIv = (ImageView) findViewById(Util.getIdByName(getApplication(), "id", "iv_logo"));
        ImageView vipIv = (ImageView) findViewById(Util.getIdByName(getApplication(), "id", "iv_vip"));
        TextView vipTv = (TextView) findViewById(Util.getIdByName(getApplication(), "id", "tv_vip"));
        TextView infoTv = (TextView) findViewById(Util.getIdByName(getApplication(), "id", "tv_info"));
        LinearLayout ll = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "ll_vip"));


        // With no VIP level and no card, the ll_vip block is hidden and the logo is centered.
        // Otherwise "VIP<n>" shows only for a nonzero vip, and the card image and expiry text show
        // only for a nonzero yz.
        if (vip == 0 && yz == 0) {
            ll.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconIv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            iconIv.setLayoutParams(layoutParams);

        } else {

            if (vip != 0) {
                vipTv.setVisibility(View.VISIBLE);
                vipTv.setText("VIP" + vip);
            } else {
                vipTv.setVisibility(View.GONE);

            }
            if (yz != 0) {
                vipIv.setVisibility(View.VISIBLE);
                vipIv.setImageResource(vip_images[yz - 1]);
                // After a /package reply, yztime comes from optString and is never null, though it
                // may be empty; a null yztime means no reply has set it yet.
                if (yztime != null) {

                    //翻译：xx卡（日期）到期
                    String format = String.format(getString(Util.getStringIdByName("str_expire_alert")), vip_infos[yz - 1], yztime);
                    infoTv.setText(format);
                }

            } else {
                infoTv.setVisibility(View.GONE);
                vipIv.setVisibility(View.GONE);
            }
        }

        // The animations must exist before startAnimation here, and before initListener() in
        // onCreate attaches their listeners.
        initAnimation();
        mView.setVisibility(View.VISIBLE);
        mView.startAnimation(animationIn);
        initBagDialog();
    }

    /**
     * 礼包领取情况
     */
    private void getPackage() {
        // Each request replaces the shared input map with a fresh one, so a parameter from an
        // earlier call cannot carry over.
        input = getBaseMap();
        input.put("uid", UserInfo.getUserid(cfg));
        input.put("token", UserInfo.getToken(cfg));
        api.post("/package", input, true, this, PGE_REQUEST_CODE, this);
    }

    /**
     * 获取礼包
     */
    private void getGift(String id) {
        input = getBaseMap();
        input.put("id", id);
        input.put("uid", UserInfo.getUserid(cfg));
        input.put("token", UserInfo.getToken(cfg));
        api.post("/gift", input, true, this, GIFT_REQUEST_CODE, this);
    }

    /**
     * 请求评价
     */
    private void getEvaluate(String id) {
        input = getBaseMap();
        input.put("uid", UserInfo.getUserid(cfg));
        input.put("token", UserInfo.getToken(cfg));
        input.put("typeName", id);
        api.post("/evaluate/index", input, true, this, EVALUATE_CODE, this);
    }

    private void loadData() {
        // With an empty list, the "no gifts" hint is shown and no rows are built.
        if (mList.size() == 0) {
            hintTv.setVisibility(View.VISIBLE);
            return;
        }
        hintTv.setVisibility(View.GONE);
        for (int i = 0; i < mList.size(); i++) {
            View view = View.inflate(mContext, Util.getIdByName(getApplication(), "layout", "raldator_gb_item"), null);
            ImageView iconIv = (ImageView) view.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_item_icon"));
            TextView title = (TextView) view.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_item_title"));
            TextView info = (TextView) view.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_item_info"));
            Button button = (Button) view.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_item_get"));
            // An empty icon URL falls back to the app's own icon; otherwise Picasso loads the URL
            // into the row.
            if (TextUtils.isEmpty(mList.get(i).getIcon())) {
                iconIv.setImageDrawable(AppInfo.getAppIcon(mContext));
            } else {
                Picasso.with(mContext).load(mList.get(i).getIcon()).into(iconIv);
            }
            title.setText(mList.get(i).getName());
            info.setText(mList.get(i).getInfo());
            // The index is captured so that a click on this row's button asks for the gift at the
            // same position in mList.
            final int position = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getGift(mList.get(position).getId());
                }
            });
            mLl.addView(view);
        }
    }

    @Override
    public void Success(int tag, String result) {
        // Each branch reads the top-level "code". 200 is success; for the gift, package and
        // user-center replies, 400 passes "message" to Util.switchAccount; any other code shows
        // "message" as a toast. Parse errors are printed and otherwise ignored.
        switch (tag) {
            case GIFT_REQUEST_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject jobj = object.optJSONObject("data");
                    int code = object.optInt("code");
                    if (code == 200) {
                        // The gift's "content" fills the info line, "explain" fills the method
                        // line, and the nested data "code" is the redeem number that is shown and
                        // copied. That nested "code" is a different field from the top-level
                        // status "code".
                        showBagDialog(jobj.optString("content"), jobj.getString("explain"), jobj.getString("code"));
                    } else if (code == 400) {
                        String info = object.getString("message");
                        Util.switchAccount(this, info);
                    } else {
                        String info = object.getString("message");
                        ToastView.toastInfo(mContext, info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PGE_REQUEST_CODE:
                try {
                    // The list is emptied before parsing, so it holds only the gifts from this
                    // reply.
                    if (mList.size() > 0) {
                        mList.clear();
                    }
                    JSONObject object = new JSONObject(result);
                    JSONObject jobj = object.optJSONObject("data");
                    int code = object.optInt("code");
                    if (code == 200) {
                        JSONObject user = jobj.optJSONObject("user");
                        yz = user.optInt("yz");
                        vip = user.optInt("vip");
                        yztime = user.optString("yztime");
                        // The refreshed vip and yz are also passed to RaldatorXF.setFloat.
                        RaldatorXF.setFloat(vip, yz);
                        JSONArray array = jobj.optJSONArray("gift");
                        // A reply without a "gift" array returns before loadData(), so neither
                        // rows nor the empty hint are shown. The refreshed vip and yz change the
                        // static fields but do not redraw the header built in init().
                        if (array == null)
                            return;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);
                            com.raldator.sdk.app.model.Package gift = new com.raldator.sdk.app.model.Package(
                                    jsonObject.optString("id"), jsonObject.optString("name"),
                                    jsonObject.optString("info"), jsonObject.optString("icon"));
                            mList.add(gift);
                        }
                        loadData();
                    } else if (code == 400) {
                        String info = object.optString("message");
                        Util.switchAccount(this, info);
                    } else {
                        String info = object.optString("message");
                        ToastView.toastInfo(mContext, info);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse failure in this branch shows the empty-list hint.
                    hintTv.setVisibility(View.VISIBLE);
                }
                break;
            case USERCENTER_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject jobj = object.optJSONObject("data");
                    int code = object.optInt("code");
                    if (code == 200) {
                        // Started with REQUEST_CODE_SWITCH_ACCOUNT so onActivityResult can react
                        // when the web page asks to switch account.
                        Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
                        intent.putExtra("isGift", true);
                        intent.putExtra("flag", 4);
                        intent.putExtra("url", jobj.optString("url"));
                        startActivityForResult(intent, RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT);
                    } else if (code == 400) {
                        String info = object.getString("message");
                        Util.switchAccount(this, info);
                    } else {
                        String info = object.getString("message");
                        ToastView.toastInfo(mContext, info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case KF_REQUEST_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject jobj = object.optJSONObject("data");
                    int code = object.optInt("code");
                    if (code == 200) {
                        mCustomizedId = jobj.getString("clientId");
                    } else {
                        String info = object.optString("message");
                        ToastView.toastInfo(mContext, info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case EVALUATE_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.optInt("code");
                    // Only a 200 reply opens the rating dialog; any other code is dropped
                    // silently.
                    if (code == 200) {
                        showEvaluateDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void exit() {
        finish();
    }

    @Override
    public void Error(int tag) {
        // The same network-interruption toast is shown for every request tag.
        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_network_intgerruption_and_check__hint")));
    }

    private Map<String, String> getBaseMap() {
        return new HashMap<String, String>();
    }

    /**
     * Any PingJiaDialog already attached under the same tag, its simple class name, is removed
     * first, so only one rating dialog is on screen at a time.
     */
    private void showEvaluateDialog() {
        PingJiaDialog fragment = new PingJiaDialog();
        Fragment shown = getSupportFragmentManager().findFragmentByTag(fragment.getClass().getSimpleName());

        try {
            if (shown != null && shown.isAdded()) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.remove(shown);
                trans.commit();
            }

            // The destroyed and finishing checks stop the dialog from being shown after the
            // activity is ending, for example when the reply arrives after the slide-out has
            // called finish().
            if (!fragment.isAdded() && !this.isDestroyed() && !this.isFinishing()) {
                fragment.show(getSupportFragmentManager(), fragment.getClass().getSimpleName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the user-center web view asking to switch account. The stored login is cleared,
        // the same result code is passed on to this activity's caller, the activity finishes, and
        // a MessageEvent of type 2 is posted on the default EventBus. setResult runs before exit()
        // so the caller receives that result when this activity finishes.
        if (requestCode == RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT
                && resultCode == RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT) {
            if (null == cfg) {
                cfg = ConfigUtil.ins(mContext);
            }
            UserInfo.exitLogin(cfg);
            Intent intent = new Intent();
            setResult(RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT, intent);
            exit();
            EventBus.getDefault().post(new MessageEvent(intent, 2));
        }
    }

}

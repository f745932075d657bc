/*
 * Shows a quick-login dialog for accounts already saved on the device: it preselects the last
 * account, lets the user pick or delete another from a drop-down popup, and posts the chosen uid
 * and token to the server. onCreate inflates the layout, wires the views in findID, loads the
 * default account in init, and builds the popup only once rl_popup has been laid out. The fields
 * token and uid are shared state: init sets them, a popup pick overwrites them, and login reads
 * them. A stored protocol text may first have to be accepted once through LoginAlertDialog.
 */
package com.raldator.sdk.app.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldator.sdk.app.Iinterface.IDialogListener;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TokenLoginDialog extends BaseDialog {
    private RelativeLayout rl_popup;
    private LoginAPI loginAPI;
    private String token;
    private String uid;
    private PopupWindow selectPopupWindow;
    private TextView tv_username;
    private List<Account> accounts;
    private Bundle mBundle;

    private NewLoginActivity mContext;
    private IDialogListener iDialogListener;
    private ConfigUtil mCfg;

    /**
     * A theme id of 0 makes the platform Dialog use its default dialog theme.
     */
    public TokenLoginDialog(NewLoginActivity context, List<Account> accounts, IDialogListener iDialogListener) {
        this(context, 0, accounts, iDialogListener);
    }

    public TokenLoginDialog(NewLoginActivity context, int themeResId, List<Account> accounts, IDialogListener iDialogListener) {
        super(context, themeResId);
        this.mContext = context;
        // The list is kept by reference, so deleting an entry in the popup also changes the list
        // the caller passed in.
        this.accounts = accounts;
        this.iDialogListener = iDialogListener;

        // Settings store used both for the one-time protocol flag and for saving the reduced
        // account list.
        this.mCfg = ConfigUtil.ins(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener hears RefreshUI(0) before the base class handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            iDialogListener.RefreshUI(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    // 覆盖方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflater.from(mContext).inflate(Util.getIdByName(mContext, "layout", "raldator_token_dialog"), null));
        // On show the protocol check runs with isLogin false, so the agreement alert can appear at
        // once, but a login only follows if the user agrees.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                isShowLoginAlert(false);
            }
        });
        findID();
        init();
        // Deferred until after layout so that rl_popup.getWidth() gives its measured width rather
        // than 0 when sizing the popup.
        rl_popup.post(new Runnable() {
            @Override
            public void run() {
                initPopup();
            }
        });
    }

    private void initPopup() {
        View layout = LayoutInflater.from(mContext).inflate(Util.getIdByName(mContext, "layout", "raldator_login_popup"), null);
        // The popup is as wide as rl_popup, sizes its height to the list, and is focusable so it
        // takes touches while open.
        selectPopupWindow = new PopupWindow(layout, rl_popup.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        selectPopupWindow.setOutsideTouchable(true);
        // A background drawable lets outside touches dismiss the popup on older platform versions.
        selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        ListView listView = (ListView) layout.findViewById(Util.getIdByName(mContext, "id", "raldator_login_po_lv"));
        listView.setAdapter(new PopupWindowAdapter());
    }

    /**
     * Reads the shared accounts list directly, so a removal shows up as soon as
     * notifyDataSetChanged is called.
     */
    private class PopupWindowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused; the holder caches the two child views so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(Util.getIdByName(mContext, "layout", "raldator_login_option_item"), null);
                holder.tv = (TextView) convertView.findViewById(Util.getIdByName(mContext, "id", "raldator_login_oi_tv"));
                holder.iv = (ImageView) convertView.findViewById(Util.getIdByName(mContext, "id", "raldator_login_oi_ib"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(accounts.get(position).getAccount());
            // Listeners are set again on every bind so that they capture the position this row
            // currently shows, not the one it was created for.
            holder.tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Account account = accounts.get(position);
                    token = account.getToken();
                    uid = account.getUserid();
                    tv_username.setText(account.getAccount());
                    if (selectPopupWindow != null && selectPopupWindow.isShowing()) {
                        selectPopupWindow.dismiss();
                    }
                }
            });

            holder.iv.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // Forgets the saved account; the token and uid already chosen are kept.
                    accounts.remove(position);
                    // Saves the remaining accounts to settings, so the deleted account is gone the
                    // next time the dialog is built.
                    UserInfo.setAccount(mCfg, AccountParse.listToString(new ArrayList<>(accounts)));
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        private class ViewHolder {
            private TextView tv;
            private ImageView iv;
        }
    }

    private void findID() {
        // 账号登录
        View login = findViewById(Util.getIdByName(mContext, "id", "btn_login"));
        login.setOnClickListener(loginListener);

        rl_popup = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "rl_popup"));
        View iv_openPopup = findViewById(Util.getIdByName(mContext, "id", "iv_open_popup"));
        iv_openPopup.setOnClickListener(popupListener);

        tv_username = (TextView) findViewById(Util.getIdByName(mContext, "id", "tv_username"));

        // 其他登录
        View tv_other = findViewById(Util.getIdByName(mContext, "id", "rl_other_login"));
        tv_other.setOnClickListener(otherListener);
    }

    // 数据初始化
    private void init() {
        loginAPI = new LoginAPI();

        // The list must not be empty, or get(-1) throws. The last entry is the default: with three
        // accounts, index 2 is shown and its token and uid are loaded.
        Account account = accounts.get(accounts.size() - 1);
        tv_username.setText(account.getAccount());
        token = account.getToken();
        uid = account.getUserid();
    }


    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isShowLoginAlert(true);
        }
    };

    private View.OnClickListener popupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the list just below rl_popup, shifted 2 pixels down.
            selectPopupWindow.showAsDropDown(rl_popup, 0, 2);
        }
    };

    private View.OnClickListener otherListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iDialogListener != null) {
                // Code 1 asks the listener to switch to the other login path; the dialog closes
                // even without a listener.
                iDialogListener.RefreshUI(1);
            }
            dismiss();
        }
    };

    private void isShowLoginAlert(final boolean isLogin) {
        // Example: with a stored protocol and isProtocolFirst still 0, the alert is shown whether
        // isLogin is true or false; once the flag is 1 only isLogin decides.
        if (mCfg.hasShareData("protocol") && mCfg.getIntShareData("isProtocolFirst", 0) != 1) { // 并且第一次登录
            new LoginAlertDialog(mContext, new LoginAlertDialog.IAgreeListener() {
                @Override
                public void agree() {
                    // The flag is stored before logging in, so later shows and login clicks skip
                    // the alert.
                    mCfg.storeIntShareData("isProtocolFirst", 1);
                    login();
                }
            }, mCfg.getStringShareData("protocol")).show();
        } else {
            // With no pending agreement, the call made on show does nothing and only the login
            // button logs in.
            if (isLogin) {
                login();
            }
        }
    }

    // 登录方法
    private void login() {
        // 绑定参数
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("token", token);

        // Sends the chosen uid and token with a loading dialog; mContext receives the reply tagged
        // with FAST_LOGIN.
        loginAPI.post("/token", map, true, mContext, NewLoginActivity.FAST_LOGIN, mContext);
    }

    public void setBundle(Bundle bundle) {
        // Only bundles whose type is auth_login are kept; null or other bundles leave mBundle as
        // it was.
        if (bundle != null && "auth_login".equals(bundle.getString("type"))) {
            mBundle = bundle;
        }
    }


}

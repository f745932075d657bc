/*
 * Base for channel agents. It forwards between a channel SDK and the game through one
 * WGChannelListener. getInstance builds a single agent lazily: it uses the class named by the
 * "cname" config entry, or falls back to DefaultWGChannelAgent, and registers that agent with
 * ActManager so it receives activity callbacks. Subclasses call the protected trigger methods,
 * which pass results to the listener set by setEventListener; events fired while no listener is
 * set are dropped. reserve sends JSON commands keyed by "y_type" to overridable hooks.
 */
package com.caldario.issue;

import android.util.Log;
import android.view.KeyEvent;

import com.caldario.and.ActManager;
import com.caldario.and.DefaultActListener;
import com.caldario.and.WebViewerOnGame;
import com.caldario.u3d.Spatter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WGChannelAgent extends DefaultActListener {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static WGChannelAgent instance = null;
    private WGChannelListener eventListener;

    public static WGChannelAgent getInstance() {
        if (instance == null) {
            try {
                String cname = CfgHelper.getConfig("cname");
                // An empty cname skips reflection and goes straight to the default agent.
                if (cname.length() > 0) {
                    Class cs = Class.forName(cname);
                    if (cs != null) {
                        Log.i("WGChannelAgent", "Create the WGChannelAgent:" + cname);
                        // The named class needs an accessible no-argument constructor and must
                        // extend this class. A missing class, a failed construction or a failed
                        // cast is caught and logged, and the default agent is created instead.
                        instance = (WGChannelAgent) cs.newInstance();
                    }
                }
            } catch (Exception e) {
                Log.e("WGChannelAgent", e.getMessage());
            }
            if (instance == null) {
                Log.i("WGChannelAgent", "Can not find the agent_class, create the default.");
                instance = new DefaultWGChannelAgent();
            }
            // Only happens when the instance is first created, so the agent is registered once.
            ActManager.registerListener(instance);
        }
        return instance;
    }

    /**
     * There is one listener: a new one replaces the old, and null silences all trigger methods.
     */
    public void setEventListener(WGChannelListener listener) {
        this.eventListener = listener;
    }

    public final void ShowSplash() {
        // The splash is shown on the UI thread, while DeleteSplash runs on whatever thread calls
        // it.
        ActManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Spatter.getInstance().ShowSplash(null);
            }
        });
    }

    public final void DeleteSplash() {

        Spatter.getInstance().DeleteSplash();
    }

    public final String getChannelID() {
        return CfgHelper.getChannelID();
    }



    public final String getAgentID() {
        return CfgHelper.getAgentID();
    }

    public String getInitUrl() {
        return CfgHelper.getChannelInitUrl();
    }

    public String getInitData() {
        return CfgHelper.getInitData();
    }

    public String getOutLog() {
        String str = CfgHelper.getConfig("lg");
        // A missing or empty "lg" entry reads as "0".
        if (str == null || str.equals("")) {
            return "0";
        }
        return str;
    }

    public void onExit() {
        // Default exit only tells the listener; subclasses may replace this with their own exit
        // flow.
        triggerExitEvent();
    }

    /**
     * The hooks from here through reportCustomEvent do nothing by default; channel subclasses
     * override the ones their SDK supports.
     */
    public void sdkUserCenter(String data, String extra) {
    }

    public void gameCommunity(String data) {
    }

    public void reportEnterZone(String data) {
    }

    public void reportCreateRole(String data) {
    }

    public void reportLoginRole(String data) {
    }

    public void reportLogoutRole(String data) {
    }

    public void reportLevelUp(String data) {
    }

    public void reportCustomEvent(String data, int value) {
    }

    public void triggerReserveIsBindPhone(boolean isBind){
        // Produces {"y_type":"y_isBindPhone","y_status":true} or false, and sends it through
        // onReserve.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("y_type", "y_isBindPhone");
            jsonObject.put("y_status", isBind);
            triggerReserveEvent(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void triggerReserveBindPhoneResult(boolean isSuc){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("y_type", "y_onBindPhone");
            jsonObject.put("y_status", isSuc);
            triggerReserveEvent(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void bindPhone(){

    }

    public String isBindPhone(){
        // The default answer; reserve forwards only "true" or "false".
        return "false";
    }

    public void customerService(){

    }

    public void customerService(String data){

    }

    public void loginCallback(String data){

    }

    public void reserveCallback(String data){

    }

    /**
     * Trace: data without y_type does nothing. An unknown y_type, or text that is not valid JSON,
     * goes to reserveCallback(data). If "y_initCallback" or "y_loginCallback" has no "data" key,
     * getString throws, so the whole string also ends in reserveCallback.
     */
    public  final  void  reserve(String data){
        try {
            JSONObject jo = new JSONObject(data);
            if (jo.has("y_type")) {
                String y_type = jo.getString("y_type");
                switch (y_type) {
                    case "y_initCallback":
                        CfgHelper.setInitData(jo.getString("data"));
                        break;
                    case "y_loginCallback":
                        loginCallback(jo.getString("data"));
                        break;
                    case "y_onKef":
                        // The no-argument hook always runs; the string overload runs too when a
                        // data field is present.
                        customerService();
                        if(jo.has("data")){
                            customerService(jo.getString("data"));
                        }
                        break;
                    case "y_onBindPhone":
                        bindPhone();
                        break;
                    case "y_isBindPhone":
                        String isBind = isBindPhone();
                        // Any other return value from an overriding isBindPhone produces no event.
                        if(isBind.equals("false") || isBind.equals("true") ){
                            triggerReserveIsBindPhone(isBind.equals("true"));
                        }
                        break;
                    default:
                        reserveCallback(data);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            reserveCallback(data);
        }
    }

    protected final void triggerReserveEvent(String data){
        // A null payload is dropped before reaching the listener.
        if (data == null) {
            return;
        }
        if (eventListener != null) {
            eventListener.onReserve(data);
        }
    }


    protected final void triggerInitializedEvent(boolean isOK) {
        if (eventListener != null) {
            eventListener.onInitialized(isOK);
        }
        // The splash is removed even when no listener is set.
        DeleteSplash();
    }

    protected final void triggerLoginEvent(String uid) {
        // A null login string is dropped, so the listener never sees onLogin(null).
        if (uid == null) {
            return;
        }
        if (eventListener != null) {
            eventListener.onLogin(uid);
        }
    }

    protected final void triggerLogoutEvent() {
        if (eventListener != null) {
            eventListener.onLogout();
        }
    }

    protected final void triggerPayEvent(boolean isOK, String osid, String goodsid, JSONObject jobj) {
        if (eventListener != null) {
            // A caller's object is changed in place. With no listener, the object is left
            // untouched and nothing is sent.
            if (jobj == null) {
                jobj = new JSONObject();
            }
            try {
                jobj.put("y_sOID", osid);
                jobj.put("y_productID", goodsid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventListener.onPayCallback(isOK, jobj.toString());
        }
    }

    protected final void triggerExitEvent() {
        if (eventListener != null) {
            eventListener.onExit();
        }
    }

    protected final UserInfo triggerGetUserInfo() {
        // Returns null whenever no listener is set.
        return eventListener != null ? eventListener.onGetUserInfo() : null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is ignored while the in-game web view is open. Returning false leaves the event
        // unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && !WebViewerOnGame.isopen) {
            onExit();
        }
        return false;
    }

    /**
     * Each concrete agent must supply these four channel operations.
     */
    public abstract void initialize();

    public abstract void login(String data);

    public abstract void logout(String data);

    public abstract void pay(String data, String orderId, String productId, double money);


}

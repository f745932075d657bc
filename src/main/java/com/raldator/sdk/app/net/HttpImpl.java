/*
 * Sends form POST requests through OkGo and reports the result to an INetListener. Each call
 * resolves the URL against static base addresses, adds any parameters, and passes back the
 * response body or an error with a request code chosen by the caller. An optional ProgressDialog
 * is shown when the request starts and closed on success or error, but only for an Activity
 * context that is not finishing or destroyed.
 */
package com.raldator.sdk.app.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.util.Util;

public class HttpImpl{

    public static String API_SERVER;
    public static String API_URL;
    public static String NAME;


    public static String getAbsoluteUrl(String relativeUrl){
      return getAbsoluteUrl(relativeUrl,false);
    }

    /**
     * With API_URL unset, API_SERVER is always prefixed, even for isInit; otherwise isInit returns
     * the URL as given and other calls prefix API_URL. Example: API_URL set to "A" gives "A/token"
     * for "/token", or "/token" if isInit.
     */
    public static String getAbsoluteUrl(String relativeUrl,boolean isInit) {
        if(API_URL==null)
             return API_SERVER+relativeUrl;
        if(isInit)
            return relativeUrl;
        return API_URL+relativeUrl;
    }

    private static HttpImpl mHttpImpl;

    /**
     * Holds the dialog from showLoadDialog so closeDialog can dismiss it later.
     */
    private ProgressDialog mProgressDialog=null;

    private HttpImpl() {

    }

    private void showLoadDialog(Context context) {
        if (context == null) {
            return;
        }

        // Only an Activity can host the dialog, and showing one on a finishing or destroyed
        // Activity would fail, so other contexts get no dialog.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                mProgressDialog=new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(Util.getStringIdByName("str_data_loading_hint")));
                mProgressDialog.show();
            }
        }
    }

    private void closeDialog(Context context) {
        if (context == null) {
            return;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Skips dismissal if the Activity is gone or no dialog was ever created.
            if (!activity.isFinishing() && !activity.isDestroyed() && mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

        }
    }
    /**
     * Shortcut with no loading dialog and the relative URL prefixed with API_URL or API_SERVER.
     */
    public  void post(String url, HttpParams params, INetListener netListener, final int what, Context context){
        this.post(url,params,false,netListener,what,context,false);
    }

    public void post(String url, HttpParams params, final boolean isShowLoadDialog, final INetListener netListener, final int what, final Context context,boolean isInit) {
        url=HttpImpl.getAbsoluteUrl(url,isInit);

        PostRequest request = OkGo.post(url);

        if (params != null) {
            request.params(params);
        }

        // Runs the request asynchronously; OkGo calls onStart before sending and then onSuccess or
        // onError, so the dialog is closed on both outcomes.
        request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                if(isShowLoadDialog)showLoadDialog(context);
            }

            @Override
            public void onSuccess(Response<String> response) {
                String js = response.body();

                if (isShowLoadDialog){ closeDialog(context);}

                if (netListener != null) {
                    // The what code goes back unchanged so one listener can tell which request
                    // answered.
                    netListener.Success(what, js);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

                if (isShowLoadDialog){ closeDialog(context);}

                if (netListener != null) {
                    netListener.Error(what);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });

    }

    public static HttpImpl getInstance() {
        return mHttpImpl == null ? new HttpImpl() : mHttpImpl;
    }

}

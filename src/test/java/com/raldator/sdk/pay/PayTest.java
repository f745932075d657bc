/*
 * Runs the pay flow against the test server. agent.pay starts PayActivity, the pay button posts
 * /pay, and a paid purchase is posted to the notify path; the outcome reaches the game as a "pay
 * true" or "pay false" event. Other tests cover a purchase stored in ConfigUtil and resent, a
 * failed request, pay without login, the 102 phone reply and the auth reply, and how
 * PayWebViewActivity handles URLs. Most tests call loginAsGuest first, because /pay and the notify
 * paths need a signed-in uid and token.
 */
package com.raldator.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.R;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.PayActivity;
import com.raldator.sdk.app.PayWebViewActivity;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.dialog.BoundDialog;
import com.raldator.sdk.app.dialog.BoundPhoneDialog;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.googlebilling.com.tjhello.easy.billing.java.BillingEasy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class PayTest extends GameTestBase {
    /**
     * The notify path, under the /pay reply's notify_url; lastRequest is keyed by path alone.
     */
    static final String NOTIFY = "/callbacks/gopay/type/orders.html";

    /** The billing stand-in and the pay page keep state in statics: each test starts them anew. */
    @Before
    @After
    public void resetStatics() throws Exception {
        PayActivity.IS_TIPS_MOBILE = false;
        // Each static Collection or Map of BillingEasy is cleared in place, and each static
        // String[] is set to null; other static fields keep their values.
        for (Field f : BillingEasy.class.getDeclaredFields()) {
            f.setAccessible(true);
            // Passing null reads a static field, so the loop relies on BillingEasy declaring only
            // static fields.
            Object v = f.get(null);
            if (v instanceof Collection) {
                ((Collection<?>) v).clear();
            } else if (v instanceof Map) {
                ((Map<?, ?>) v).clear();
            } else if (v instanceof String[]) {
                f.set(null, null);
            }
        }
    }

    /** The game asks to pay for gems_60 (its order order-1); the pay page opens. */
    ActivityController<PayActivity> pay() {
        // The first argument is the role and product as a JSON string, then the game's order
        // order-1, the product gems_60 and the price 6.0, which /pay sends as money "6.00".
        agent.pay("{\"productName\":\"60 gems\",\"roleId\":\"1001\",\"roleName\":\"Hero\",\"roleLevel\":\"3\","
                + "\"zoneId\":\"1\"}", "order-1", "gems_60", 6.0);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent that was caught, and setup() takes it through
        // create, start and resume.
        return Robolectric.buildActivity(PayActivity.class, intent).setup();
    }

    /** The player taps the pay button; returns when the /pay reply has been handled. */
    PayActivity tapPay(PayActivity page) throws Exception {
        page.findViewById(R.id.raldator_pay_btn).performClick();
        // The dialog shown right after the tap is taken as the wait dialog; once it closes, the
        // /pay reply has been handled.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        return page;
    }

    ConfigUtil cfg() {
        return ConfigUtil.ins(RaldaTorSDK.getContext());
    }

    @Test
    public void paidPurchaseIsNotifiedAndReachesTheGame() throws Exception {
        loginAsGuest();
        events.clear();
        BillingEasy.setPaidPurchase("GPA.1", "token-1");
        PayActivity page = pay().get();
        page.findViewById(R.id.raldator_pay_btn).performClick();
        // With a paid purchase arranged, one tap runs /pay, billing and the notify post, and the
        // page finishes by itself.
        waitFor(page::isFinishing);
        Map<String, String> placed = server.lastRequest("/pay");
        assertEquals("gems_60", placed.get("changeid"));
        assertEquals("order-1", placed.get("order"));
        // Money always has two decimals: 6.0 becomes 6.00.
        assertEquals("6.00", placed.get("money"));
        Map<String, String> notified = server.lastRequest(NOTIFY);
        assertEquals("GPA.1", notified.get("trade_no"));
        // allData must name the product as Sku=gems_60.
        assertTrue(notified.get("allData").contains("Sku=gems_60"));
        // After the notify, the stored google_orderno reads as empty.
        assertEquals("", cfg().getStringShareData("google_orderno"));
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("pay true "));
        // substring(9) drops the nine characters of "pay true ", leaving the JSON.
        JSONObject data = new JSONObject(events.get(0).substring(9));
        assertEquals("order-1", data.getString("y_sOID"));
        assertEquals("gems_60", data.getString("y_productID"));
    }

    @Test
    public void unpaidPurchaseKeepsThePageUntilTheOrderIsCheckedOrClosed() throws Exception {
        loginAsGuest();
        events.clear();
        ActivityController<PayActivity> controller = pay();
        PayActivity page = tapPay(controller.get());
        // Without a paid purchase the page stays open after /pay and nothing is posted to the
        // notify path.
        assertFalse(page.isFinishing());
        assertNull(server.lastRequest(NOTIFY));
        // Back from the store: the order is looked up, found unpaid, and the page closes.
        controller.pause().resume();
        waitFor(page::isFinishing);
        // R100001 is the first order number the server gives: "R" plus 100001 plus the 0 orders
        // placed before it.
        assertEquals("R100001", server.lastRequest("/pay/order").get("order"));
        assertTrue(events.isEmpty());
        // A fresh pay page closed with iv_close tells the game it failed, giving only the order
        // and the product.
        pay().get().findViewById(R.id.iv_close).performClick();
        assertEquals("pay false {\"y_sOID\":\"order-1\",\"y_productID\":\"gems_60\"}", events.get(0));
    }

    @Test
    public void storedPurchaseIsResentOnLoginAndWhenThePageOpens() throws Exception {
        // Leaves a purchase in storage with notifyUrl pointing at the server, so a login alone
        // must post it.
        cfg().storeShareDataWithCommit("notifyUrl", server.baseUrl());
        cfg().storeShareDataWithCommit("google_orderno", "R100009");
        cfg().storeShareDataWithCommit("google_trade_no", "GPA.9");
        cfg().storeShareDataWithCommit("google_allData", "OrderId=GPA.9");
        loginAsGuest();
        waitFor(() -> server.lastRequest(NOTIFY) != null);
        // orderno and trade_no are the stored google_orderno and google_trade_no.
        assertEquals("R100009", server.lastRequest(NOTIFY).get("orderno"));
        assertEquals("GPA.9", server.lastRequest(NOTIFY).get("trade_no"));
        // Only the trade number changes, so the second notify proves storage is read again when a
        // pay page opens.
        cfg().storeShareDataWithCommit("google_trade_no", "GPA.10");
        pay();
        // The stored trade number reads as empty again once that resend is done.
        waitFor(() -> "".equals(cfg().getStringShareData("google_trade_no")));
        assertEquals("GPA.10", server.lastRequest(NOTIFY).get("trade_no"));
    }

    @Test
    public void aFailedOrderRequestFreesThePageAndThePriceKeepsItsDot() throws Exception {
        Locale locale = Locale.getDefault();
        // Under Locale.GERMANY, formatting with the default locale would give 6,00; the assert
        // requires the dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            loginAsGuest();
            PayActivity page = tapPay(pay().get());
            assertEquals("6.00", server.lastRequest("/pay").get("money"));
            // With the server stopped the second request fails, and tapPay returning shows the
            // wait dialog still closes.
            server.stop();
            tapPay(page);
        } finally {
            Locale.setDefault(locale);
        }
        // The failed request ends with the network interruption toast.
        assertEquals(game.getString(R.string.str_network_intgerruption_and_check__hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payWithoutLoginOpensTheLoginScreen() {
        agent.pay("{}", "order-1", "gems_60", 6.0);
        // Without a login, pay opens NewLoginActivity instead of PayActivity.
        next(game, NewLoginActivity.class);
    }

    @Test
    public void payReplyAsksForPhoneBindingOrTheAntiAddictionCheck() throws Exception {
        loginAsGuest();
        // From now on /pay answers 102 to an account that has no phone and sends no
        // is_tips_mobile.
        server.setBindPhoneBeforePay(true);
        PayActivity page = tapPay(pay().get());
        assertEquals("please bind a phone number first", ShadowToast.getTextOfLatestToast());
        // The 102 reply shows the server's message as a toast and starts BoundPhoneDialog as an
        // activity.
        assertEquals(BoundPhoneDialog.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        server.setBindPhoneBeforePay(false);
        // guest10001 is the first guest: "guest" plus 10001 plus the 0 accounts made before it.
        // auth 1 makes the /pay reply carry auth 1.
        server.setAuth("guest10001", 1);
        tapPay(page);
        // With auth 1 the page shows BoundDialog, never asks /pay/order, and stays open.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BoundDialog);
        assertNull(server.lastRequest("/pay/order"));
        assertFalse(page.isFinishing());
    }

    /** The web pay page as PayActivity opens it for a pay type; returns its WebView. */
    WebView web(String type) {
        Intent intent = new Intent(game, PayWebViewActivity.class).putExtra("url", server.baseUrl() + "/pay.html")
                .putExtra("referer", server.baseUrl()).putExtra("_payType", type);
        Activity page = Robolectric.buildActivity(PayWebViewActivity.class, intent).setup().get();
        // The WebView is the first child of web_container.
        return (WebView) ((ViewGroup) page.findViewById(R.id.web_container)).getChildAt(0);
    }

    @Test
    public void webPayPageResultReachesTheGame() throws Exception {
        loginAsGuest();
        events.clear();
        PayActivity failed = pay().get();
        // Request code 55 with RESULT_CANCELED finishes the pay page.
        shadowOf(failed).callOnActivityResult(55, Activity.RESULT_CANCELED, null);
        assertTrue(failed.isFinishing());
        PayActivity page = pay().get();
        WebView view = web("paypal");
        Activity web = (Activity) view.getContext();
        // Following pay_success.html finishes the web page; its result code and intent are handed
        // back to the pay page under request code 55.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.baseUrl() + "/pay_success.html");
        assertTrue(web.isFinishing());
        shadowOf(page).callOnActivityResult(55, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(page.isFinishing());
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("pay true "));
    }

    @Test
    public void webPayPageTellsPaidFailedOutsideAndOtherPages() {
        String base = server.baseUrl();
        WebView view = web("payermax");
        // The web page never loads http content inside https pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        Activity web = (Activity) view.getContext();
        // status=2 on the success URL counts as a failure: the load is overridden, the result is
        // RESULT_CANCELED and the pay fail toast shows.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "/pay_success.html?status=2"));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertEquals(game.getString(R.string.str_pay_fail_hint), ShadowToast.getTextOfLatestToast());

        view = web("card_alipay");
        web = (Activity) view.getContext();
        // A URL on another host is started as an activity with that URL as its data, and the web
        // page stays open.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://alipayhk.test/pay");
        assertEquals("https://alipayhk.test/pay", shadowOf(web).getNextStartedActivity().getDataString());
        assertFalse(web.isFinishing());

        view = web("gopay");
        web = (Activity) view.getContext();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A page on the server's own host is loaded in the WebView itself.
        client.shouldOverrideUrlLoading(view, base + "/card.html");
        assertEquals(base + "/card.html", shadowOf(view).getLastLoadedUrl());
        assertFalse(web.isFinishing());
        // For gopay the success page counts once it has finished loading, and the web page returns
        // result code 55.
        client.onPageFinished(view, base + "/pay_success.html");
        assertTrue(web.isFinishing());
        assertEquals(55, shadowOf(web).getResultCode());
    }
}

/*
 * Drives the in-game user centre with Robolectric: a guest logs in, a click on the floating ball
 * starts GiftBagActivity for result, and clicks inside it start RaldatorWebViewActivity pages for
 * result. Robolectric records these starts but does not launch them, so each activity is built by
 * hand from its recorded intent. returnResult then feeds its result back to the starter, which is
 * why openUserCentre and openUserPage must store their intents in the two fields before any result
 * is returned. The main looper is advanced by hand so that delayed work and banner timers run.
 * Each test asserts on the game's events, the stored token, toasts, the clipboard and the window
 * manager's views.
 */
package com.raldator.sdk.centre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.R;
import com.raldator.sdk.app.GiftBagActivity;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.RaldatorWebViewActivity;
import com.raldator.sdk.app.RaldatorXF;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.DensityUtil;
import com.raldator.sdk.app.util.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * The floating ball's user centre, the web pages, the banners after login, and logout.
 */
public class UserCentreTest extends GameTestBase {
    /**
     * Intent the game recorded for the user centre, kept so the centre's result can be returned
     * against it; each openUserCentre call replaces it.
     */
    private IntentForResult centreIntent;
    /**
     * Intent the centre recorded for the latest web page; each openUserPage call replaces it, so a
     * second page returns its result against its own intent.
     */
    private IntentForResult pageIntent;

    /**
     * Looked up again on every call; UserInfo reads the stored username, user id and token from
     * this object.
     */
    private ConfigUtil cfg() {
        return ConfigUtil.ins(RaldaTorSDK.getContext());
    }

    /**
     * After a login the floating ball is the only child of this frame and after logout there are
     * none, so the tests count its children.
     */
    private ViewGroup gameContent() {
        return game.findViewById(android.R.id.content);
    }

    /**
     * Moves the main looper's clock forward and runs every posted task that falls due by then;
     * idleFor(0) runs only the tasks already due.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The player taps the floating ball: the user centre opens from the game's activity and slides in. */
    private GiftBagActivity openUserCentre() {
        // Child 0 is the ball. Its click only records a start for result on the game activity,
        // which is read back on the next line.
        gameContent().getChildAt(0).performClick();
        centreIntent = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT, centreIntent.requestCode);
        // setup runs create, start and resume. The 400 ms idle lets the centre's delayed work
        // finish before a test clicks inside it.
        GiftBagActivity centre = Robolectric.buildActivity(GiftBagActivity.class, centreIntent.intent).setup().get();
        idleFor(400);
        return centre;
    }

    /** The player taps "user centre": the page of the /website reply opens for result. */
    private RaldatorWebViewActivity openUserPage(GiftBagActivity centre) throws Exception {
        // This click makes a server request, and the page is started only when the reply arrives,
        // hence the wait that follows.
        centre.findViewById(R.id.raldator_sa_ll).performClick();
        // The list also holds the login screen's start (request code -1): wait for the page's.
        waitFor(() -> shadowOf(centre).peekNextStartedActivityForResult() != null
                && shadowOf(centre).peekNextStartedActivityForResult().requestCode != -1);
        // get removes the entry, unlike peek, so a later openUserPage waits for a newer start.
        pageIntent = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT, pageIntent.requestCode);
        // The page is built from the recorded intent, so the extras the centre put in it decide
        // its title and URL.
        return Robolectric.buildActivity(RaldatorWebViewActivity.class, pageIntent.intent).setup().get();
    }

    /** The activity's result goes back to the activity that started it. */
    private void returnResult(Activity from, Activity to, Intent started) {
        // receiveResult calls the target's onActivityResult with whatever code and intent the
        // source set; the source must already have set its result, usually by finishing.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private WebView web(Activity page) {
        // The page's WebView; its shadow records the last URL loaded and the JavaScript interfaces
        // that were added.
        return page.findViewById(R.id.raldator_webview);
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String clipboard() {
        // The android.text ClipboardManager, which holds plain text; the copy buttons in the
        // centre write here.
        return ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    /** The views added to the game's window manager: the banners come last. */
    private List<View> windows() {
        // The shadow's list of views added through this window manager, in the order they were
        // added.
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
    }

    @Test
    public void logoutFromTheGameEndsTheLoginAndRemovesTheBall() throws Exception {
        loginAsGuest();
        assertEquals(1, gameContent().getChildCount());
        // events[0] is the login, so the logout is expected as the second event.
        agent.logout("");
        assertEquals("logout", events.get(1));
        assertEquals(0, gameContent().getChildCount());
        assertNull(UserInfo.getToken(cfg()));
    }

    @Test
    public void switchingAccountOnTheUserPageReachesTheGameAsLogout() throws Exception {
        loginAsGuest();
        GiftBagActivity centre = openUserCentre();
        RaldatorWebViewActivity page = openUserPage(centre);
        assertEquals(page.getString(R.string.str_web_title_user_center), text(page.findViewById(R.id.raldator_webview_title)));
        // The URL is built from the stored user id and token, so the page opens with the current
        // login's credentials.
        assertEquals(server.baseUrl() + "/user.html?uid=" + UserInfo.getUserid(cfg()) + "&token=" + UserInfo.getToken(cfg()),
                shadowOf(web(page)).getLastLoadedUrl());
        // Closing the page keeps the login and the user centre.
        page.findViewById(R.id.raldator_webview_close).performClick();
        // The close button's result reaches the centre, and the centre handles it without
        // finishing.
        returnResult(page, centre, pageIntent.intent);
        assertFalse(centre.isFinishing());

        page = openUserPage(centre);
        ((RaldatorWebViewActivity.UserCentre) shadowOf(web(page)).getJavascriptInterface("raldator")).switchAccount();
        idleFor(0);
        assertTrue(page.isFinishing());
        returnResult(page, centre, pageIntent.intent);
        assertTrue(centre.isFinishing());
        // Only the login event so far: the logout reaches the game when the centre's result is
        // returned to it on the next lines.
        assertEquals(1, events.size());
        returnResult(centre, game, centreIntent.intent);
        assertEquals("logout", events.get(1));
        assertNull(UserInfo.getToken(cfg()));
    }

    @Test
    public void anExpiredLoginInTheUserCentreSwitchesAccount() throws Exception {
        loginAsGuest();
        // Replaces the token with one the test server refuses, keeping the username and user id,
        // so opening the centre meets a refused login.
        UserInfo.setUserInfo(cfg(), UserInfo.getUsername(cfg()), "expired", UserInfo.getUserid(cfg()));
        GiftBagActivity centre = openUserCentre();
        waitFor(centre::isFinishing);
        assertTrue(ShadowToast.showedToast("login expired, please log in again"));
        // The ball is already gone here, but the logout event arrives only once the centre's
        // result is returned to the game.
        assertEquals(0, gameContent().getChildCount());
        returnResult(centre, game, centreIntent.intent);
        assertEquals("logout", events.get(1));
    }

    @Test
    public void giftCodesAndServiceRowsAreCopiedForThePlayer() throws Exception {
        loginAsGuest();
        GiftBagActivity centre = openUserCentre();
        ViewGroup gifts = centre.findViewById(R.id.raldator_gb_ll);
        // The gift list fills from an asynchronous reply, so the test polls until the first item
        // exists.
        waitFor(() -> gifts.getChildCount() > 0);
        assertEquals("Starter pack", text(gifts.findViewById(R.id.raldator_gb_item_title)));
        gifts.findViewById(R.id.raldator_gb_item_get).performClick();
        waitFor(() -> centre.findViewById(R.id.raldator_gb_dia_number) != null);
        // The /gift request carries the id of the listed pack, "1", as its id parameter.
        assertEquals("1", server.lastRequest("/gift").get("id"));
        String code = text(centre.findViewById(R.id.raldator_gb_dia_number));
        // The code box shows a 10-character code, and the copy button must put exactly that text
        // on the clipboard.
        assertEquals(10, code.length());
        centre.findViewById(R.id.raldator_gb_dia_copy).performClick();
        assertEquals(code, clipboard());
        // Back closes the code box first.
        centre.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key removed the code box's view but left the centre running.
        assertNull(centre.findViewById(R.id.raldator_gb_dia_number));

        // The service rows come from the /api reply: its "Email" list.
        centre.findViewById(R.id.raldator_ser_ll).performClick();
        ViewGroup service = centre.findViewById(R.id.raldator_menu_4_ll);
        assertEquals(View.VISIBLE, service.getVisibility());
        // The row at index 2 is the one expected to carry the "Email" label from the reply.
        View row = service.getChildAt(2);
        assertEquals("Email", text(row.findViewById(R.id.tv_0)));
        row.performClick();
        assertEquals("service@raldator.test", clipboard());
        // The click copies the row's value and also sends /evaluate/index with the row's type
        // name, after which a fragment tagged "PingJiaDialog" is shown.
        waitFor(() -> centre.getSupportFragmentManager().findFragmentByTag("PingJiaDialog") != null);
        assertEquals("Email", server.lastRequest("/evaluate/index").get("typeName"));
        // Then back slides the user centre out and closes it.
        centre.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back does not finish the centre at once; it finishes only after the 400 ms idle below.
        assertFalse(centre.isFinishing());
        idleFor(400);
        assertTrue(centre.isFinishing());
    }

    @Test
    public void theUserCentreTellsThePlayerWhenTheServerCannotBeReached() throws Exception {
        loginAsGuest();
        // The server is stopped after the login succeeds, so only the centre's own requests fail;
        // the centre shows the network toast and stays open.
        server.stop();
        GiftBagActivity centre = openUserCentre();
        waitFor(() -> ShadowToast.showedToast(centre.getString(R.string.str_network_intgerruption_and_check__hint)));
        assertFalse(centre.isFinishing());
    }

    @Test
    public void bannersWelcomeThePlayerAndShowTheNotice() throws Exception {
        // In the asserts below, the first text appears in the notice window and the second as a
        // toast.
        server.setNotice("Maintenance at 3 am", "Double gold today");
        loginAsGuest();
        assertTrue(ShadowToast.showedToast("Double gold today"));
        // 500 ms lets the delayed adds of both banner windows run.
        idleFor(500);
        List<View> windows = windows();
        // The welcome text is the username, a full-width comma, then the welcome string.
        String welcome = UserInfo.getUsername(cfg()) + "，" + game.getString(R.string.str_welcometo_game);
        View notice = windows.get(windows.size() - 1);
        View banner = windows.get(windows.size() - 2);
        assertEquals(welcome, text(banner.findViewById(R.id.raldator_account_hint_tv)));
        // The welcome banner slides on a timer's thread; once there, it leaves the game's window.
        int there = -DensityUtil.dip2px(game, 220);
        for (int i = 0; i < 1000 && ((WindowManager.LayoutParams) banner.getLayoutParams()).x != there; i++) {
            Thread.sleep(10);
        }
        // The extra 50 ms and the idle let the removal that the timer posts to the main thread run
        // before attachment is checked.
        Thread.sleep(50);
        idleFor(0);
        assertFalse(banner.isAttachedToWindow());
        assertEquals("Maintenance at 3 am", text(notice.findViewById(R.id.raldator_notice_hint_tv)));
        // After another 5 s the notice window is no longer in the window manager's list.
        idleFor(5000);
        assertFalse(windows().contains(notice));
        // The server withdraws the notice: the next login shows none.
        agent.logout("");
        // Empty strings for both texts: the server sends no notice.
        server.setNotice("", "");
        NewLoginActivity login = openLogin();
        // Logs in again through the login dialog's button, without going through the account
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        idleFor(500);
        // No window holds a notice text view, so the earlier notice is gone and no new one was
        // added.
        assertTrue(windows().stream().noneMatch(v -> v.findViewById(R.id.raldator_notice_hint_tv) != null));
    }

    @Test
    public void agreementAndPolicyPagesOpenFromTheLoginLinks() throws Exception {
        // The checkbox is ticked before the other-login click, as in every login path in these
        // tests.
        NewLoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.tv_other_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.raldator_mobile_reg_clause).performClick();
        RaldatorWebViewActivity page = next(login, RaldatorWebViewActivity.class);
        assertEquals(page.getString(R.string.str_web_title_agreement), text(page.findViewById(R.id.raldator_webview_title)));
        assertEquals(server.baseUrl() + "/service.html", shadowOf(web(page)).getLastLoadedUrl());
        // The agreement page adds no "raldator" interface, unlike the user page that calls
        // switchAccount through it.
        assertNull(shadowOf(web(page)).getJavascriptInterface("raldator"));
        page.findViewById(R.id.raldator_webview_close).performClick();
        assertTrue(page.isFinishing());

        dialog.findViewById(R.id.raldator_mobile_reg_policy).performClick();
        page = next(login, RaldatorWebViewActivity.class);
        assertEquals(page.getString(R.string.str_web_title_policy), text(page.findViewById(R.id.raldator_webview_title)));
        assertEquals(server.baseUrl() + "/registerProtocol.html", shadowOf(web(page)).getLastLoadedUrl());
        // The back key closes the policy page in the same way as the close button does.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}

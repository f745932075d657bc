/*
 * Plays one scripted session against the SDK under Robolectric. GameHost.start must come first,
 * because the agent that building GameActivity creates is chosen by the "cname" entry that start
 * writes. Robolectric records started activities instead of launching them, so each SDK screen is
 * taken from the game's shadow and built by hand. GameHost.waitFor runs the main looper until a
 * server reply has taken effect. The calls keep a game's order: initialize, login, role report,
 * pay, reserve, logout, and then the server is stopped.
 */
package com.raldator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.caldario.issue.WGChannelAgent;
import com.raldator.sdk.R;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.PayActivity;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example game: it starts the platform server stand-in, opens the game's activity and drives
 * the agent as a game does, playing the player's taps on the SDK's screens. Every event the game
 * receives is printed (lines starting "game:").
 * Run: mvn -B test -Dtest=ExampleGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void run() throws Exception {
        PlatformServer server = GameHost.start();
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        WGChannelAgent agent = WGChannelAgent.getInstance();
        agent.initialize();

        agent.login("");
        // login only records the start of NewLoginActivity on the game's shadow;
        // getNextStartedActivity takes that intent, so the screen can be built with it.
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        GameHost.waitFor(() -> HttpImpl.API_URL != null);
        System.out.println("player: ticks the agreement and picks the guest login");
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.tv_other_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.raldator_dialog_btn2).performClick();
        GameHost.waitFor(login::isFinishing);

        agent.reportCreateRole("{\"roleId\":\"1001\",\"roleName\":\"Hero\",\"roleLevel\":\"1\","
                + "\"zoneId\":\"1\",\"zoneName\":\"Zone 1\"}");
        // The role report reaches the server asynchronously, so the wait ends when server.roles()
        // gets its first entry, which is then printed.
        GameHost.waitFor(() -> !server.roles().isEmpty());
        System.out.println("server: role report " + server.roles().get(0));

        agent.pay("{\"productName\":\"60 gems\",\"roleId\":\"1001\",\"roleName\":\"Hero\","
                + "\"roleLevel\":\"1\",\"zoneId\":\"1\"}", "order-1", "gems_60", 6.0);
        Intent pay = shadowOf(game).getNextStartedActivity();
        System.out.println("sdk: opens " + pay.getComponent().getClassName() + " for "
                + pay.getStringExtra("info"));
        Robolectric.buildActivity(PayActivity.class, pay).setup();

        agent.reserve("{\"y_type\":\"y_isBindPhone\"}");
        agent.logout("");
        server.stop();
    }
}

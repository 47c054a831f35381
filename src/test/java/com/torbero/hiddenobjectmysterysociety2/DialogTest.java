/*
 * Robolectric tests for the dialogs, links and key presses the activity handles for the game. Each
 * test sends one named message, then reads the newest AlertDialog, clicks one of its buttons
 * through game.click, or takes the next Intent the activity started. It then checks what came back
 * in game.received() or game.log().
 */
package com.torbero.hiddenobjectmysterysociety2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import stubs.Game;
import stubs.GameRunner;

@RunWith(GameRunner.class)
public class DialogTest {
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game();
    }

    /**
     * Robolectric keeps the last AlertDialog shown, so after a second send this returns the new
     * dialog, not the earlier one.
     */
    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only activities
     * started since the last call, and gives null when there were none.
     */
    private Intent started() {
        return shadowOf(game.activity).getNextStartedActivity();
    }

    private void assertView(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void popupShowsTheMessageUnderTheAppName() {
        game.send("showPopup", "{\"message\":\"Level complete\"}");
        assertEquals("Mystery Society!", shadowOf(dialog()).getTitle().toString());
        assertEquals("Level complete", shadowOf(dialog()).getMessage().toString());
        assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void popupChoiceOkSendsTheActionAndNoSendsNothing() {
        game.send("showPopupChoice", "{\"title\":\"Sale\",\"message\":\"Open the shop?\",\"action\":\"openShop\"}");
        assertEquals("Sale", shadowOf(dialog()).getTitle().toString());
        game.click("OK");
        // OK forwards the dialog's action value to the game as a message of that name, here
        // openShop.
        assertEquals(1, game.received().size());
        assertEquals("openShop", game.received().get(0).name);

        game.send("showPopupChoice", "{\"title\":\"Sale\",\"message\":\"Open the shop?\",\"action\":\"openShop\"}");
        // NO leaves the count at 1, so nothing new is sent.
        game.click("NO");
        assertEquals(1, game.received().size());
    }

    @Test
    public void quitDialogYesShutsTheGameDown() {
        game.send("closeApp", "{}");
        assertEquals("Quit Game", shadowOf(dialog()).getTitle().toString());
        // No sends nothing, while Yes sends shutdownApp.
        game.click("No");
        assertTrue(game.received().isEmpty());
        game.send("closeApp", "{}");
        game.click("Yes");
        assertEquals("shutdownApp", game.received().get(0).name);
    }

    @Test
    public void storeLinksOpenTheMarket() {
        game.send("linkToXPromoApp", "{\"appId\":\"roll-hog1\"}");
        assertView("market://details?id=com.torbero.hogblackstonemysteries", started());
        game.send("linkToXPromoApp", "{\"appId\":\"roll-unknown\"}");
        // An appId with no known store package starts no activity; null here also shows the
        // earlier intent was already taken.
        assertNull(started());
        game.send("reviewRedirect", "{}");
        assertView("market://details?id=com.torbero.hiddenobjectmysterysociety2", started());
    }

    @Test
    public void silentReviewIsRequestedThenLaunched() {
        game.send("reviewRedirectSilent", "{}");
        List<String> log = game.log();
        int requested = log.indexOf("review: flow requested");
        assertTrue(requested >= 0);
        // The launch must be the very next log line after the request.
        assertEquals("review: flow launched for MainActivity", log.get(requested + 1));
    }

    @Test
    public void termsAndPrivacyOpenTheBrowser() {
        game.send("showTerms", "{}");
        assertView("https://www.publisher.example/tos.php", started());
        game.send("showPrivacy", "{}");
        assertView("https://www.publisher.example/pp.php", started());
    }

    @Test
    public void acceptingTermsGivesConsentAndStartsTracking() {
        game.send("acceptTerms", "{}");
        String accepted = game.activity.getSharedPreferences("DEFAULT", Context.MODE_PRIVATE).getString("ACCEPTED_TERMS", null);
        assertEquals("1", accepted);
        assertTrue(game.log().contains("AppLovin: user consent true"));
        // There are two lines: one logged as the Game started (see StartTest) and one more from
        // accepting the terms.
        assertEquals(2, Collections.frequency(game.log(), "AppsFlyer: tracking started"));
    }

    @Test
    public void backKeyTellsTheGame() {
        game.back();
        assertEquals(1, game.received().size());
        assertEquals("pressedBack", game.received().get(0).name);

        // With an edit box holding the focus, the press still reaches the game once.
        EditText editBox = new EditText(game.activity);
        game.activity.addContentView(editBox, new ViewGroup.LayoutParams(100, 100));
        // requestFocus must succeed, or the second press would not test the focused case at all.
        assertTrue(editBox.requestFocus());
        game.back();
        assertEquals(2, game.received().size());
    }
}

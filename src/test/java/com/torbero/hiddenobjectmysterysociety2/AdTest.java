/*
 * Robolectric tests for the ad messages: each test builds a Game, sends one named message with a
 * JSON body, and checks game.names() and the lines of game.log(). MaxFullscreenAd.setLoadsFail is
 * static and ads load while the Game starts, so a test that wants no ads must switch loads off
 * before the Game is built. The last test steps the main looper's clock to find when a failed load
 * is tried again.
 */
package com.torbero.hiddenobjectmysterysociety2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.mediation.ads.MaxFullscreenAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.Game;
import stubs.GameRunner;

@RunWith(GameRunner.class)
public class AdTest {
    private static final String REWARDED_LOAD = "AppLovin: load YOUR_APPLOVIN_REWARDED_AD_UNIT_ID";

    /**
     * The load switch is static and outlives the test, so it is put back to filling here;
     * otherwise every later test would start with failing loads.
     */
    @After
    public void loadsFill() {
        MaxFullscreenAd.setLoadsFail(false);
    }

    /**
     * The switch is set before construction because the start-up loads happen inside new Game().
     */
    private static Game gameWithoutAds() throws Exception {
        MaxFullscreenAd.setLoadsFail(true);
        return new Game();
    }

    @Test
    public void interstitialIsShownThenTheNextOneLoads() throws Exception {
        Game game = new Game();
        game.send("showAd", "{}");
        assertEquals(List.of("prepareForAdShow", "cleanUpAfterAdShow"), game.names());
        List<String> log = game.log();
        int closed = log.indexOf("AppLovin: closed YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID");
        assertTrue(closed > 0);
        // Searching only after the close line skips the ready line of the start-up load, so this
        // passes only for a load begun after the ad closed.
        assertTrue(log.subList(closed, log.size()).contains("AppLovin: load YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID: ready"));
    }

    @Test
    public void noInterstitialOnceAdsAreRemoved() throws Exception {
        Game game = new Game();
        // With NO_MORE_ADS saved as "1", showAd sends the game nothing, not even prepareForAdShow.
        game.send("saveValue", "{\"key\":\"NO_MORE_ADS\",\"value\":\"1\"}");
        game.send("showAd", "{}");
        assertEquals(Collections.emptyList(), game.names());
    }

    @Test
    public void rewardedVideoRewardsTheGame() throws Exception {
        Game game = new Game();
        game.send("tryPlayVideo", "{}");
        assertTrue(game.names().contains("incentVideoDone"));
    }

    @Test
    public void noRewardedVideoShowsAdsUnavailable() throws Exception {
        Game game = gameWithoutAds();
        game.send("tryPlayVideo", "{}");
        assertEquals(List.of("noVideoShown"), game.names());
        assertEquals("Ads unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void movesAdGivesTheMovesReward() throws Exception {
        Game game = new Game();
        game.send("tryToShowMovesAd", "{}");
        List<String> names = game.names();
        assertEquals("prepareForAdShow", names.get(0));
        assertTrue(names.contains("cleanUpAfterAdShow"));
        assertEquals("moves", game.last("giveBTMReward").get("rewardType"));
    }

    @Test
    public void movesAdWithoutAnAdOnlyCleansUp() throws Exception {
        Game game = gameWithoutAds();
        game.send("tryToShowMovesAd", "{}");
        // Without a loaded ad the game still gets the prepare and clean-up pair, but no
        // giveBTMReward.
        assertEquals(List.of("prepareForAdShow", "cleanUpAfterAdShow"), game.names());
    }

    @Test
    public void preloadMovesAdTellsTheGameItIsReady() throws Exception {
        Game game = new Game();
        game.send("preloadMovesAd", "{}");
        assertEquals("moves", game.last("adLoadBTMReadyMoves").get("rewardType"));
    }

    @Test
    public void bonusAdGivesItsTypesReward() throws Exception {
        Game game = new Game();
        // Type "2" maps to the energy reward, while type "0" in the next test sends nothing at
        // all.
        game.send("tryShowBTMAd", "{\"type\":\"2\"}");
        assertEquals("energy", game.last("giveBTMReward").get("rewardType"));
    }

    @Test
    public void bonusAdOfTypeZeroDoesNothing() throws Exception {
        Game game = new Game();
        game.send("tryShowBTMAd", "{\"type\":\"0\"}");
        assertEquals(Collections.emptyList(), game.names());
    }

    @Test
    public void failedLoadIsRetriedAfterItsDelay() throws Exception {
        Game game = gameWithoutAds();
        // Exactly one no-fill line means the failed start-up load is not retried at once.
        assertEquals(1, Collections.frequency(game.log(), REWARDED_LOAD + ": no fill"));
        MaxFullscreenAd.setLoadsFail(false);
        // At 1900 ms no retry has run, and after 100 ms more (2000 ms in all) exactly one has, so
        // the retry delay is over 1900 ms and at most 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, Collections.frequency(game.log(), REWARDED_LOAD + ": ready"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, Collections.frequency(game.log(), REWARDED_LOAD + ": ready"));
    }
}

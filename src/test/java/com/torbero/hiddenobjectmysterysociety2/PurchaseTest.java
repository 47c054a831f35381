/*
 * Robolectric tests for buying currency and packs through the stub BillingClient. A test marks the
 * next billing flow paid with payNextPurchase or leaves it unpaid, then sends a purchase message.
 * It checks the game's replies, the stored values, the consume lines the billing stub logs, and
 * the log posts that reach the test server.
 */
package com.torbero.hiddenobjectmysterysociety2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.Game;
import stubs.GameRunner;
import stubs.GameServer;

@RunWith(GameRunner.class)
public class PurchaseTest {
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game();
        // Start-up traffic is cleared so that logged() sees only this test's posts.
        game.server.requests.clear();
    }

    /**
     * Reads a saved value the way the game does: it requests the start-up values and takes the key
     * from the last setStartUpValues.
     */
    private String stored(String key) {
        game.send("requestValues", "{}");
        return game.last("setStartUpValues").get(key);
    }

    private boolean consumed(String productId) {
        for (String line : game.log()) {
            // The trailing space keeps one product id from matching another id that merely starts
            // with it.
            if (line.startsWith("billing: consumed " + productId + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first /log/logpost body whose action matches, or null if none does.
     */
    private JsonNode logged(String action) throws Exception {
        for (GameServer.Request request : game.server.requests("/log/logpost")) {
            JsonNode body = new ObjectMapper().readTree(request.body);
            if (body.get("action").asText().equals(action)) {
                return body;
            }
        }
        return null;
    }

    @Test
    public void paidCoinsAreAddedWithBonusConsumedAndRemoveAds() {
        BillingClient.payNextPurchase(true);
        game.send("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"10\"}");
        Map<String, String> purchased = game.last("currencyPurchased");
        // A 10% bonus on 15000 gives 15000 + 1500 = 16500; type "0" marks coins.
        assertEquals("16500", purchased.get("newAmount"));
        assertEquals("15000", purchased.get("origAmount"));
        assertEquals("0", purchased.get("type"));
        assertEquals("16500", stored("CURRENCY"));
        assertTrue(consumed("hog4coins15000"));

        game.send("showAd", "{}");
        // After the paid purchase the interstitial is skipped, so the game gets no
        // prepareForAdShow.
        assertNull(game.last("prepareForAdShow"));
    }

    @Test
    public void unpaidCoinsAreNotAdded() {
        // Without payNextPurchase the billing stub answers USER_CANCELED, so the game gets one
        // currencyNotPurchased and the stored currency stays 0.
        game.send("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"10\"}");
        assertEquals(1, Collections.frequency(game.names(), "currencyNotPurchased"));
        assertNull(game.last("currencyPurchased"));
        assertEquals("0", stored("CURRENCY"));
    }

    @Test
    public void anAmountWithNoProductStartsNoBillingFlow() {
        // 123 coins has no product, so no billing flow starts and no failure is reported either.
        game.send("purchaseCoins", "{\"amount\":\"123\",\"bonus\":\"0\"}");
        for (String line : game.log()) {
            assertFalse(line, line.startsWith("billing: flow"));
        }
        assertNull(game.last("currencyNotPurchased"));
    }

    @Test
    public void paidGemsAreAdded() {
        BillingClient.payNextPurchase(true);
        game.send("purchaseGems", "{\"amount\":\"44\",\"bonus\":\"50\"}");
        assertEquals("1", game.last("currencyPurchased").get("type"));
        // 44 with a 50% bonus gives 44 + 22 = 66, stored under GEMS; type "1" marks gems.
        assertEquals("66", stored("GEMS"));
    }

    @Test
    public void paidRelicCoinsAreAdded() {
        BillingClient.payNextPurchase(true);
        game.send("purchaseRelicCoins", "{\"amount\":\"20\",\"bonus\":\"0\"}");
        assertEquals("2", game.last("currencyPurchased").get("type"));
        // Relic coins are stored under TOKENS, with type "2".
        assertEquals("20", stored("TOKENS"));
        assertTrue(consumed("hog4relics20"));
    }

    @Test
    public void paidSalePackIsGranted() {
        BillingClient.payNextPurchase(true);
        game.send("buySalePack", "{\"packName\":\"packenergy\"}");
        assertEquals("packenergy", game.last("packPurchased").get("packType"));
        assertTrue(consumed("rollhog4packenergy"));
    }

    @Test
    public void ownedPurchaseIsRestoredOnceOnResume() {
        BillingClient.ownPurchase("hog4gems93");
        // Two resumes give one grant because the first consumes the owned purchase, so the second
        // finds nothing to restore.
        game.resume();
        game.resume();
        assertEquals(1, Collections.frequency(game.names(), "currencyPurchased"));
        assertEquals("93", stored("GEMS"));
        assertTrue(consumed("hog4gems93"));
    }

    @Test
    public void validPurchaseIsLoggedWithPriceAndAmount() throws Exception {
        BillingClient.payNextPurchase(true);
        game.send("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"10\"}");
        // suc_pur carries the price of the 15000-coin product, and purchase carries the new total.
        assertEquals("4.99", logged("suc_pur").get("trackingCode").asText());
        assertEquals("16500", logged("purchase").get("trackingCode").asText());
        assertNull(game.last("currencyNotPurchased"));
    }

    @Test
    public void unsignedPurchaseFailsValidation() throws Exception {
        // An empty signature fails validation: the game gets currencyNotPurchased, and fail_pur is
        // logged with the 93-gem price.
        BillingClient.payNextPurchase(false);
        game.send("purchaseGems", "{\"amount\":\"93\",\"bonus\":\"0\"}");
        assertEquals(1, Collections.frequency(game.names(), "currencyNotPurchased"));
        assertEquals("9.99", logged("fail_pur").get("trackingCode").asText());
        assertNull(logged("suc_pur"));
    }
}

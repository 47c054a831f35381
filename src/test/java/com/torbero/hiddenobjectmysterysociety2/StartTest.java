/*
 * Robolectric tests of start-up and stored values. Building a Game runs the activity's start,
 * after which the log shows the SDKs set up and both ad units loaded. requestValues answers with
 * setStartUpValues, built from what has been saved.
 */
package com.torbero.hiddenobjectmysterysociety2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.Game;
import stubs.GameRunner;

@RunWith(GameRunner.class)
public class StartTest {

    @Test
    public void startInitialisesAdsBillingAndTracking() throws Exception {
        Game game = new Game();
        List<String> log = game.log();
        assertTrue(log.contains("AppLovin: initialised"));
        assertTrue(log.contains("billing: connected"));
        assertTrue(log.contains("AppsFlyer: tracking started"));
        assertTrue(log.contains("AppsFlyer: validator registered"));
        assertTrue(log.contains("AppLovin: load YOUR_APPLOVIN_REWARDED_AD_UNIT_ID: ready"));
        assertTrue(log.contains("AppLovin: load YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID: ready"));
        int flags = game.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Set<String> productIds = new HashSet<>();
        // Every public static field of MainActivity named like a product is read with get(null),
        // giving the ids the billing query must hold.
        for (Field field : MainActivity.class.getFields()) {
            if (field.getName().matches("coins_.*|gems_.*|relics_.*|pack.*")) {
                productIds.add((String) field.get(null));
            }
        }
        String queried = null;
        for (String line : log) {
            if (line.startsWith("billing: product details for [")) {
                // The billing stub logs the detail list through its toString as "[a, b]", with
                // each entry as its bare id, so the brackets are cut off and the rest is split on
                // ", ".
                queried = line.substring("billing: product details for [".length(), line.length() - 1);
            }
        }
        assertNotNull(queried);
        assertEquals(30, productIds.size());
        // The two are compared as sets, so query order is free; the count fixes the number of
        // distinct product ids at 30.
        assertEquals(productIds, new HashSet<>(Arrays.asList(queried.split(", "))));
    }

    @Test
    public void requestValuesSendsDefaultsLevelsAndFirstRun() throws Exception {
        Game game = new Game();
        game.send("requestValues", "{}");
        Map<String, String> values = game.last("setStartUpValues");
        assertEquals("0", values.get("CURRENCY"));
        assertEquals("50", values.get("ENERGY"));
        assertEquals("NONE", values.get("USER_NAME"));
        assertEquals("0,0:0_0,1:0", values.get("ITEMS"));
        assertEquals("{}", values.get("cachedJson"));
        assertEquals("0", values.get("DEVICE_QUALITY"));
        // The group may be any integer, a minus sign included, and the second request must return
        // the same one.
        assertTrue(values.get("AB_TEST_GROUP").matches("-?\\d+"));
        assertEquals("1", values.get("IS_FIRST"));

        game.send("requestValues", "{}");
        Map<String, String> again = game.last("setStartUpValues");
        // IS_FIRST is "1" only on the first request and "0" after it.
        assertEquals("0", again.get("IS_FIRST"));
        assertEquals(values.get("AB_TEST_GROUP"), again.get("AB_TEST_GROUP"));
    }

    @Test
    public void savedValuesComeBackInRequestValues() throws Exception {
        Game game = new Game();
        game.send("saveValue", "{\"key\":\"ENERGY\",\"value\":\"42\"}");
        game.send("saveUserDetails", "{\"username\":\"player1\",\"secretkey\":\"s3cret\"}");
        game.send("requestValues", "{}");
        Map<String, String> values = game.last("setStartUpValues");
        assertEquals("42", values.get("ENERGY"));
        // The username from saveUserDetails comes back as USER_NAME.
        assertEquals("player1", values.get("USER_NAME"));
    }
}

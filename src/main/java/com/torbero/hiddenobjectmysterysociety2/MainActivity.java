/*
 * Connects a Cocos2d-x game's native layer to Android services. Native code calls the static
 * receiveMessage with a method name and JSON parameters; those are parsed into a map and routed to
 * an instance method. Replies go back through callCocosFunction, which flattens a map into
 * key=value pairs for the native receiveMessageFromJava. Game state is kept as strings in one
 * SharedPreferences file: requestValues loads it in bulk, and saveValue and the currency adders
 * write it. Play Billing purchases pass through handlePurchase, which credits each token once,
 * consumes it and hands it to AppsFlyer validation. AppLovin ads and billing start only after the
 * ad SDK finishes initializing.
 */
package com.torbero.hiddenobjectmysterysociety2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity is also the listener for both the interstitial and the rewarded ad unit. Callbacks
 * from the two units therefore arrive at the same onAd* methods, which tell them apart by
 * comparing the ad unit id.
 */
public class MainActivity extends Cocos2dxActivity implements MaxAdListener, MaxRewardedAdListener {
    static {
        // Loads the native game library when the class is first used, before any instance exists.
        // receiveMessageFromJava is bound from this library. getLibName returns the same name.
        System.loadLibrary("roll-hog4");
    }
    /**
     * TYPE_HELPER, TYPE_SUCCESS and TYPE_NONE are the possible values of waitingVideoType.
     * TYPE_NONE is its starting value.
     */
    private static final int TYPE_HELPER = 0;
    private static final int TYPE_SUCCESS = 1;
    private static final int TYPE_NONE = -1;
    /**
     * Set in onCreate and null until then. Worker threads in doWebRequest, doPostWebRequest and
     * closeApp call getContext().getMainLooper() on it to post results back to the main thread.
     */
    private static Context mContext;
    /**
     * Every message from native code is dispatched through this static reference. receiveMessage
     * therefore needs onCreate to have run first, and after a recreation it points at the newest
     * instance.
     */
    public static MainActivity mainActivity;

    @Override
    public String getLibName() {
        return "roll-hog4";
    }

    List<SuccessFailureHandler> currentLoginHandlers = new ArrayList<>();
    /**
     * Holds the product id of the purchase most recently entered into handlePurchase. The
     * AppsFlyer validator callbacks read it to price their log entries, then reset it to empty. A
     * second purchase that arrives before validation answers overwrites it.
     */
    private String PENDING_SKU = "";
    /**
     * Holds the pack type from packPurchased, or the credited total (amount plus bonus) from
     * addCurrency, addGems or addRelics. On successful validation it becomes the tracking code of
     * the forced "purchase" log.
     */
    private String PENDING_LOG = "";

    /**
     * Preference key whose value becomes "1" after any coin, gem or relic credit. hasAds then
     * returns false, and showAd stops showing interstitials.
     */
    private final String NO_MORE_ADS_KEY = "NO_MORE_ADS";

    private static final String APP_NAME = "Mystery Society!";

    private HashMap<String, Purchase> tokenSkuMap = new HashMap<>();

    /**
     * Both ad ids are used to create the ad objects and to route callbacks by string equality. If
     * the two ids were equal, every callback would take the interstitial branch.
     */
    private static final String APPLOVIN_INTERSTITIAL_AD_ID = "YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID";
    private static final String APPLOVIN_REWARDED_AD_ID = "YOUR_APPLOVIN_REWARDED_AD_UNIT_ID";

    /**
     * Holds the callback for the rewarded ad that is currently showing. showRewardedAd sets it
     * only when an ad is ready and shown. onUserRewarded and the rewarded branch of
     * onAdDisplayFailed call it and then set it back to null.
     */
    private static RewardCallback currentRewardedCallback;

    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * Counts consecutive load failures across both ad units together. onAdLoaded resets it to 0
     * whichever unit loads. onAdLoadFailed turns it into an exponential retry delay.
     */
    private int retryAttempt;

    /**
     * The single preferences file holding every persisted game value. Everything is stored as a
     * string and committed synchronously.
     */
    public static final String PREFS_NAME = "DEFAULT";

//local value keys
    private final static String IS_FIRST_KEY = "IS_FIRST";
    private static final String IS_FIRST = "IS_FIRST";
    /**
     * requestValues sets this from the stored first-run flag just before overwriting that flag
     * with "0". It is true only in the process that performs the very first load.
     */
    private boolean isFirstBool = false;
    /**
     * An absent first-run key reads as "1", so a fresh install counts as a first run.
     */
    private static final String IS_FIRST_DEFAULT = "1";
    /**
     * The game receives every value below as a string. Java parses only currency, gems and tokens
     * (as long), so the structured defaults are never read or checked here.
     */
    private static final String CURRENCY_VALUE = "CURRENCY";
    private static final String CURRENCY_VALUE_DEFAULT = "0";
    private static final String RUNTIME = "RUNTIME";
    private static final String LOAD_ANDROID = "LOAD_ANDROID";
    private static final String GEMS_VALUE = "GEMS";
    private static final String GEMS_VALUE_DEFAULT = "0";
    private static final String ENERGY_VALUE = "ENERGY";
    /**
     * A new install starts with an energy value of "50". Java only passes it through to the game.
     */
    private static final String ENERGY_VALUE_DEFAULT = "50";
    private static final String IS_REVIEWED = "IS_REVIEWED";

    private static final String IS_REVIEWED_DEFAULT = "0";
    private static final String BUY_BONUS_KEY = "BUY_BONUS";
    private static final String BUY_BONUS_DEFAULT = "0";
    private static final String CURRENT_SALE_END_TIMESTAMP_KEY = "CURRENT_SALE_END_TIMESTAMP";
    private static final String CURRENT_SALE_END_TIMESTAMP_DEFAULT = "0";
    private static final String LASTPURCHASETIMESTAMP_KEY = "LAST_PURCHASE_TIMESTAMP";
    private static final String LAST_REVIEW_TIMESTAMP = "LAST_REVIEW_TIMESTAMP";
    private static final String LAST_REVIEW_TIMESTAMP_DEFAULT = "0";
    private static final String DEVICE_QUALITY = "DEVICE_QUALITY";
    private static final String MUSIC_ON_VALUE = "MUSIC_ON";
    private static final String MUSIC_ON_VALUE_DEFAULT = "1";
    private static final String SOUND_ON_VALUE = "SOUND_ON";
    private static final String SOUND_ON_VALUE_DEFAULT = "1";
    private static final String USER_NAME_VALUE = "USER_NAME";
    private static final String USER_NAME_VALUE_DEFAULT = "NONE";
    /**
     * saveUserDetails writes this key. getUserKey returns it, and makeWebRequest sends it as "key"
     * with most server requests.
     */
    private static final String USER_KEY = "USER_KEY";
    private static final String USER_ICON_VALUE = "USER_ICON";
    private static final String USER_ICON_VALUE_DEFAULT = "-1";
    private static final String ENERGY_TIMESTAMP_VALUE = "ENERGY_TIMESTAMP";
    private static final String ENERGY_TIMESTAMP_VALUE_DEFAULT = "-1";
    private static final String MASTERY_VALUE = "MASTERY";
    private static final String MASTERY_VALUE_DEFAULT = "0,0:1,0";
    private static final String ITEMS_VALUE = "ITEMS";
    private static final String ITEMS_VALUE_DEFAULT = "0,0:0_0,1:0";
    private static final String QUESTS_VALUE = "QUESTS";
    private static final String QUESTS_VALUE_DEFAULT = "0,0,0";
    private static final String COMPLETED_QUESTS_VALUE = "COMPLETED_QUESTS";
    private static final String COMPLETED_QUESTS_VALUE_DEFAULT = "-1";
    private static final String HIGH_SCORES_VALUE = "HIGH_SCORES";
    private static final String HIGH_SCORES_VALUE_DEFAULT = "0,0";
    private static final String LEVEL_MODE_VALUE = "LEVEL";
    private static final String LEVEL_MODE_VALUE_DEFAULT = "0,0";
    private static final String EXPERIENCE_VALUE = "EXPERIENCE";
    private static final String EXPERIENCE_VALUE_DEFAULT = "0";
    private static final String BONUSES_VALUE = "BONUSES";
    private static final String BONUSES_VALUE_DEFAULT = "energyregen:0,0_gold:0,0";
    private static final String NEW_USER_FLOW = "NEW_USER_FLOW";
    private static final String NEW_USER_FLOW_DEFAULT = "0";
    /**
     * getLocalDeviceId creates a random UUID on the first read and stores it under this key. It
     * then serves as both deviceId and userId in logs and as the seed of getAbTestGroup.
     */
    private static final String DEVICE_ID_KEY = "DEVICE_ID";
    private static final String USE_SMALL_BUTTONS = "USE_SMALL_BUTTONS";

    private static final String IS_FACEBOOK_POSTED = "IS_FACEBOOK_POSTED";
    private static final String IS_FACEBOOK_INVITED = "IS_FACEBOOK_INVITED";
    private static final String PENDING_FRIEND_REQUESTS_VALUE = "PENDING_FRIEND_REQUESTS_VALUE";
    private static final String PENDING_FRIEND_REQUESTS_VALUE_DEFAULT = "-1";
    private static final String PENDING_GIFT_REQUESTS_VALUE = "PENDING_GIFT_REQUESTS_VALUE";
    private static final String PENDING_GIFT_REQUESTS_VALUE_DEFAULT = "-1";
    private static final String PENDING_GIFT_RECEIVES_VALUE = "PENDING_GIFT_RECEIVES_VALUE";
    private static final String PENDING_GIFT_RECEIVES_VALUE_DEFAULT = "-1";
    private static final String FRIENDS_VALUE = "FRIENDS_VALUE";
    private static final String FRIENDS_VALUE_DEFAULT = "-1";
    private static final String FOUR_FRIENDS_VALUE = "FOUR_FRIENDS_VALUE";
    private static final String FOUR_FRIENDS_VALUE_DEFAULT = "-1";
    private static final String BAPI_GET_VALUE = "BAPI_GET";
    private static final String BAPI_GET_VALUE_DEFAULT = "-1";

    private static final String LAST_DAILY_BONUS_TIMESTAMP = "LAST_DAILY_BONUS_TIMESTAMP";
    private static final String DEFAULT_LAST_DAILY_BONUS_TIMESTAMP = "0";
    private static final String LAST_DAILY_GAME_TIMESTAMP = "LAST_DAILY_GAME_TIMESTAMP";
    private static final String DEFAULT_CURRENT_DAILY_BONUS_NUMBER = "0";
    private static final String MINIGAME_HIGH_SCORES_VALUE = "MINIGAME_HIGH_SCORES";
    private static final String MINIGAME_HIGH_SCORES_VALUE_DEFAULT = "0,0";
    private static final String MASTERY_MINIGAME_VALUE = "MASTERY_MINIGAME";
    private static final String MASTERY_MINIGAME_VALUE_DEFAULT = "0,0:1,0";
    private static final String TOKENS_VALUE = "TOKENS";
    private static final String TOKENS_VALUE_DEFAULT = "0";

    private static final String CURRENT_DAILY_BONUS_NUMBER = "CURRENT_DAILY_BONUS_NUMBER";

    private static final String GIFT_REQUEST_COUNT = "GIFT_REQUEST_COUNT";
    private static final String GIFT_REQUEST_COUNT_DEFAULT = "0";
    private static final String GIFT_COUNT = "GIFT_COUNT";
    private static final String GIFT_COUNT_DEFAULT = "0";

    // web request types
    public static final String REQUEST_TYPE_GET_NEW_FRIENDS_STR_IOS = "0";
    /**
     * These are the type codes the game sends in makeWebRequest's "type" field, and
     * getEndpointForType maps each one to a server endpoint. There is no code "19", so that value
     * maps to null and the request is dropped without a failure message.
     */
    public static final String REQUEST_TYPE_GET_PENDING_GIFTS_STR_IOS = "1";
    public static final String REQUEST_TYPE_GET_PENDING_INVITES_STR_IOS = "2";
    public static final String REQUEST_TYPE_GET_FOUR_FRIENDS_STR_IOS = "3";
    public static final String REQUEST_TYPE_CONFIRM_INVITE_STR_IOS = "4";
    public static final String REQUEST_TYPE_CONFIRM_GIFT_STR_IOS = "5";
    public static final String REQUEST_TYPE_SEND_FRIEND_REQUEST_STR_IOS = "6";
    public static final String REQUEST_TYPE_SEND_GIFT_STR_IOS = "7";
    public static final String REQUEST_TYPE_GET_USERNAME_STR_IOS = "8";
    public static final String REQUEST_TYPE_UPDATE_USER_STR_IOS = "9";
    public static final String REQUEST_TYPE_REFRESH_FRIENDS_STR_IOS = "10";
    public static final String REQUEST_TYPE_ASK_GIFT_STR_IOS = "11";
    public static final String REQUEST_TYPE_CONFIRM_GIFT_REQUEST_STR_IOS = "12";
    public static final String REQUEST_TYPE_GET_SUPPORT_TICKETS_STR_IOS = "13";
    public static final String REQUEST_TYPE_CONNECT_XPROMO_USER_ID_STR_IOS = "14";
    public static final String REQUEST_TYPE_XPROMO_UPDATE_DAILY_FULFILLMENT_STR_IOS = "15";
    public static final String REQUEST_TYPE_XPROMO_CHECK_DAILY_FULFILLMENT_STR_IOS = "16";
    public static final String REQUEST_TYPE_GET_TIMESTAMP_STR_IOS = "17";
    public static final String REQUEST_TYPE_UPDATE_USER_V3_STR_IOS = "18";
    public static final String REQUEST_TYPE_UPDATE_USER_FURNITURE_STR_IOS = "20";
    public static final String REQUEST_TYPE_GET_USER_FURNITURE_STR_IOS = "21";
    public static final String REQUEST_TYPE_GET_EVENT_STR_IOS = "22";

    /**
     * Java only reads the purchase-history and sale keys, in requestValues, where an absent value
     * becomes "_" or "-1". Writes reach them through the generic saveValue.
     */
    private final String BUY_TIMESTAMPS_LOCAL_VALUE = "BUY_TIMESTAMPS_LOCAL_VALUE";
    private final String BUY_IS_COINS_LOCAL_VALUE = "BUY_IS_COINS_LOCAL_VALUE";
    private final String BUY_PACK_TIMESTAMPS_LOCAL_VALUE = "BUY_PACK_TIMESTAMPS_LOCAL_VALUE";
    private final String BUY_PACK_NAMES_LOCAL_VALUE = "BUY_PACK_NAMES_LOCAL_VALUE";
    private final String BUY_ORIG_AMOUNTS_LOCAL_VALUE = "BUY_ORIG_AMOUNTS_LOCAL_VALUE";
    private final String BUY_BOUGHT_BONUSES_LOCAL_VALUE = "BUY_BOUGHT_BONUSES_LOCAL_VALUE";
    /**
     * No stored value is read from this key. requestValues uses it only as a parameter name and
     * fills it with the result of getAbTestGroup, which is computed from the device id.
     */
    private final String AB_TEST_GROUP = "AB_TEST_GROUP";
    private final String ACTIVE_SALE_SET_LOCAL_VALUE = "ACTIVE_SALE_SET_LOCAL_VALUE";
    private final String ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE = "ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE";
    private final String ACTIVE_SALE_PACK_LOCAL_VALUE = "ACTIVE_SALE_PACK_LOCAL_VALUE";
    private final String ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE = "ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE";

    private final String BOUGHT_ENERGY_PACK_VALUE = "BOUGHT_ENERGY_PACK_VALUE";
    private final String BOUGHT_LEVEL_PACK_VALUE = "BOUGHT_LEVEL_PACK_VALUE";
    private final String BOUGHT_AVATAR_PACK_VALUE = "BOUGHT_AVATAR_PACK_VALUE";
    private final String BOUGHT_REGEN_PACK_VALUE = "BOUGHT_REGEN_PACK_VALUE";
    private final String HAS_PLAYED_TIME_LIMIT = "HAS_PLAYED_TIME_LIMIT";


    //solo contest params
    private final String SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE = "SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE";
    private final String SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE = "SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE";
    private final String SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE = "SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE";

    //Achievement details
    private final String EXPLORE_COUNT_VALUE = "EXPLORE_COUNT_VALUE";
    private final String TRADES_COUNT_VALUE = "TRADES_COUNT_VALUE";
    private final String HINTS_USED_VALUE = "HINTS_USED_VALUE";
    private final String POTIONS_USED_VALUE = "POTIONS_USED_VALUE";
    private final String GIFTED_COUNT_VALUE = "GIFTED_COUNT_VALUE";
    private final String ACCEPTED_GIFTED_COUNT_VALUE = "ACCEPTED_GIFTED_COUNT_VALUE";
    private final String CLAIMED_ACHIEVEMENT_REWARDS_VALUE = "CLAIMED_ACHIEVEMENT_REWARDS_VALUE";

    private final String XPROMO_PAIR_LIST_VALUE = "XPROMO_PAIR_LIST";
    private final String MASTERY_TRADER_VALUE = "MASTERY_TRADER";

    private final String VIP_LIST_VALUE = "VIP_LIST";
    private final String COINS_BOUGHT_VALUE = "COINS_BOUGHT";
    private final String GEMS_BOUGHT_VALUE = "GEMS_BOUGHT";
    private final String CURRENT_LOCALE = "CURRENT_LOCALE";

    //facebook details
    private final String FRIENDS_HIGH_SCORES_VALUE = "FRIENDS_HIGH_SCORES_VALUE";
    private final String FACEBOOK_FRIENDS_VALUE = "FACEBOOK_FRIENDS_VALUE";
    private final String FACEBOOK_FRIENDS_HIGH_SCORES_VALUE = "FACEBOOK_FRIENDS_HIGH_SCORES_VALUE_";

    private final String LOCATION_STAFFING_HELPS = "LOCATION_STAFFING_HELPS";
    private final String USER_REAL_NAME = "USER_REAL_NAME";
    private final String USER_PICTURE = "USER_PICTURE";
    private final String IS_HI_RES = "IS_HI_RES";
    private final String IS_LEVEL_FIX_APPLIED = "IS_LEVEL_FIX_APPLIED";
    private final String HEART_EXPERIENCE_VALUE = "HEART_EXPERIENCE_VALUE";
    private final String USER_FURNITURE_OWNED_VALUE = "USER_FURNITURE_OWNED_VALUE";
    private final String USER_FURNITURE_VALUE = "USER_FURNITURE_VALUE";
    private final String USER_FURNITURE_COLLECT_VALUE = "USER_FURNITURE_COLLECT_VALUE";
    private final String FRIEND_FURNITURE_COLLECT_VALUE = "FRIEND_FURNITURE_COLLECT_VALUE";
    private final String FURNITURE_COLLECTED = "FURNITURE_COLLECTED";
    private final String FRIEND_FURNITURE_COLLECTED = "FRIEND_FURNITURE_COLLECTED";

    private final String RELIC_COINS_COLLECTED = "RELIC_COINS_COLLECTED";
    private final String COINS_COLLECTED = "COINS_COLLECTED";
    private final String GEMS_SPENT = "GEMS_SPENT";
    private final String FAIL_LEVEL_COUNT = "FAIL_LEVEL_COUNT";
    private final String RAINBOW_GEMS_CREATED = "RAINBOW_GEMS_CREATED";
    private final String SHOWN_TUTORIALS = "SHOWN_TUTORIALS";
    private final String SUBLEVEL_INDICES = "SUBLEVEL_INDICES";
    private final String MODE_COMPLETED_MAP = "MODE_COMPLETED_MAP";
    private final String OBSTACLES_COLLECTED_MAP = "OBSTACLES_COLLECTED_MAP";

    private final String COMPLETED_SUBGOALS_COUNT_VALUE = "COMPLETED_SUBGOALS_COUNT_VALUE";
    private final String COMPLETED_CRAFTS_COUNT_VALUE = "COMPLETED_CRAFTS_COUNT_VALUE";
    private final String MATCHED_CARDS_COUNT_VALUE = "MATCHED_CARDS_COUNT_VALUE";
    private final String MATCH3_NEW_USER_FLOW = "MATCH3_NEW_USER_FLOW";

    private final String RELIC_TIMESTAMPS_VALUE = "RELIC_TIMESTAMPS_VALUE";
    private final String CRAFT_ID_VALUE = "CRAFT_ID_VALUE";
    private final String CRAFT_TIMESTAMPS_VALUE = "CRAFT_TIMESTAMPS_VALUE";
    private final String CRAFT_SLOTS_VALUE = "CRAFT_SLOTS_VALUE";
    private final String MATCH_COUNT_VALUE = "MATCH_COUNT_VALUE";


    public static final int COME_BACK_2 = 2;

    private static final int DAILYBONUSNOTIF_ID = 97;

    /**
     * requestValues sets this to true when getGBRAM reports under 0.5 GB. It is never set back to
     * false.
     */
    private boolean lowMemory = false;
    /**
     * requestValues reports "1" when this key is absent, while isEU treats an absent value as "0".
     */
    private final String ACCEPTED_TERMS = "ACCEPTED_TERMS";

    public static final int COME_BACK = 1;
    private int waitingVideoType = TYPE_NONE;
    /**
     * Placement names stored in pendingLongAdName and compared in onAdRewardConfirmation. HINT_AD
     * picks a reward type but no log label. BONUS_AD picks a log label but no reward type.
     */
    private final String SLOTS_AD = "Android_Rescue_Slots";
    private final String LEVEL_AD = "Android_Rewards";
    private final String ENERGY_AD = "Android_Rescue_Energy";
    private final String TIME_AD = "Android_Rescue_Time";
    private final String MOVES_AD = "Android_Rescue_Moves";
    private final String HINT_AD = "Android_Rescue_Hint";
    private final String BONUS_AD = "Android_Rescue_Bonus";
    String energyForVideoString = "30";

    String pendingHelperAd = "";
    /**
     * The last chosen rewarded placement. preload*, tryToShow* and tryShowBTMAd set it, and
     * globalOnRewardFailed clears it. tryPlayFakeBTMVideo keeps the previous value when its type
     * is "0" or not recognized.
     */
    String pendingLongAdName = "";

    /**
     * Base URL for every /log and /bapi request, taken from the system property game.hostname,
     * with a built-in default when the property is unset.
     */
    private static final String hostname = System.getProperty("game.hostname", "https://api.backend.example");

    /**
     * Purchase tokens already credited in this process. handlePurchase checks it first, so a
     * purchase reported by both the update listener and the resume query is credited only once. It
     * lives only in memory, so a new process starts it empty.
     */
    Map<String, Purchase> purchasedTokens = new HashMap<>();

    /**
     * Play Billing calls this after a billing flow ends. On an OK result only items in the
     * PURCHASED state go to handlePurchase; pending items are skipped and the game hears nothing
     * about them.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase);
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                callCocosFunction("currencyNotPurchased", new HashMap<>());
            } else {
                callCocosFunction("currencyNotPurchased", new HashMap<>());
            }
        }
    };

    /**
     * Built in initIAP, which runs only inside the AppLovin initialization callback. It stays null
     * until the ad SDK has finished starting.
     */
    private BillingClient billingClient;
    /**
     * True from a successful billing setup until the next setup failure or disconnect.
     * doPurchaseQuery does nothing while it is false.
     */
    private boolean billingOK = false;
    /**
     * querySkuDetails fills this map, keyed by product id. Each purchase method looks up its id
     * here, and a missing entry starts a reconnect instead of a billing flow.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first back key-down (repeat count 0) sends pressedBack to the game before default
     * handling. Held repeats and the key-up go straight to the default. Every branch returns the
     * superclass result, so normal back handling always runs as well.
     */
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                callCocosFunction("pressedBack", new HashMap<String, String>());
                return super.dispatchKeyEvent(event);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static references are set before anything else, so that receiveMessage and the
        // worker threads can reach this instance as soon as messages start arriving.
        mainActivity = this;
        this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContext = this;

        // Keeps the previously installed handler and chains to it after logging, so the platform's
        // normal crash behavior still follows. The log tag is built from a frame of the current
        // thread's stack.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
// Log the exception
                Log.e("Error" + Thread.currentThread().getStackTrace()[2], ex.getLocalizedMessage());
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
        // Turns on the ad SDK's own terms-and-privacy consent flow and gives it the policy and
        // terms pages to show.
        final AppLovinSdkSettings settings = new AppLovinSdkSettings( this );
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled( true );
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri( Uri.parse( "https://publisher.example/pp.php" ) );
        settings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri( Uri.parse( "https://publisher.example/tos.php" ) );
// Initialize the AppLovin SDK
        final AppLovinSdk sdk = AppLovinSdk.getInstance( settings, this );
        sdk.setMediationProvider( "max" );
        // Billing, attribution and ad creation all wait for this callback. Until it runs,
        // billingClient, interstitialAd and rewardedAd are null, which is why showRewardedAd and
        // tryShowBTMAd check rewardedAd for null. The rewarded ad is created before the
        // interstitial.
        sdk.initializeSdk( configuration -> {
// AppLovin SDK is initialized, start loading ads
            setup();
            // AppsFlyer is started here on every launch. acceptTerms and isEU can also call
            // initAFLate, so tracking may be started more than once in one process.
            initAFLate();
            createRewardedAd();
            createInterstitialAd();
        } );

    }

    /**
     * One lazily built pooled client is shared by every worker thread that sends logs, web
     * requests or claim queries.
     */
    HttpClient threadSafeClient;
    PoolingHttpClientConnectionManager cm;

    /**
     * Synchronized so that concurrent threads build only one pool of at most 20 connections. Each
     * call also closes expired connections and those idle for over 10 seconds before returning the
     * shared client.
     */
    private synchronized HttpClient getThreadSafeClient() {
        if (threadSafeClient == null) {
            if (cm == null) {
                cm = new PoolingHttpClientConnectionManager();
                cm.setMaxTotal(20);
            }
            threadSafeClient = HttpClients
                    .custom().setConnectionManager(cm).build();
        }
        cm.closeExpiredConnections();
        cm.closeIdleConnections(10, TimeUnit.SECONDS);
        return threadSafeClient;
    }

    /**
     * Keeps the screen on while the game runs and starts the billing connection. It runs only from
     * the ad SDK initialization callback.
     */
    private void setup() {
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initIAP();
    }

    /**
     * Builds the dialog on the UI thread, because messages arrive on the caller's thread. The OK
     * button only dismisses it; the game is not notified.
     */
    public void showPopup(Map<String, Object> params) {
        final String message = (String) params.get("message");
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(APP_NAME)
                        .setMessage(message)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * OK posts the action named by the game back to the GL thread with null params;
     * callCocosFunction turns those into an empty string. NO only dismisses the dialog.
     */
    public void showPopupChoice(Map<String, Object> params) {
        final String title = (String) params.get("title");
        final String message = (String) params.get("message");
        final String action = (String) params.get("action");
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.runOnGLThread(new Runnable() {
                                    public void run() {
                                        MainActivity.this.callCocosFunction(action, null);
                                    }
                                });
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Goes through saveValue, so the flag is committed before returning. After any currency
     * credit, hasAds stays false until the key is set back to "0".
     */
    public void doNoMoreAds() {
        Map<String, Object> params = new HashMap<>();
        params.put("key", NO_MORE_ADS_KEY);
        params.put("value", "1");
        saveValue(params);
    }

    /**
     * Ads are allowed only while the stored flag is absent or exactly "0".
     */
    public boolean hasAds() {
        String currentValue = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NO_MORE_ADS_KEY, "0");
        return currentValue.equals("0");
    }

    /**
     * Maps a pack product id to its short name, which equals the id without its "rollhog4" prefix;
     * "rollhog4packhints" gives "packhints". An unknown id leaves packType empty, and that empty
     * string is still stored and sent. Unlike the currency adders, this calls the game directly on
     * the caller's thread.
     */
    public void packPurchased(String pack) {
        String packType = "";
        if (pack.equals(packenergy)) {
            packType = "packenergy";
        } else if (pack.equals(packenergyitems)) {
            packType = "packenergyitems";
        } else if (pack.equals(packhints)) {
            packType = "packhints";
        } else if (pack.equals(packchests)) {
            packType = "packchests";
        } else if (pack.equals(packlevels)) {
            packType = "packlevels";
        } else if (pack.equals(packcurrency)) {
            packType = "packcurrency";
        } else if (pack.equals(packregen)) {
            packType = "packregen";
        } else if (pack.equals(packone)) {
            packType = "packone";
        } else if (pack.equals(packtwo)) {
            packType = "packtwo";
        } else if (pack.equals(packthree)) {
            packType = "packthree";
        } else if (pack.equals(packlimitedkeys3)) {
            packType = "packlimitedkeys3";
        } else if (pack.equals(packlimitedkeys5)) {
            packType = "packlimitedkeys5";
        } else if (pack.equals(packlimitedkeys10)) {
            packType = "packlimitedkeys10";
        } else if (pack.equals(packlimitedkeys15)) {
            packType = "packlimitedkeys15";
        } else if (pack.equals(packbigcurrency)) {
            packType = "packbigcurrency";
        } else if (pack.equals(packextraenergyitems)) {
            packType = "packextraenergyitems";
        }
        PENDING_LOG = packType;
        Map<String, String> params = new HashMap<>();
        params.put("packType", packType);
        callCocosFunction("packPurchased", params);
    }

    /**
     * Adds the purchased coins plus a percentage bonus taken from pendingBonus, which the last
     * purchase request set. pendingBonus is not cleared here, so it also applies to any later
     * credit, including one found by the resume query.
     */
    public void addCurrency(long amount) {

        final String currency = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(CURRENCY_VALUE, CURRENCY_VALUE_DEFAULT);
        // A missing bonus counts as 0%. A non-numeric bonus string throws NumberFormatException
        // here, before anything is stored.
        int bonusPercent = pendingBonus == null ? 0 : Integer.parseInt(pendingBonus);
        // The bonus is computed in double and truncated. With amount 31750 and bonus "20": 0.2 ×
        // 31750 = 6350, so the stored total grows by 38100. A negative percent is clamped to 0 on
        // the next line.
        int bonusAmount = (int) (((double) bonusPercent) / 100 * (int) amount);
        if (bonusAmount < 0) {
            bonusAmount = 0;
        }
        // Turns interstitials off before the stored balance changes, so a paying user sees no more
        // ads even if a later step fails.
        doNoMoreAds();
        final long newCurrency = Long.parseLong(currency) + amount + bonusAmount;
        // commit writes synchronously, so the new balance is on disk before the game hears of it.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(CURRENCY_VALUE, String.valueOf(newCurrency)).commit();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("newAmount", String.valueOf(newCurrency));
        params.put("origAmount", String.valueOf(amount));
        params.put("type", "0");
        // The credited total, bonus included, is kept for the forced "purchase" log that
        // initAFLate sends after validation.
        PENDING_LOG = String.valueOf(amount + bonusAmount);
        // The notification runs on the GL thread because billing callbacks can arrive on another
        // thread. origAmount carries the amount before the bonus, and type "0" marks coins.
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("currencyPurchased", params);
            }
        });

    }

    /**
     * Same flow as addCurrency but for gems, stored under GEMS_VALUE and reported as type "1".
     * With gems 44 and bonus "50": 22 bonus, 66 added.
     */
    public void addGems(long amount) {
        final String gems = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(GEMS_VALUE, GEMS_VALUE_DEFAULT);
        int bonusPercent = pendingBonus == null ? 0 : Integer.parseInt(pendingBonus);
        int bonusAmount = (int) (((double) bonusPercent) / 100 * (int) amount);
        if (bonusAmount < 0) {
            bonusAmount = 0;
        }
        doNoMoreAds();
        final long newGems = Long.parseLong(gems) + amount + bonusAmount;

        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(GEMS_VALUE, String.valueOf(newGems)).commit();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("newAmount", String.valueOf(newGems));
        params.put("origAmount", String.valueOf(amount));
        params.put("type", "1");
        PENDING_LOG = String.valueOf(amount + bonusAmount);
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("currencyPurchased", params);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A fixed USD price table used only for tracking logs and the revenue passed to AppsFlyer. It
     * ignores the localized price Play charged. A null or unknown id returns 0.0.
     */
    private Double getPrice(String sku) {
        if (sku == null) {
            return 0.0;
        }
        if (sku.equals(coins_15000)) {
            return 4.99;
        } else if (sku.equals(coins_31750)) {
            return 9.99;
        } else if (sku.equals(coins_64500)) {
            return 19.99;
        } else if (sku.equals(coins_131250)) {
            return 39.99;
        } else if (sku.equals(coins_350000)) {
            return 99.99;
        } else if (sku.equals(gems_44)) {
            return 4.99;
        } else if (sku.equals(gems_93)) {
            return 9.99;
        } else if (sku.equals(gems_190)) {
            return 19.99;
        } else if (sku.equals(gems_395)) {
            return 39.99;
        } else if (sku.equals(gems_999)) {
            return 99.99;
        } else if (sku.equals(packenergy)) {
            return 9.99;
        } else if (sku.equals(packenergyitems)) {
            return 2.99;
        } else if (sku.equals(packlevels)) {
            return 19.99;
        } else if (sku.equals(packchests)) {
            return 9.99;
        } else if (sku.equals(packhints)) {
            return 7.99;
        } else if (sku.equals(packregen)) {
            return 9.99;
        } else if (sku.equals(packcurrency)) {
            return 9.99;
        } else if (sku.equals(packone)) {
            return 0.99;
        } else if (sku.equals(packtwo)) {
            return 2.99;
        } else if (sku.equals(packthree)) {
            return 9.99;
        } else if (sku.equals(relics_10)) {
            return 3.99;
        } else if (sku.equals(relics_20)) {
            return 4.99;
        } else if (sku.equals(relics_42)) {
            return 9.99;
        } else if (sku.equals(relics_100)) {
            return 19.99;
        } else if (sku.equals(packlimitedkeys3)) {
            return 2.99;
        } else if (sku.equals(packlimitedkeys5)) {
            return 4.99;
        } else if (sku.equals(packlimitedkeys10)) {
            return 9.99;
        } else if (sku.equals(packlimitedkeys15)) {
            return 14.99;
        } else if (sku.equals(packbigcurrency)) {
            return 19.99;
        } else if (sku.equals(packextraenergyitems)) {
            return 9.99;
        }
        return 0.0;
    }

    /**
     * The prefix of each product id selects its category in isPack, isCoins, isGems and
     * isRelicCoins. The digits after the category word are the amount credited: "hog4coins31750"
     * credits 31750.
     */
    public static final String coins_15000 = "hog4coins15000";
    public static final String coins_31750 = "hog4coins31750";
    public static final String coins_64500 = "hog4coins64500";
    public static final String coins_131250 = "hog4coins131250";
    public static final String coins_350000 = "hog4coins350000";

    public static final String gems_44 = "hog4gems44";
    public static final String gems_93 = "hog4gems93";
    public static final String gems_190 = "hog4gems190";
    public static final String gems_395 = "hog4gems395";
    public static final String gems_999 = "hog4gems999";
    public static final String relics_10 = "hog4relics10";
    public static final String relics_20 = "hog4relics20";
    public static final String relics_42 = "hog4relics42";
    public static final String relics_100 = "hog4relics100";

    // PACKS
    public static final String packenergy = "rollhog4packenergy";
    public static final String packenergyitems = "rollhog4packenergyitems";
    public static final String packhints = "rollhog4packhints";
    public static final String packchests = "rollhog4packchests";
    public static final String packlevels = "rollhog4packlevels";
    public static final String packcurrency = "rollhog4packcurrency";
    public static final String packregen = "rollhog4packregen";
    public static final String packone = "rollhog4packone";
    public static final String packtwo = "rollhog4packtwo";
    public static final String packthree = "rollhog4packthree";
    public static final String packlimitedkeys3 = "rollhog4packlimitedkeys3";
    public static final String packlimitedkeys5 = "rollhog4packlimitedkeys5";
    public static final String packlimitedkeys10 = "rollhog4packlimitedkeys10";
    public static final String packlimitedkeys15 = "rollhog4packlimitedkeys15";
    public static final String packbigcurrency = "rollhog4packbigcurrency";
    public static final String packextraenergyitems = "rollhog4packextraenergyitems";

    /**
     * handlePurchase checks for packs first. Pack ids begin with "rollhog4", not "hog4", so none
     * of the other prefix checks can match them.
     */
    private boolean isPack(String sku) {
        if (sku != null) {
            return (sku.startsWith("rollhog4pack"));
        } else {
            return false;
        }
    }

    private boolean isCoins(String sku) {
        if (sku != null) {
            return (sku.startsWith("hog4coins"));
        } else {
            return false;
        }
    }

    private boolean isGems(String sku) {
        if (sku != null) {
            return (sku.startsWith("hog4gems"));
        } else {
            return false;
        }
    }

    private boolean isRelicCoins(String sku) {
        if (sku != null) {
            return (sku.startsWith("hog4relics"));
        } else {
            return false;
        }
    }

    /**
     * Splits on "coins" and parses the second piece: "hog4coins15000" becomes ["hog4", "15000"],
     * giving 15000. Only valid after isCoins. An id with nothing after "coins" throws.
     */
    private long getSkuCoins(String sku) {
        if (sku != null) {
            return Long.parseLong(sku.split("coins")[1]);
        } else {
            return 0;
        }
    }

    /**
     * "hog4gems190" splits on "gems" into ["hog4", "190"], giving 190. It returns 0 only for null.
     */
    private long getSkuGems(String sku) {
        if (sku != null) {
            return Long.parseLong(sku.split("gems")[1]);
        }

        return 0;
    }

    /**
     * "hog4relics42" splits on "relics" into ["hog4", "42"], giving 42.
     */
    private long getSkuRelicCoins(String sku) {
        if (sku != null) {
            return Long.parseLong(sku.split("relics")[1]);
        } else {
            return 0;
        }
    }

    /**
     * Prefixes the game's packName with "rollhog4", so "packhints" becomes "rollhog4packhints".
     * pendingBonus is not touched. If product details are not loaded yet, it schedules a reconnect
     * and returns without telling the game. The purchase result arrives later through
     * purchasesUpdatedListener, and exceptions from launching the flow are dropped.
     */
    public void buySalePack(final Map<String, Object> params) {
        String sku = "rollhog4" + params.get("packName");
        ProductDetails productDetails = productDetailsMap.get(sku);
        if (productDetails == null) {
            retryBillingServiceConnection();
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        try {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        } catch (Exception e) {
        }


    }


    /**
     * The bonus percent as a string, taken from the most recent coin, gem or relic purchase
     * request. addCurrency, addGems and addRelics read it.
     */
    private String pendingBonus;

    /**
     * Relic coins are stored under TOKENS_VALUE and reported to the game as type "2". The bonus
     * arithmetic matches addCurrency: 42 with bonus "10" gives 4 extra, 46 total.
     */
    public void addRelics(long amount) {

        final String currency = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(TOKENS_VALUE, TOKENS_VALUE_DEFAULT);
        int bonusPercent = pendingBonus == null ? 0 : Integer.parseInt(pendingBonus);
        int bonusAmount = (int) (((double) bonusPercent) / 100 * (int) amount);
        if (bonusAmount < 0) {
            bonusAmount = 0;
        }
        doNoMoreAds();
        final long newCurrency = Long.parseLong(currency) + amount + bonusAmount;

        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(TOKENS_VALUE, String.valueOf(newCurrency)).commit();

        final Map<String, String> params = new HashMap<String, String>();
        params.put("newAmount", String.valueOf(newCurrency));
        params.put("origAmount", String.valueOf(amount));
        params.put("type", "2");
        PENDING_LOG = String.valueOf(amount + bonusAmount);
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("currencyPurchased", params);
            }
        });

    }

    /**
     * Amount "42" selects product "hog4relics42". pendingBonus is set before the details lookup,
     * so even a request that ends in a reconnect replaces the bonus used for the next credit.
     */
    public void purchaseRelicCoins(final Map<String, Object> params) {
        String amount = (String) params.get("amount");

        String sku = "hog4relics" + amount;
        pendingBonus = (String) params.get("bonus");
        ProductDetails productDetails = productDetailsMap.get(sku);
        if (productDetails == null) {
            retryBillingServiceConnection();
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        try {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        } catch (Exception e) {
        }
    }

    /**
     * Amount "15000" selects "hog4coins15000". The flow matches purchaseRelicCoins: set the bonus,
     * look up details, reconnect on a miss, else launch billing and drop any exception.
     */
    public void purchaseCoins(final Map<String, Object> params) {

        String amount = (String) params.get("amount");

        String sku = "hog4coins" + amount;
        pendingBonus = (String) params.get("bonus");
        ProductDetails productDetails = productDetailsMap.get(sku);
        if (productDetails == null) {
            retryBillingServiceConnection();
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        try {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        } catch (Exception e) {
        }
    }

    /**
     * Amount "93" selects "hog4gems93". The flow matches purchaseCoins.
     */
    public void purchaseGems(final Map<String, Object> params) {
        String amount = (String) params.get("amount");
        String sku = "hog4gems" + amount;
        pendingBonus = (String) params.get("bonus");

        ProductDetails productDetails = productDetailsMap.get(sku);
        if (productDetails == null) {
            retryBillingServiceConnection();
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        try {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        } catch (Exception e) {
        }
    }

    /**
     * Generic write of any key from the game, committed synchronously on the caller's thread. Both
     * fields are cast to String, so the game must send the value as a JSON string; a JSON number
     * reaches this cast as a non-String and throws ClassCastException.
     */
    public void saveValue(Map<String, Object> params) {
        String propertyName = (String) params.get("key");
        String propertyValue = (String) params.get("value");
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(propertyName, propertyValue).commit();
    }

    public void logData(Map<String, Object> params) {
        String action = (String) params.get("action");
        String trackingCode = (String) params.get("trackingCode");
        logAction(action, trackingCode, null);
    }

    /**
     * Returns the device id, so the deviceId and userId fields of every log entry are always
     * equal.
     */
    private String getTrackingUserId() {
        return getLocalDeviceId();
    }

    /**
     * The default is a fresh UUID, but it is written back at once, so the first call fixes the id
     * for the install. Every call commits to disk, including each log send.
     */
    private String getLocalDeviceId() {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = settings.getString(DEVICE_ID_KEY, generatedUUID());
        settings.edit().putString(DEVICE_ID_KEY, deviceId).commit();
        return deviceId;
    }

    private static final String TRACKING_APP = "hog4-and";

    private String generatedUUID() {
        return UUID.randomUUID().toString();
    }

    private void logAction(final String action, final String trackingCode, final Map<String, String> extraparams) {
        logAction(action, trackingCode, extraparams, false);
    }

    /**
     * The "purchase" action is dropped unless isForced is true. Only the AppsFlyer success
     * callback forces it, so that log is sent only after validation.
     */
    private void logAction(final String action, final String trackingCode, final Map<String, String> extraparams, boolean isForced) {

        if (action.equals("purchase") && !isForced) {
            return;
        }
        try {
            String api_url = hostname + "/log/logpost";
            final HttpPost httpPost = new HttpPost(api_url);
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("Accept", "application/json");
            Map<String, String> params = new HashMap<>();
            params.put("action", action);
            params.put("trackingCode", trackingCode);
            params.put("appId", TRACKING_APP);
            params.put("deviceId", getLocalDeviceId());
            params.put("userId", getTrackingUserId());

            // The JSON body is built on the caller's thread and sent on a new thread. The response
            // is discarded and every error, OutOfMemoryError included, is swallowed, so logging
            // never affects the game.
            ObjectMapper ob = new ObjectMapper();
            String json = ob.writeValueAsString(params);

            httpPost.setEntity(new StringEntity(json));

            new Thread() {
                public void run() {
                    try {

                        final HttpResponse resp = getThreadSafeClient().execute(httpPost);
                        final HttpEntity ent = resp.getEntity();
                        ent.consumeContent();
                    } catch (OutOfMemoryError e) {

                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first line of /proc/meminfo (MemTotal, in kB) and converts it to GB. "MemTotal:
     * 3891740 kB" gives 3891740 / 1024 / 1024 ≈ 3.71. Any failure returns 0.0.
     */
    public double getGBRAM() {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            // The loop keeps the last run of digits on the line. For the MemTotal line there is
            // only one.
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(line);
            String number = "";
            while (m.find()) {
                number = m.group(1);
            }
            reader.close();
            // If no digits were found, parseDouble("") throws and the method returns 0.0.
            // requestValues then treats the device as low-memory.
            return Double.parseDouble(number) / 1024 / 1024;
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0;
    }

    /**
     * Reads every persisted value, with its default, in one pass; clears the first-run flag; adds
     * device facts and the bundled levels.json. Everything is sent as a single setStartUpValues
     * message. Values containing "|" or "=" are passed unescaped by callCocosFunction.
     */
    public void requestValues() {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        final String currency = settings.getString(CURRENCY_VALUE, CURRENCY_VALUE_DEFAULT);
        final String soundOn = settings.getString(SOUND_ON_VALUE, SOUND_ON_VALUE_DEFAULT);
        final String musicOn = settings.getString(MUSIC_ON_VALUE, MUSIC_ON_VALUE_DEFAULT);
        final String energy = settings.getString(ENERGY_VALUE, ENERGY_VALUE_DEFAULT);
        final String userName = settings.getString(USER_NAME_VALUE, USER_NAME_VALUE_DEFAULT);
        final String userIcon = settings.getString(USER_ICON_VALUE, USER_ICON_VALUE_DEFAULT);
        final String energyTimestamp = settings.getString(ENERGY_TIMESTAMP_VALUE, ENERGY_TIMESTAMP_VALUE_DEFAULT);

        final String items = settings.getString(ITEMS_VALUE, ITEMS_VALUE_DEFAULT);
        final String quests = settings.getString(QUESTS_VALUE, QUESTS_VALUE_DEFAULT);
        final String completedQuests = settings.getString(COMPLETED_QUESTS_VALUE, COMPLETED_QUESTS_VALUE_DEFAULT);
        final String highScores = settings.getString(HIGH_SCORES_VALUE, HIGH_SCORES_VALUE_DEFAULT);
        final String mode = settings.getString(LEVEL_MODE_VALUE, LEVEL_MODE_VALUE_DEFAULT);
        final String bonuses = settings.getString(BONUSES_VALUE, BONUSES_VALUE_DEFAULT);
        final String newUserFlow = settings.getString(NEW_USER_FLOW, NEW_USER_FLOW_DEFAULT);
        final String mastery = settings.getString(MASTERY_VALUE, MASTERY_VALUE_DEFAULT);
        final String heartExperience = settings.getString(HEART_EXPERIENCE_VALUE, "0");
        final String furniture = settings.getString(USER_FURNITURE_VALUE, "0,100:20,0");
        final String furnitureOwned = settings.getString(USER_FURNITURE_OWNED_VALUE, "0,1:20,1");
        final String furnitureCollect = settings.getString(USER_FURNITURE_COLLECT_VALUE, "0,0:20,0");
        final String friendFurnitureCollect = settings.getString(FRIEND_FURNITURE_COLLECT_VALUE, "aaaaaaaa:0,0_aaaaaaab:0,0");
        final String furnitureCollected = settings.getString(FURNITURE_COLLECTED, "0");
        final String friendFurnitureCollected = settings.getString(FRIEND_FURNITURE_COLLECTED, "0");
        final String experience = settings.getString(EXPERIENCE_VALUE, EXPERIENCE_VALUE_DEFAULT);
        final String gems = settings.getString(GEMS_VALUE, GEMS_VALUE_DEFAULT);
        final String isReviewed = settings.getString(IS_REVIEWED, IS_REVIEWED_DEFAULT);


        final String lastReviewTimestamp = settings.getString(LAST_REVIEW_TIMESTAMP, LAST_REVIEW_TIMESTAMP_DEFAULT);
        final String buyBonus = settings.getString(BUY_BONUS_KEY, BUY_BONUS_DEFAULT);
        final String currentSaleEndTimestamp = settings.getString(CURRENT_SALE_END_TIMESTAMP_KEY, CURRENT_SALE_END_TIMESTAMP_DEFAULT);
        final String lastPurchaseTimestamp = settings.getString(LASTPURCHASETIMESTAMP_KEY, "0");
        final String isFacebookPosted = settings.getString(IS_FACEBOOK_POSTED, "0");
        final String isFacebookInvited = settings.getString(IS_FACEBOOK_INVITED, "0");

        final String pendingFriendRequests = settings.getString(PENDING_FRIEND_REQUESTS_VALUE, PENDING_FRIEND_REQUESTS_VALUE_DEFAULT);
        final String pendingGiftRequests = settings.getString(PENDING_GIFT_REQUESTS_VALUE, PENDING_GIFT_REQUESTS_VALUE_DEFAULT);
        final String pendingGiftReceives = settings.getString(PENDING_GIFT_RECEIVES_VALUE, PENDING_GIFT_RECEIVES_VALUE_DEFAULT);
        final String friends = settings.getString(FRIENDS_VALUE, FRIENDS_VALUE_DEFAULT);
        final String fourFriends = settings.getString(FOUR_FRIENDS_VALUE, FOUR_FRIENDS_VALUE_DEFAULT);
        final String bapi = settings.getString(BAPI_GET_VALUE, BAPI_GET_VALUE_DEFAULT);
        final String giftRequestCount = settings.getString(GIFT_REQUEST_COUNT, GIFT_REQUEST_COUNT_DEFAULT);
        final String giftCount = settings.getString(GIFT_COUNT, GIFT_COUNT_DEFAULT);

        final String last_daily_bonus_timestamp = settings.getString(LAST_DAILY_BONUS_TIMESTAMP, DEFAULT_LAST_DAILY_BONUS_TIMESTAMP);
        final String last_daily_game_timestamp = settings.getString(LAST_DAILY_GAME_TIMESTAMP, DEFAULT_LAST_DAILY_BONUS_TIMESTAMP);
        final String current_daily_bonus_number = settings.getString(CURRENT_DAILY_BONUS_NUMBER, DEFAULT_CURRENT_DAILY_BONUS_NUMBER);
        final String minigame_high_scores = settings.getString(MINIGAME_HIGH_SCORES_VALUE, MINIGAME_HIGH_SCORES_VALUE_DEFAULT);
        final String mastery_minigame = settings.getString(MASTERY_MINIGAME_VALUE, MASTERY_MINIGAME_VALUE_DEFAULT);
        final String tokens = settings.getString(TOKENS_VALUE, TOKENS_VALUE_DEFAULT);

        final String buy_timestamps_local = settings.getString(BUY_TIMESTAMPS_LOCAL_VALUE, "_");
        final String buy_is_coins_local = settings.getString(BUY_IS_COINS_LOCAL_VALUE, "_");
        final String buy_orig_amounts_local = settings.getString(BUY_ORIG_AMOUNTS_LOCAL_VALUE, "_");
        final String buy_bought_bonuses_local = settings.getString(BUY_BOUGHT_BONUSES_LOCAL_VALUE, "_");
        final String buy_pack_timestamps_local = settings.getString(BUY_PACK_TIMESTAMPS_LOCAL_VALUE, "_");
        final String buy_pack_names_local = settings.getString(BUY_PACK_NAMES_LOCAL_VALUE, "_");

        final String active_sale_set = settings.getString(ACTIVE_SALE_SET_LOCAL_VALUE, "-1");
        final String active_sale_set_end_timestamp = settings.getString(ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE, "-1");

        final String active_sale_pack = settings.getString(ACTIVE_SALE_PACK_LOCAL_VALUE, "-1");
        final String active_sale_pack_end_timestamp = settings.getString(ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE, "-1");


        // The A/B group is computed from the device id every time, never read from preferences.
        final String ab_test_group = getAbTestGroup();

        final String bought_energy_pack = settings.getString(BOUGHT_ENERGY_PACK_VALUE, "0");
        final String bought_level_pack = settings.getString(BOUGHT_LEVEL_PACK_VALUE, "0");
        final String bought_avatar_pack = settings.getString(BOUGHT_AVATAR_PACK_VALUE, "0");
        final String bought_regen_pack = settings.getString(BOUGHT_REGEN_PACK_VALUE, "0");
        final String has_played_time_limit = settings.getString(HAS_PLAYED_TIME_LIMIT, "0");

        final String solo_contest_start_timestamp = settings.getString(SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE, "-1");
        final String solo_contest_find_count = settings.getString(SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE, "0");
        final String solo_contest_grand_prize = settings.getString(SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE, "0");


        final String explore_count = settings.getString(EXPLORE_COUNT_VALUE, "0");
        final String trades_count = settings.getString(TRADES_COUNT_VALUE, "0");
        final String hints_used = settings.getString(HINTS_USED_VALUE, "0");
        final String potions_used = settings.getString(POTIONS_USED_VALUE, "0");
        final String gifted_count = settings.getString(GIFTED_COUNT_VALUE, "0");
        final String accepted_gifted_count = settings.getString(ACCEPTED_GIFTED_COUNT_VALUE, "0");
        final String claimed_ach_rewards = settings.getString(CLAIMED_ACHIEVEMENT_REWARDS_VALUE, "0,0");

        final String xpromo_pair_list = settings.getString(XPROMO_PAIR_LIST_VALUE, "_");
        final String mastery_trader = settings.getString(MASTERY_TRADER_VALUE, "0,0:1,0");

        final String vip_list = settings.getString(VIP_LIST_VALUE, "_");

        final String coins_bought = settings.getString(COINS_BOUGHT_VALUE, "0");
        final String gems_bought = settings.getString(GEMS_BOUGHT_VALUE, "0");
        final String currentLocale = settings.getString(CURRENT_LOCALE, "0");

        final String friendsHighScores = settings.getString(FRIENDS_HIGH_SCORES_VALUE, "-1");
        final String facebookFriends = settings.getString(FACEBOOK_FRIENDS_VALUE, "-1");
        final String facebookFriendsHighScores = settings.getString(FACEBOOK_FRIENDS_HIGH_SCORES_VALUE, "-1");

        final String locationsStaffingHelps = settings.getString(LOCATION_STAFFING_HELPS, "-1");
        final String user_real_name = settings.getString(USER_REAL_NAME, "_");
        final String user_picture = settings.getString(USER_PICTURE, "_");
        final String is_level_fix_applied = settings.getString(IS_LEVEL_FIX_APPLIED, "0");

        // Read before the reset below, so the game sees "1" only on the first call on a fresh
        // install.
        final String is_first = settings.getString(IS_FIRST_KEY, IS_FIRST_DEFAULT);
        isFirstBool = is_first.equals("1");

        
        // An absent terms flag is reported to the game as already accepted ("1").
        final String acceptedTerms = settings.getString(ACCEPTED_TERMS, "1");

        final String relic_coins_collected = settings.getString(RELIC_COINS_COLLECTED, "0");
        final String coins_collected = settings.getString(COINS_COLLECTED, "0");
        final String gems_spent = settings.getString(GEMS_SPENT, "0");
        final String fail_level_count = settings.getString(FAIL_LEVEL_COUNT, "0");
        final String rainbow_gems_created = settings.getString(RAINBOW_GEMS_CREATED, "0");
        final String shown_tutorials = settings.getString(SHOWN_TUTORIALS, "0");
        final String sublevel_indices = settings.getString(SUBLEVEL_INDICES, "0,0:1,0");
        final String mode_completed_map = settings.getString(MODE_COMPLETED_MAP, "0,0:1,0");

        final String obstacles_collected_map = settings.getString(OBSTACLES_COLLECTED_MAP, "0,0:1,0");
        final String completed_subgoals_count = settings.getString(COMPLETED_SUBGOALS_COUNT_VALUE, "0");
        final String completed_crafts_count = settings.getString(COMPLETED_CRAFTS_COUNT_VALUE, "0");
        final String matched_cards_count = settings.getString(MATCHED_CARDS_COUNT_VALUE, "0");
        final String match3_new_user_flow = settings.getString(MATCH3_NEW_USER_FLOW, "0");

        final String relic_timestamps = settings.getString(RELIC_TIMESTAMPS_VALUE, "0,0");
        final String craft_id_value = settings.getString(CRAFT_ID_VALUE, "0,0:-1_0,1:-1");
        final String craft_timestamps_value = settings.getString(CRAFT_TIMESTAMPS_VALUE, "0,0");

        final String craft_slots_value = settings.getString(CRAFT_SLOTS_VALUE, "_");
        final String match_count_value = settings.getString(MATCH_COUNT_VALUE, "0");

        // Cleared only after every value has been read, and committed, so the next launch reports
        // "0".
        settings.edit().putString(IS_FIRST_KEY, "0").commit();

        Map<String, String> params = new HashMap<String, String>();
        params.put(CURRENCY_VALUE, currency);
        params.put(SOUND_ON_VALUE, soundOn);
        params.put(MUSIC_ON_VALUE, musicOn);
        params.put(USER_NAME_VALUE, userName);
        params.put(USER_ICON_VALUE, userIcon);
        params.put(PENDING_FRIEND_REQUESTS_VALUE, pendingFriendRequests);
        params.put(PENDING_GIFT_REQUESTS_VALUE, pendingGiftRequests);
        params.put(PENDING_GIFT_RECEIVES_VALUE, pendingGiftReceives);
        params.put(FRIENDS_VALUE, friends);
        params.put(FOUR_FRIENDS_VALUE, fourFriends);
        params.put(BAPI_GET_VALUE, bapi);
        params.put(ENERGY_VALUE, energy);
        params.put(ENERGY_TIMESTAMP_VALUE, energyTimestamp);
        params.put(MASTERY_VALUE, mastery);
        params.put(ITEMS_VALUE, items);
        params.put(QUESTS_VALUE, quests);
        params.put(COMPLETED_QUESTS_VALUE, completedQuests);
        params.put(HIGH_SCORES_VALUE, highScores);
        params.put(LEVEL_MODE_VALUE, mode);
        params.put(EXPERIENCE_VALUE, experience);
        params.put(GEMS_VALUE, gems);
        params.put(IS_FIRST_KEY, is_first);
        params.put(BONUSES_VALUE, bonuses);
        params.put(NEW_USER_FLOW, newUserFlow);

        params.put(LAST_REVIEW_TIMESTAMP, lastReviewTimestamp);

        // Anything under 0.5 GB counts as low-memory, including the 0.0 that getGBRAM returns on a
        // read failure. 0.48 gives "1"; 3.71 gives "0".
        double memory = getGBRAM();
        if (memory < 0.5) {
            lowMemory = true;
        }
        // "1" marks a low-memory device
        params.put(DEVICE_QUALITY, memory < 0.5 ? "1" : "0");
        params.put(IS_REVIEWED, isReviewed);
        params.put(IS_FACEBOOK_INVITED, isFacebookInvited);
        params.put(IS_FACEBOOK_POSTED, isFacebookPosted);

        params.put(GIFT_REQUEST_COUNT, giftRequestCount);
        params.put(GIFT_COUNT, giftCount);
        // Fixed platform facts reported to the game: small buttons off, runtime "goog",
        // LOAD_ANDROID "0".
        params.put(USE_SMALL_BUTTONS, "0");
        params.put(RUNTIME, "goog");
        params.put(LOAD_ANDROID, "0");
        params.put(BUY_BONUS_KEY, buyBonus);
        params.put(CURRENT_SALE_END_TIMESTAMP_KEY, currentSaleEndTimestamp);
        params.put(LASTPURCHASETIMESTAMP_KEY, lastPurchaseTimestamp);

        params.put(LAST_DAILY_BONUS_TIMESTAMP, last_daily_bonus_timestamp);
        params.put(LAST_DAILY_GAME_TIMESTAMP, last_daily_game_timestamp);
        params.put(CURRENT_DAILY_BONUS_NUMBER, current_daily_bonus_number);

        params.put(MASTERY_MINIGAME_VALUE, mastery_minigame);
        params.put(MINIGAME_HIGH_SCORES_VALUE, minigame_high_scores);
        params.put(TOKENS_VALUE, tokens);

        params.put(BUY_TIMESTAMPS_LOCAL_VALUE, buy_timestamps_local);
        params.put(BUY_IS_COINS_LOCAL_VALUE, buy_is_coins_local);
        params.put(BUY_ORIG_AMOUNTS_LOCAL_VALUE, buy_orig_amounts_local);
        params.put(BUY_BOUGHT_BONUSES_LOCAL_VALUE, buy_bought_bonuses_local);
        params.put(BUY_PACK_TIMESTAMPS_LOCAL_VALUE, buy_pack_timestamps_local);
        params.put(BUY_PACK_NAMES_LOCAL_VALUE, buy_pack_names_local);

        params.put(ACTIVE_SALE_SET_LOCAL_VALUE, active_sale_set);
        params.put(ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE, active_sale_set_end_timestamp);

        params.put(ACTIVE_SALE_PACK_LOCAL_VALUE, active_sale_pack);
        params.put(ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE, active_sale_pack_end_timestamp);
        params.put(AB_TEST_GROUP, ab_test_group);


        params.put(BOUGHT_ENERGY_PACK_VALUE, bought_energy_pack);
        params.put(BOUGHT_LEVEL_PACK_VALUE, bought_level_pack);
        params.put(BOUGHT_AVATAR_PACK_VALUE, bought_avatar_pack);
        params.put(BOUGHT_REGEN_PACK_VALUE, bought_regen_pack);
        params.put(HAS_PLAYED_TIME_LIMIT, has_played_time_limit);


        params.put(SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE, solo_contest_start_timestamp);
        params.put(SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE, solo_contest_find_count);
        params.put(SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE, solo_contest_grand_prize);

        params.put(EXPLORE_COUNT_VALUE, explore_count);
        params.put(TRADES_COUNT_VALUE, trades_count);
        params.put(HINTS_USED_VALUE, hints_used);
        params.put(POTIONS_USED_VALUE, potions_used);
        params.put(GIFTED_COUNT_VALUE, gifted_count);
        params.put(ACCEPTED_GIFTED_COUNT_VALUE, accepted_gifted_count);
        params.put(CLAIMED_ACHIEVEMENT_REWARDS_VALUE, claimed_ach_rewards);

        params.put(XPROMO_PAIR_LIST_VALUE, xpromo_pair_list);
        params.put(MASTERY_TRADER_VALUE, mastery_trader);

        params.put(VIP_LIST_VALUE, vip_list);

        params.put(COINS_BOUGHT_VALUE, coins_bought);
        params.put(GEMS_BOUGHT_VALUE, gems_bought);
        params.put(CURRENT_LOCALE, currentLocale);


        params.put(FRIENDS_HIGH_SCORES_VALUE, friendsHighScores);
        params.put(FACEBOOK_FRIENDS_VALUE, facebookFriends);
        params.put(FACEBOOK_FRIENDS_HIGH_SCORES_VALUE, facebookFriendsHighScores);

        params.put(LOCATION_STAFFING_HELPS, locationsStaffingHelps);
        params.put(USER_REAL_NAME, user_real_name);
        params.put(USER_PICTURE, user_picture);

        params.put(IS_HI_RES, "0");

        params.put(IS_LEVEL_FIX_APPLIED, is_level_fix_applied);

        params.put(HEART_EXPERIENCE_VALUE, heartExperience);

        params.put(USER_FURNITURE_VALUE, furniture);
        params.put(USER_FURNITURE_OWNED_VALUE, furnitureOwned);
        params.put(FRIEND_FURNITURE_COLLECT_VALUE, friendFurnitureCollect);
        params.put(USER_FURNITURE_COLLECT_VALUE, furnitureCollect);
        params.put(FURNITURE_COLLECTED, furnitureCollected);
        params.put(FRIEND_FURNITURE_COLLECTED, friendFurnitureCollected);

        params.put(RELIC_COINS_COLLECTED, relic_coins_collected);
        params.put(COINS_COLLECTED, coins_collected);
        params.put(GEMS_SPENT, gems_spent);
        params.put(FAIL_LEVEL_COUNT, fail_level_count);
        params.put(RAINBOW_GEMS_CREATED, rainbow_gems_created);
        params.put(SHOWN_TUTORIALS, shown_tutorials);
        params.put(SUBLEVEL_INDICES, sublevel_indices);
        params.put(MODE_COMPLETED_MAP, mode_completed_map);
        params.put(OBSTACLES_COLLECTED_MAP, obstacles_collected_map);
        params.put(COMPLETED_SUBGOALS_COUNT_VALUE, completed_subgoals_count);
        params.put(COMPLETED_CRAFTS_COUNT_VALUE, completed_crafts_count);
        params.put(MATCHED_CARDS_COUNT_VALUE, matched_cards_count);
        params.put(MATCH3_NEW_USER_FLOW, match3_new_user_flow);
        params.put(RELIC_TIMESTAMPS_VALUE, relic_timestamps);
        params.put(CRAFT_ID_VALUE, craft_id_value);
        params.put(CRAFT_TIMESTAMPS_VALUE, craft_timestamps_value);
        params.put(CRAFT_SLOTS_VALUE, craft_slots_value);
        params.put(MATCH_COUNT_VALUE, match_count_value);
        params.put(ACCEPTED_TERMS, acceptedTerms);

        // Holds the text of levels.json, or null when it cannot be read. callCocosFunction then
        // sends the literal text "cachedJson=null".
        params.put("cachedJson", loadJSONFromAsset());

        callCocosFunction("setStartUpValues", params);
    }

    /**
     * floorMod keeps the result in 0..47 even for a negative hash; a hash of -5 gives 43. The
     * group stays the same across launches because the device id is stored.
     */
    public String getAbTestGroup() {
        return Integer.toString(Math.floorMod(getTrackingUserId().hashCode(), 48));
    }

    private native void receiveMessageFromJava(String methodName, String jsonParams);

    /**
     * Joins the map into "k1=v1|k2=v2" and removes the trailing "|". {"packType":"packhints"}
     * becomes "packType=packhints". A null or empty map sends "". HashMap gives no fixed key
     * order, and keys and values are not escaped. The native call runs on the caller's thread.
     */
    public void callCocosFunction(String methodName, Map<String, String> params) {
        String paramString = "";
        if (params != null) {
            for (String key : params.keySet()) {
                paramString += key + "=" + params.get(key) + "|";
            }
        }

        receiveMessageFromJava(methodName, paramString.length() > 0 ? paramString.substring(0, paramString.length() - 1) : paramString);
    }

    /**
     * A null, empty or malformed JSON string yields an empty map, so every handler then reads null
     * for each key.
     */
    public static Map<String, Object> parseParams(String params) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> paramMap;
        try {
            paramMap = objectMapper.readValue(params, Map.class);
        } catch (Exception e) {
            paramMap = new HashMap<String, Object>();
        }
        return paramMap;
    }

    /**
     * Returns null until saveUserDetails has stored a name. Requests then carry a null userName.
     */
    public String getUserName() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(USER_NAME_VALUE, null);
    }

    public String getUserKey() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(USER_KEY, null);
    }

    /**
     * Unknown or null codes return null, and makeWebRequest then drops the request silently.
     */
    public String getEndpointForType(String type) {
        if (type == null) return null;
        if (type.equals(REQUEST_TYPE_GET_NEW_FRIENDS_STR_IOS)) {
            return "get_new_friends";
        } else if (type.equals(REQUEST_TYPE_GET_PENDING_GIFTS_STR_IOS)) {
            return "get_pending_gifts";
        } else if (type.equals(REQUEST_TYPE_GET_PENDING_INVITES_STR_IOS)) {
            return "get_pending_invites";
        } else if (type.equals(REQUEST_TYPE_GET_FOUR_FRIENDS_STR_IOS)) {
            return "get_four_friends";
        } else if (type.equals(REQUEST_TYPE_CONFIRM_INVITE_STR_IOS)) {
            return "confirm_invite";
        } else if (type.equals(REQUEST_TYPE_CONFIRM_GIFT_STR_IOS)) {
            return "confirm_gift";
        } else if (type.equals(REQUEST_TYPE_SEND_FRIEND_REQUEST_STR_IOS)) {
            return "send_friend_request";
        } else if (type.equals(REQUEST_TYPE_SEND_GIFT_STR_IOS)) {
            return "send_gift";
        } else if (type.equals(REQUEST_TYPE_GET_USERNAME_STR_IOS)) {
            return "get_username";
        } else if (type.equals(REQUEST_TYPE_UPDATE_USER_STR_IOS)) {
            return "update_user";
        } else if (type.equals(REQUEST_TYPE_REFRESH_FRIENDS_STR_IOS)) {
            return "refresh_friends";
        } else if (type.equals(REQUEST_TYPE_ASK_GIFT_STR_IOS)) {
            return "send_gift_request";
        } else if (type.equals(REQUEST_TYPE_CONFIRM_GIFT_REQUEST_STR_IOS)) {
            return "confirm_gift_request";
        } else if (type.equals(REQUEST_TYPE_GET_SUPPORT_TICKETS_STR_IOS)) {
            return "get_support_tickets";
        } else if (type.equals(REQUEST_TYPE_CONNECT_XPROMO_USER_ID_STR_IOS)) {
            return "connect_user_id";
        } else if (type.equals(REQUEST_TYPE_XPROMO_UPDATE_DAILY_FULFILLMENT_STR_IOS)) {
            return "update_daily_fulfillment";
        } else if (type.equals(REQUEST_TYPE_XPROMO_CHECK_DAILY_FULFILLMENT_STR_IOS)) {
            return "check_foreign_daily_fulfillment";
        } else if (type.equals(REQUEST_TYPE_GET_TIMESTAMP_STR_IOS)) {
            return "get_time";
        } else if (type.equals(REQUEST_TYPE_UPDATE_USER_V3_STR_IOS)) {
            return "update_user_v3";
        } else if (type.equals(REQUEST_TYPE_UPDATE_USER_FURNITURE_STR_IOS)) {
            return "update_user_furniture";
        } else if (type.equals(REQUEST_TYPE_GET_USER_FURNITURE_STR_IOS)) {
            return "get_user_furniture";
        } else if (type.equals(REQUEST_TYPE_GET_EVENT_STR_IOS)) {
            return "get_event_hog4";
        }
        return null;
    }

    /**
     * The game's "index" is sent back as requestId with the response, so the game can match
     * replies to requests. appId and "v"="3" are added to every request. Only the v3 user update
     * goes out as POST with a JSON body; every other type becomes a GET query string.
     */
    public void makeWebRequest(Map<String, Object> params) {
        final String type = (String) params.get("type");
        final String endpoint = getEndpointForType(type);
        if (endpoint == null)
            return;
        final String index = (String) params.get("index");
        final String param1 = (String) params.get("param1");
        final String param2 = (String) params.get("param2");
        final String param3 = (String) params.get("param3");
        Map<String, Object> getParams = new HashMap<>();
        getParams.put("appId", "roll-hog4");
        if (type.equals(REQUEST_TYPE_GET_NEW_FRIENDS_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
        } else if (type.equals(REQUEST_TYPE_GET_PENDING_GIFTS_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
        } else if (type.equals(REQUEST_TYPE_GET_PENDING_INVITES_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
        } else if (type.equals(REQUEST_TYPE_GET_FOUR_FRIENDS_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
        } else if (type.equals(REQUEST_TYPE_CONFIRM_INVITE_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("bapiId", param1);
        } else if (type.equals(REQUEST_TYPE_CONFIRM_GIFT_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("bapiId", param1);
        } else if (type.equals(REQUEST_TYPE_SEND_FRIEND_REQUEST_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("friendNames", param1);
        } else if (type.equals(REQUEST_TYPE_SEND_GIFT_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("friendNames", param1);
            getParams.put("giftId", param2);
        } else if (type.equals(REQUEST_TYPE_GET_USERNAME_STR_IOS)) {
        } else if (type.equals(REQUEST_TYPE_UPDATE_USER_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("iconId", param1);
            getParams.put("level", param2);
            getParams.put("vip", param3);
            getParams.put("h0", (String) params.get("h0"));
            getParams.put("h1", (String) params.get("h1"));
            getParams.put("h2", (String) params.get("h2"));
            getParams.put("h3", (String) params.get("h3"));
            getParams.put("h4", (String) params.get("h4"));
            getParams.put("h5", (String) params.get("h5"));
            getParams.put("h6", (String) params.get("h6"));
            getParams.put("h7", (String) params.get("h7"));
        } else if (type.equals(REQUEST_TYPE_UPDATE_USER_V3_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("iconId", param1);
            getParams.put("level", param2);
            getParams.put("vip", param3);
            // The game must supply highScores; an absent value throws NullPointerException on
            // split. "10,20,30" becomes the list ["10","20","30"], which Jackson writes as a JSON
            // array in doPostWebRequest.
            String list = (String) params.get("highScores");
            String[] highScores = list.split(",");
            List<String> highScoreList = Arrays.asList(highScores);
            getParams.put("highScores", highScoreList);
        } else if (type.equals(REQUEST_TYPE_REFRESH_FRIENDS_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("friendNames", param1);
        } else if (type.equals(REQUEST_TYPE_ASK_GIFT_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("friendName", param1);
            getParams.put("subIndex", param2);
        } else if (type.equals(REQUEST_TYPE_CONFIRM_GIFT_REQUEST_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("bapiId", param1);
        } else if (type.equals(REQUEST_TYPE_GET_SUPPORT_TICKETS_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
        } else if (type.equals(REQUEST_TYPE_CONNECT_XPROMO_USER_ID_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("foreignAppId", param1);
            getParams.put("foreignUserName", param2);
        } else if (type.equals(REQUEST_TYPE_XPROMO_UPDATE_DAILY_FULFILLMENT_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
        } else if (type.equals(REQUEST_TYPE_XPROMO_CHECK_DAILY_FULFILLMENT_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("foreignAppId", param1);
            getParams.put("foreignUserName", param2);
        } else if (type.equals(REQUEST_TYPE_GET_TIMESTAMP_STR_IOS)) {
        } else if (type.equals(REQUEST_TYPE_UPDATE_USER_FURNITURE_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("userFurniture", param1);
        } else if (type.equals(REQUEST_TYPE_GET_EVENT_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
        } else if (type.equals(REQUEST_TYPE_GET_USER_FURNITURE_STR_IOS)) {
            getParams.put("userName", getUserName());
            getParams.put("key", getUserKey());
            getParams.put("targetUserName", param1);
        }
        getParams.put("v", "3");

        if (type.equals(REQUEST_TYPE_UPDATE_USER_V3_STR_IOS)) {
            doPostWebRequest(endpoint, getParams, index);
        } else {
            doWebRequest(endpoint, getParams, index);
        }
    }

    /**
     * Stores the name and the key in one commit, so later requests never see one without the
     * other.
     */
    public void saveUserDetails(Map<String, Object> params) {
        String userName = (String) params.get("username");
        String userKey = (String) params.get("secretkey");
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(USER_NAME_VALUE, userName).putString(USER_KEY, userKey).commit();
    }

    /**
     * Copies the params and sends them as a JSON POST on a new thread. An empty reply becomes "_",
     * so the game never receives an empty response. A body containing "<html>" is treated as a
     * failure. Success and failure are both posted to the main looper. OutOfMemoryError ends the
     * request with no message to the game.
     */
    public void doPostWebRequest(String requestID, final Map<String, Object> params, final String index) {
        final String url = hostname + "/bapi/" + requestID;

        new Thread() {
            public void run() {
                HttpPost request = new HttpPost(url);
                request.addHeader("Content-Type", "application/json");
                Map<String, Object> jsonParams = new HashMap<>();
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    jsonParams.put(key, params.get(key));
                }
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    String json = objectMapper.writeValueAsString(jsonParams);
                    request.setEntity(new StringEntity(json));

                    final HttpResponse resp = getThreadSafeClient().execute(request);
                    final HttpEntity ent = resp.getEntity();
                    String result = EntityUtils.toString(ent, "UTF-8");

                    ent.consumeContent();
                    if (result.equals("")) {
                        result = "_";
                    }
                    if (result.contains("<html>")) {
                        throw new IOException("Bad response from server");
                    }
                    // This local map hides the method's params on purpose; it holds only requestId
                    // and response for the game.
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("requestId", index);
                    params.put("response", result);
                    new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callCocosFunction("processWebResponse", params);
                        }
                    });
                } catch (ClientProtocolException e) {
                    new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("requestId", index);
                            params.put("response", "_");
                            callCocosFunction("processWebFailure", params);
                        }
                    });
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                    new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("requestId", index);
                            params.put("response", "_");
                            callCocosFunction("processWebFailure", params);
                        }
                    });
                }
            }
        }.start();
    }


    /**
     * The query string is built on the caller's thread. Values pass through String.valueOf, so a
     * null becomes "null", and then Uri.encode; keys are not encoded. For {appId:roll-hog4, v:3}
     * the URL gains "?appId=roll-hog4&v=3", in HashMap order. The GET runs on a new thread with
     * the same reply handling as doPostWebRequest.
     */
    public void doWebRequest(String requestID, final Map<String, Object> params, final String index) {
        String url = hostname + "/bapi/" + requestID;
        int count = 0;
        Set<String> keys = params.keySet();
        for (String key : keys) {
            if (count == 0) {
                url += "?";
            } else {
                url += "&";
            }
            url += key;
            url += "=";
            url += Uri.encode(String.valueOf(params.get(key)));
            count++;
        }
        try {
            final String finalUrl = url;
            new Thread() {
                public void run() {
                    try {
                        HttpGet httpGet = new HttpGet(finalUrl);
                        final HttpResponse resp = getThreadSafeClient().execute(httpGet);
                        final HttpEntity ent = resp.getEntity();
                        String result = EntityUtils.toString(ent, "UTF-8");
                        ent.consumeContent();
                        if (result.equals("")) {
                            result = "_";
                        }
                        if (result.contains("<html>")) {
                            throw new IOException("Bad response from server");
                        }
                        final Map<String, String> params = new HashMap<String, String>();
                        params.put("requestId", index);
                        params.put("response", result);
                        new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callCocosFunction("processWebResponse", params);
                            }
                        });
                    } catch (ClientProtocolException e) {

                        new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("requestId", index);
                                params.put("response", "_");
                                callCocosFunction("processWebFailure", params);
                            }
                        });
                    } catch (OutOfMemoryError e) {
                    } catch (Exception e) {

                        new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("requestId", index);
                                params.put("response", "_");
                                callCocosFunction("processWebFailure", params);
                            }
                        });
                    }
                }
            }.start();
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for native code. It routes by exact method name, and unknown names are ignored.
     * Each handler runs on the calling thread, which is why UI work inside them goes through
     * runOnUiThread.
     */
    public static void receiveMessage(String methodName, String params) {
        Map<String, Object> paramsMap = parseParams(params);
        if (methodName.equals("requestValues")) {
            mainActivity.requestValues();
        } else if (methodName.equals("showPopup")) {
            mainActivity.showPopup(paramsMap);
        } else if (methodName.equals("showPopupChoice")) {
            mainActivity.showPopupChoice(paramsMap);
        } else if (methodName.equals("saveValue")) {
            mainActivity.saveValue(paramsMap);
        } else if (methodName.equals("purchaseCoins")) {
            mainActivity.purchaseCoins(paramsMap);
        } else if (methodName.equals("purchaseRelicCoins")) {
            mainActivity.purchaseRelicCoins(paramsMap);
        } else if (methodName.equals("buySalePack")) {
            mainActivity.buySalePack(paramsMap);
        } else if (methodName.equals("purchaseGems")) {
            mainActivity.purchaseGems(paramsMap);
        } else if (methodName.equals("logData")) {
            mainActivity.logData(paramsMap);
        } else if (methodName.equals("makeWebRequest")) {
            mainActivity.makeWebRequest(paramsMap);
        } else if (methodName.equals("logFirebaseData")) {
            mainActivity.logFirebaseData(paramsMap);
        } else if (methodName.equals("setFirebaseProperty")) {
            mainActivity.setFirebaseProperty(paramsMap);
        } else if (methodName.equals("saveUserDetails")) {
            mainActivity.saveUserDetails(paramsMap);
        } else if (methodName.equals("refreshLocalNotifs")) {
            mainActivity.refreshLocalNotifs(paramsMap);
        } else if (methodName.equals("postScore")) {
            mainActivity.postScore(paramsMap);
        } else if (methodName.equals("showLeaderboard")) {
            mainActivity.showLeaderboard(paramsMap);
        } else if (methodName.equals("unlockAchievement")) {
            mainActivity.unlockAchievement(paramsMap);
        } else if (methodName.equals("closeApp")) {
            mainActivity.closeApp();
        } else if (methodName.equals("showFriendPicker") || methodName.equals("shareWallpost")) {
            // not supported on Android
        } else if (methodName.equals("scheduleSaleReminder")) {
            mainActivity.scheduleSaleReminder(paramsMap);
        } else if (methodName.equals("cancelSaleReminders")) {
            mainActivity.cancelSaleReminders(paramsMap);
        } else if (methodName.equals("linkToXPromoApp")) {
            mainActivity.linkToXPromoApp(paramsMap);
        } else if (methodName.equals("reviewRedirect")) {
            mainActivity.reviewRedirect(paramsMap);
        } else if (methodName.equals("reviewRedirectSilent")) {
            mainActivity.reviewRedirectSilent(paramsMap);
        } else if (methodName.equals("showAd")) {
            mainActivity.showAd(paramsMap);
        } else if (methodName.equals("tryPlayVideo")) {
            mainActivity.tryPlayVideo(paramsMap);
        } else if (methodName.equals("scheduleDailyBonusNotif")) {
            mainActivity.scheduleDailyBonusNotif(paramsMap);
        } else if (methodName.equals("tryShowBTMAd")) {
            mainActivity.tryShowBTMAd(paramsMap);
        } else if (methodName.equals("tryPlayFakeBTMVideo")) {
            mainActivity.tryPlayFakeBTMVideo(paramsMap);
        } else if (methodName.equals("tryToShowTimeAd")) {
            mainActivity.tryToShowTimeAd(paramsMap);
        } else if (methodName.equals("preloadTimeAd")) {
            mainActivity.preloadTimeAd(paramsMap);
        } else if (methodName.equals("tryToShowHintAd")) {
            mainActivity.tryToShowHintAd(paramsMap);
        } else if (methodName.equals("preloadHintAd")) {
            mainActivity.preloadHintAd(paramsMap);
        } else if (methodName.equals("tryToShowMovesAd")) {
            mainActivity.tryToShowMovesAd(paramsMap);
        } else if (methodName.equals("preloadMovesAd")) {
            mainActivity.preloadMovesAd(paramsMap);
        } else if (methodName.equals("shareStaffingWallpost")) {
            mainActivity.shareStaffingWallpost(paramsMap);
        } else if (methodName.equals("checkStaffingClaims")) {
            mainActivity.checkStaffingClaims(paramsMap);
        } else if (methodName.equals("showTerms")) {
            mainActivity.showTerms(paramsMap);
        } else if (methodName.equals("showPrivacy")) {
            mainActivity.showPrivacy(paramsMap);
        } else if (methodName.equals("acceptTerms")) {
            mainActivity.acceptTerms(paramsMap);
        }
    }

    /**
     * A generic rewarded ad. A granted reward reaches incentivizedAdCompleted; no ready ad shows
     * the unavailable dialog and sends noVideoShown. A display failure sends the game nothing.
     */
    private void tryPlayVideo(Map<String, Object> params) {
        logAction("ad_rew_at", "rewarded", null);
        showRewardedAd(new RewardCallback() {
            @Override
            public void onRewardGranted() {
                incentivizedAdCompleted();
            }

            @Override
            public void onRewardUnavailable() {
                showNoVideoAvailable();
            }

            @Override
            public void onRewardFailed() {

            }

        });
    }

    /**
     * The game gets prepareForAdShow before the readiness check, even when no ad is shown. If the
     * interstitial is not ready, this only starts a load, and no cleanUpAfterAdShow follows
     * because onAdHidden fires only after a shown ad.
     */
    private void actuallyShowAd() {
        logAction("ad_int_at", "interstitial", null);
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        if (interstitialAd.isReady()) {
            logFirebaseLocal("interstitial_watched", new HashMap<String, Object>());
            interstitialAd.showAd();
        } else {
            interstitialAd.loadAd();
        }
    }

    /**
     * Interstitials are skipped completely once a purchase has set the no-ads flag.
     */
    private void showAd(Map<String, Object> params) {

        if (!hasAds()) {
            return;
        }
        actuallyShowAd();
    }

    /**
     * Asks for confirmation on the UI thread. Only Yes posts shutdownApp to the main looper; No
     * does nothing.
     */
    public void closeApp() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Quit Game")
                        .setMessage("Are you sure you want to close the game?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callCocosFunction("shutdownApp", new HashMap<String, String>());
                                    }
                                });

                            }
                        })
                        .show();
            }
        });
    }

    public void postScore(final Map<String, Object> params) {
        //no-op
    }

    public void showLeaderboard(final Map<String, Object> params) {
//no-op
    }

    public void unlockAchievement(final Map<String, Object> params) {
//no-op
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();


    }

    /**
     * Two independent posts: the dialog on the UI thread and noVideoShown on the GL thread.
     * Neither waits for the other.
     */
    void showNoVideoAvailable() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Ads unavailable")
                        .setMessage("Sorry, the ad server has no ads to serve at this time!")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("noVideoShown", new HashMap<String, String>());
            }
        });
    }

    /**
     * Logs completion, then tells the game on the GL thread to grant the generic rewarded-video
     * reward.
     */
    private void incentivizedAdCompleted() {
        logFirebaseLocal("rewarded_ad_complete", new HashMap<String, Object>());
        logAction("ad_rew_sh", "rewarded", null);
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("incentVideoDone", new HashMap<String, String>());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The assembled string is the key argument of validateAndTrackInAppPurchase in handlePurchase.
     * Changing any of the three pieces, or the filler characters in them, changes what is sent.
     */
    public String getPublicKey() {
        String partA = "!M!!I*IBI*jANB!gkqh!kiG9w";
        String partB = "wh6uJ!VRZ9n/pTiNpj2gT*YW4jOT1U1!zb*zEEL6VHyhxQp8jF!ZQIDAQAB";
        String middle = getMiddle();
        // '!' and '*' are filler characters stripped from the key
        return (partA + middle + partB).replaceAll("!", "").replaceAll("\\*", "");
    }

    /**
     * Opens this app's store page by package name. Without an app that handles market links,
     * startActivity throws ActivityNotFoundException.
     */
    public void reviewRedirect(Map<String, Object> params) {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Starts the Play in-app rating flow without leaving the game. If the request fails, nothing
     * happens. The completion listener does nothing, since the flow does not report what the user
     * chose.
     */
    public void reviewRedirectSilent(final Map<String, Object> params) {
        final ReviewManager manager = ReviewManagerFactory.create(mainActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(mainActivity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // nothing to do once the review flow has finished
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a sibling app id from the game to a store page. An unknown id does nothing, and a null
     * appId throws NullPointerException.
     */
    public void linkToXPromoApp(Map<String, Object> params) {
        String appId = (String) params.get("appId");
        if (appId.equals("roll-hog1")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.hogblackstonemysteries");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        } else if (appId.equals("roll-hog2")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.hogmysterysociety");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        } else if (appId.equals("roll-hog5")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.mysterysociety.hiddenobject.pursuit");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);


        } else if (appId.equals("roll-puz1")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.puzrelicmatch");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);

        } else if (appId.equals("roll-hog3")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.hogtimecrimes");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        } else if (appId.equals("roll-puz2")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.puzzletreasurematch3");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        }
    }

    /**
     * cancelSaleReminders, refreshLocalNotifs, scheduleSaleReminder and scheduleDailyBonusNotif
     * all accept their request and return at once, so no notification is ever scheduled or
     * cancelled.
     */
    public void cancelSaleReminders(Map<String, Object> params) {
        return;
    }


    public void refreshLocalNotifs(Map<String, Object> params) {

        return;
    }

    public void scheduleSaleReminder(Map<String, Object> params) {
        return;
    }

    public void scheduleDailyBonusNotif(Map<String, Object> params) {
        return;
    }



    /**
     * Opens the terms page in an external browser. showPrivacy below does the same for the privacy
     * page.
     */
    public void showTerms(Map<String, Object> params) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/tos.php"));
        startActivity(browserIntent);
    }

    public void showPrivacy(Map<String, Object> params) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/pp.php"));
        startActivity(browserIntent);
    }

    private void setFirebaseProperty(Map<String, Object> params) {
    }

    private void logFirebaseLocal(String key, Map<String, Object> params) {
    }

    private void logFirebaseData(Map<String, Object> params) {
        logFirebaseLocal((String) params.get("action"), params);
    }

    /**
     * Any stored terms value other than "0" grants ad consent. An absent or "0" value starts
     * AppsFlyer instead.
     */
    private void isEU() {
        String acceptedTerms = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ACCEPTED_TERMS, "0");
        if (!acceptedTerms.equals("0")) {
            AppLovinPrivacySettings.setHasUserConsent( true, mainActivity );
        } else {
            initAFLate();
        }
    }

    /**
     * Grants ad consent, stores the acceptance synchronously and starts AppsFlyer. requestValues
     * will then report the terms as accepted.
     */
    public void acceptTerms(Map<String, Object> params) {
        AppLovinPrivacySettings.setHasUserConsent( true, mainActivity );

        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(ACCEPTED_TERMS, "1").commit();
        initAFLate();
    }

    /**
     * Starts AppsFlyer tracking with debug logging and registers the purchase validator. Both
     * callbacks run on the UI thread and read PENDING_SKU, so they price whichever purchase
     * entered handlePurchase last.
     */
    private void initAFLate() {

        try {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().startTracking(getApplication());
            AppsFlyerInAppPurchaseValidatorListener validationListener = new AppsFlyerInAppPurchaseValidatorListener() {
                @Override
                public void onValidateInApp() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // On success, suc_pur is logged with the price string (for example
                            // "9.99"), then the forced purchase log with PENDING_LOG, and the
                            // pending id is cleared.
                            logAction("suc_pur", getPrice(PENDING_SKU).toString(), new HashMap<>());
                            logAction("purchase", PENDING_LOG, new HashMap<>(), true);
                            PENDING_SKU = "";
                        }
                    });

                }

                @Override
                public void onValidateInAppFailure(String s) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // On failure the game receives currencyNotPurchased and the failure is
                            // logged. The credit already made in handlePurchase is not taken back.
                            callCocosFunction("currencyNotPurchased", new HashMap<>());
                            logAction("fail_pur", getPrice(PENDING_SKU).toString(), new HashMap<>());
                            PENDING_SKU = "";
                        }
                    });

                }
            };

            AppsFlyerLib.getInstance().registerValidatorListener(this, validationListener);
        } catch (Exception e) {
            // Any exception during setup is reported only as an AFinitfail log with an empty code.
            logAction("AFinitfail", "", new HashMap<>());
        }
    }

    /**
     * Steps, in order: skip a token already seen or not purchased; record the token; credit by
     * product prefix; log pre_pur; consume; start validation. Only the first product of a purchase
     * is credited. PENDING_SKU is assigned before the checks, so a duplicate report still
     * overwrites it.
     */
    public void handlePurchase(Purchase purchase) {
// Purchase retrieved from BillingClient#queryPurchasesAsync or the
// PurchasesUpdatedListener. Each purchase token is granted only once.
        String sku = PENDING_SKU = purchase.getProducts().get(0);

        if (purchasedTokens.containsKey(purchase.getPurchaseToken())) {
            return;
        }

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;

        }

        // The token is recorded before crediting, so a second report of the same purchase during
        // this process returns at the duplicate check.
        purchasedTokens.put(purchase.getPurchaseToken(), purchase);

        // A product id matching no prefix credits nothing but is still logged, consumed and
        // validated.
        if (isPack(PENDING_SKU)) {
            packPurchased(PENDING_SKU);
        } else if (isCoins(PENDING_SKU)) {
            addCurrency(getSkuCoins(PENDING_SKU));
        } else if (isGems(PENDING_SKU)) {
            addGems(getSkuGems(PENDING_SKU));
        } else if (isRelicCoins(PENDING_SKU)) {
            addRelics(getSkuRelicCoins(PENDING_SKU));
        }

        // pre_pur carries the price string from getPrice, for example "4.99" for hog4gems44.
        logAction("pre_pur", getPrice(PENDING_SKU).toString(), new HashMap<>());

// Consume the purchase so it can be bought again.
        try {
            // Consuming lets the same product be bought again. The consume result is ignored, and
            // the token stays in purchasedTokens for the rest of the process.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    }
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        } catch (Exception e) {
        }
        // Validation gets the fixed USD price as a string, for example "19.99" for hog4coins64500,
        // with the signature and original JSON from Play.
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(MainActivity.getContext(), getPublicKey(), purchase.getSignature(), purchase.getOriginalJson(), getPrice(sku).toString(), "USD", null);
    }



    /**
     * enablePendingPurchases is called while building the client, and the listener is attached, so
     * every billing-flow result reaches purchasesUpdatedListener. The first connection attempt
     * starts right away.
     */
    private void initIAP() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        restartBillingConnection();
    }

    /**
     * A static delay that doubles after each scheduled retry: 1 s, 2 s, 4 s, 8 s, and so on. The
     * fourth retry waits 8 s.
     */
    private static long reconnectMilliseconds = 1000L;

    /**
     * The reconnect is posted to the main looper with the current delay. The delay is doubled
     * afterwards, so this retry uses the old value.
     */
    private void retryBillingServiceConnection() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run()
            {
                restartBillingConnection();
            }
        }, reconnectMilliseconds);
        reconnectMilliseconds *= 2;
    }

    /**
     * A successful setup marks billing usable and fetches product details. A setup failure or a
     * later disconnect marks it unusable and schedules another attempt with the growing delay.
     */
    private void restartBillingConnection() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    //billing setup OK
                    billingOK = true;
                    querySkuDetails();
                } else {
                    billingOK = false;
                    //billing setup error
                    retryBillingServiceConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingOK = false;
                retryBillingServiceConnection();
            }
        });
    }

    /**
     * Requests all 30 in-app ids in one query: 5 coin, 4 relic, 5 gem and 16 pack products. A
     * failed query leaves the map as it was; the next purchase attempt then triggers a reconnect,
     * and a successful setup queries again.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(coins_15000);
        skuList.add(coins_31750);
        skuList.add(coins_64500);
        skuList.add(coins_131250);
        skuList.add(coins_350000);

        skuList.add(relics_10);
        skuList.add(relics_20);
        skuList.add(relics_42);
        skuList.add(relics_100);

        skuList.add(gems_44);
        skuList.add(gems_93);
        skuList.add(gems_190);
        skuList.add(gems_395);
        skuList.add(gems_999);


        skuList.add(packenergy);
        skuList.add(packenergyitems);
        skuList.add(packlevels);
        skuList.add(packchests);
        skuList.add(packhints);
        skuList.add(packcurrency);
        skuList.add(packregen);
        skuList.add(packone);
        skuList.add(packtwo);
        skuList.add(packthree);
        skuList.add(packlimitedkeys3);
        skuList.add(packlimitedkeys5);
        skuList.add(packlimitedkeys10);
        skuList.add(packlimitedkeys15);
        skuList.add(packbigcurrency);
        skuList.add(packextraenergyitems);


        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String skuId : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuId) // Product ID on Google Play
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails productDetails : productDetailsList) {
                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                    }
                }
            }
        });
    }

    /**
     * Runs on every onResume. It fetches owned, unconsumed in-app purchases and hands each
     * purchased one to handlePurchase, so purchases completed while the app was away get credited.
     * It does nothing before billing is connected.
     */
    private void doPurchaseQuery() {
        try {
            if (billingClient != null && billingOK) {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

                billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (purchases != null) {
                            for (final Purchase purchase : purchases) {
                                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    handlePurchase(purchase);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e){

        }
    }


    /**
     * These flags are written under separate keys. isOrganic reads only ORGANIC_USER, so marking a
     * user non-organic does not change its answer.
     */
    private void markNonOrganic() {
        Log.d("organic", "4");
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(NON_ORGANIC_USER, "1").commit();
    }

    private void markOrganic() {
        Log.d("organic", "5");
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(ORGANIC_USER, "1").commit();
    }

    private final String NON_ORGANIC_USER = "NON_ORGANIC_USER";
    private final String ORGANIC_USER = "ORGANIC_USER";
    boolean reShowOptin = false;

    private boolean isOrganic() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ORGANIC_USER, "0").equals("1");
    }

    /**
     * Creates a new interstitial instance, attaches this activity as listener and starts the first
     * load.
     */
    void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd( APPLOVIN_INTERSTITIAL_AD_ID, this );
        interstitialAd.setListener( this );
// Load the first ad
        interstitialAd.loadAd();
    }

    /**
     * The rewarded ad comes from the SDK's getInstance for this unit id instead of being
     * constructed, and this activity is its listener as well.
     */
    void createRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance( APPLOVIN_REWARDED_AD_ID, this );
        rewardedAd.setListener( this );
// Load the first ad
        rewardedAd.loadAd();
    }

    /**
     * Any successful load resets the shared retry counter, even if only the other unit had been
     * failing.
     */
    @Override
    public void onAdLoaded(final MaxAd maxAd) {

        retryAttempt = 0;
    }

    /**
     * Waits 2^min(6, n) seconds after the n-th consecutive failure: 2, 4, 8, 16, 32, then 64 s
     * from then on. The no-argument Handler uses the looper of the thread delivering this
     * callback. The retry reloads whichever unit failed.
     */
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        retryAttempt++;
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                if (adUnitId.equals(APPLOVIN_INTERSTITIAL_AD_ID)) {
                    interstitialAd.loadAd();
                } else if (adUnitId.equals(APPLOVIN_REWARDED_AD_ID)) {
                    rewardedAd.loadAd();
                }
            }
        }, delayMillis );
    }

    /**
     * The ad object or its unit id may be null, and both count as "", which matches neither unit.
     * A rewarded failure reports to the waiting callback before clearing it and reloading.
     */
    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
        String adUnitId = "";
        if (maxAd != null) {
            adUnitId = maxAd.getAdUnitId();
        }
        if (adUnitId == null) {
            adUnitId = "";
        }
        if (adUnitId.equals(APPLOVIN_INTERSTITIAL_AD_ID)) {
// Interstitial ad failed to display. Load the next ad
            interstitialAd.loadAd();
        } else if (adUnitId.equals(APPLOVIN_REWARDED_AD_ID)) {
// Rewarded ad failed to display. Load the next ad
            currentRewardedCallback.onRewardFailed();
            currentRewardedCallback = null;
            rewardedAd.loadAd();
        }
    }

    /**
     * Both units reload once the ad closes, and the game always receives cleanUpAfterAdShow. After
     * a rewarded placement, onAdRewardConfirmation also sends cleanUpAfterAdShow, so the game can
     * receive it twice.
     */
    @Override
    public void onAdHidden(final MaxAd maxAd) {
// Ad is hidden. Pre-load the next ad
        if (maxAd.getAdUnitId().equals(APPLOVIN_INTERSTITIAL_AD_ID)) {
            logAction("ad_int_sh", "interstitial", null);
            interstitialAd.loadAd();
        } else if (maxAd.getAdUnitId().equals(APPLOVIN_REWARDED_AD_ID)) {
            rewardedAd.loadAd();
        }
        callCocosFunction("cleanUpAfterAdShow", new HashMap<String, String>());
    }

    @Override
    public void onAdClicked(final MaxAd maxAd) {}

    @Override
    public void onAdDisplayed(final MaxAd maxAd) {}

    @Override
    public void onRewardedVideoStarted(final MaxAd maxAd) {}


    @Override
    public void onRewardedVideoCompleted(final MaxAd maxAd) {}

    /**
     * Calls the stored callback once, clears it so a later event cannot reuse it, and starts
     * loading the next rewarded ad.
     */
    @Override
    public void onUserRewarded(final MaxAd maxAd, MaxReward maxReward) {
        currentRewardedCallback.onRewardGranted();
        currentRewardedCallback = null;
        rewardedAd.loadAd();
    }


    /**
     * Before the SDK has started, it returns without calling any callback. If no ad is ready, it
     * starts a load and reports unavailable at once, and the callback is not kept. The callback is
     * stored only when an ad is actually shown.
     */
    public void showRewardedAd(RewardCallback rewardedCallback) {
        if (rewardedAd == null) {
            return;
        }
        if (rewardedAd.isReady()) {
            currentRewardedCallback = rewardedCallback;
            rewardedAd.showAd();
        } else {
            rewardedAd.loadAd();
            rewardedCallback.onRewardUnavailable();
        }
    }

    /**
     * The middle piece that getPublicKey places between its two halves. It contains the same
     * filler characters that getPublicKey removes.
     */
    private String getMiddle() {
        return "0BAQEFAA!OCAQ!8AMIIBCgKCAQEAoe!NGIzcKbaP+MK8tQg5H!SZhrqR2RB!h8fndznSP*uVrGdJzaOgcS1i!Hnh0GnD4dQeP+VatMshIT!ZHNiFrR!jRcXo9Kbm90*Usbyr44hcqJ6!7deRHEQeMv1vYX9Fo1JDDz1!/1hBD!Fw91Bs+KzCg8h!NJFh7LYvTL!HaLlzHHGDucEuDhZHFTA4NP7E!nQZ!+wkno8zcG4HMAxb!96efiy2l!6pLLxUpkCSt+XSUaU+8Nstr0y5O!C*oZg01PacoZhXDLp7U!jtH7rK!BAy9GHWeiTshtYYd6Km24XDMlyzRV*YWZbgLjgA";
    }

    /**
     * Clears the pending placement and tells the game, on the GL thread, to leave ad mode. The
     * rewardType argument is not used.
     */
    public void globalOnRewardFailed(String rewardType) {
        pendingLongAdName = "";
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("cleanUpAfterAdShow", new HashMap<String, String>());
            }
        });
    }

    /**
     * Logs a label for the placement (HINT_AD has none), sends cleanUpAfterAdShow, and then sends
     * giveBTMReward. LEVEL_AD maps to reward "gem". BONUS_AD yields no reward message. TIME_AD
     * logs "time" and sends rewardType=time.
     */
    public void onAdRewardConfirmation(String target) {
        logFirebaseLocal("rewarded_ad_complete", new HashMap<String, Object>());
        if (MOVES_AD.equals(target)) {
            logAction("ad_rew_sh", "moves", null);
        } else if (LEVEL_AD.equals(target)) {
            logAction("ad_rew_sh", "level", null);
        } else if (ENERGY_AD.equals(target)) {
            logAction("ad_rew_sh", "energy", null);
        } else if (TIME_AD.equals(target)) {
            logAction("ad_rew_sh", "time", null);
        } else if (SLOTS_AD.equals(target)) {
            logAction("ad_rew_sh", "slots", null);
        } else if (BONUS_AD.equals(target)) {
            logAction("ad_rew_sh", "bonus", null);
        }
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("cleanUpAfterAdShow", new HashMap<String, String>());
            }
        });

        String rewardType = null;
        if (ENERGY_AD.equals(target)) {
            rewardType = "energy";
        } else if (LEVEL_AD.equals(target)) {
            rewardType = "gem";
        } else if (HINT_AD.equals(target)) {
            rewardType = "hint";
        } else if (TIME_AD.equals(target)) {
            rewardType = "time";
        } else if (MOVES_AD.equals(target)) {
            rewardType = "moves";
        } else if (SLOTS_AD.equals(target)) {
            rewardType = "slots";
        }
        if (rewardType != null) {
            final String finalRewardType = rewardType;
            runOnGLThread(new Runnable() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rewardType", finalRewardType);
                    callCocosFunction("giveBTMReward", params);
                }
            });
        }
    }

    /**
     * Types "level" and "gem" choose LEVEL_AD, while "energy", "time" and "moves" choose their own
     * placements. "0" or any other type keeps the previous placement. useAdType is captured before
     * showing, so later changes to pendingLongAdName do not change the reward. If the ad fails or
     * is unavailable, nothing follows the prepareForAdShow sent here.
     */
    private void tryPlayFakeBTMVideo(Map<String, Object> params) {
        String type = (String) params.get("type");
        if (!type.equals("0")) {
            if (type.equals("level") || type.equals("gem")) {
                pendingLongAdName = LEVEL_AD;
            } else if (type.equals("energy")) {
                pendingLongAdName = ENERGY_AD;
            } else if (type.equals("time")) {
                pendingLongAdName = TIME_AD;
            } else if (type.equals("moves")) {
                pendingLongAdName = MOVES_AD;
            }
        }
        final String useAdType = pendingLongAdName;
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        if (MOVES_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "moves", null);
        } else if (LEVEL_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "level", null);
        } else if (ENERGY_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "energy", null);
        } else if (TIME_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "time", null);
        } else if (SLOTS_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "slots", null);
        } else if (BONUS_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "bonus", null);
        }
        showRewardedAd(new RewardCallback() {
            @Override
            public void onRewardGranted() {
                onAdRewardConfirmation(useAdType);
            }

            @Override
            public void onRewardFailed() {

            }

            @Override
            public void onRewardUnavailable() {

            }
        });
    }

    /**
     * Codes "1" to "4" pick LEVEL_AD, ENERGY_AD, TIME_AD and MOVES_AD; "2", for example, plays the
     * energy ad. This proceeds only when a rewarded ad is already loaded. "0", other codes or no
     * ready ad do nothing and send nothing to the game.
     */
    void tryShowBTMAd(Map<String, Object> params) {
        String type = (String) params.get("type");
        Map<String, Object> adParams = new HashMap<>();
        if (rewardedAd == null) {
            return;
        }
        if (rewardedAd.isReady() && !type.equals("0")) {
            if (type.equals("1")) {
                pendingLongAdName = LEVEL_AD;
                adParams.put("type", "gem");
                tryPlayFakeBTMVideo(adParams);
            } else if (type.equals("2")) {
                pendingLongAdName = ENERGY_AD;
                adParams.put("type", "energy");
                tryPlayFakeBTMVideo(adParams);
            } else if (type.equals("3")) {
                pendingLongAdName = TIME_AD;
                adParams.put("type", "time");
                tryPlayFakeBTMVideo(adParams);
            } else if (type.equals("4")) {
                pendingLongAdName = MOVES_AD;
                adParams.put("type", "moves");
                tryPlayFakeBTMVideo(adParams);
            }
        }
    }

    /**
     * Both a failed display and an unavailable ad go to globalOnRewardFailed, so the game always
     * leaves ad mode. A granted reward ends in giveBTMReward with rewardType "moves".
     */
    public void tryToShowMovesAd(Map<String, Object> params) {
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        pendingLongAdName = MOVES_AD;
        logAction("ad_rew_at", "moves", null);
        showRewardedAd(new RewardCallback() {
            @Override
            public void onRewardGranted() {
                onAdRewardConfirmation(MOVES_AD);
            }

            @Override
            public void onRewardFailed() {
                globalOnRewardFailed(MOVES_AD);
            }

            @Override
            public void onRewardUnavailable() {
                globalOnRewardFailed(MOVES_AD);
            }
        });
    }

    /**
     * Starts no load. It only tells the game when an ad is already ready, and sends nothing
     * otherwise. The placement is recorded even before the SDK has started.
     */
    public void preloadMovesAd(Map<String, Object> unusedParams) {
        pendingLongAdName = MOVES_AD;
        if (rewardedAd == null) {
            return;
        }
        if (rewardedAd.isReady()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("rewardType", "moves");
            callCocosFunction("adLoadBTMReadyMoves", params);
        }
    }

    /**
     * Same flow as tryToShowMovesAd, for the time placement. Reward "time" on success, cleanup on
     * failure.
     */
    public void tryToShowTimeAd(Map<String, Object> params) {
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        pendingLongAdName = TIME_AD;
        logAction("ad_rew_at", "time", null);
        showRewardedAd(new RewardCallback() {
            @Override
            public void onRewardGranted() {
                onAdRewardConfirmation(TIME_AD);
            }

            @Override
            public void onRewardFailed() {
                globalOnRewardFailed(TIME_AD);
            }

            @Override
            public void onRewardUnavailable() {
                globalOnRewardFailed(TIME_AD);
            }
        });
    }

    /**
     * Same readiness check as preloadMovesAd. It reports adLoadBTMReadyTime only when an ad is
     * loaded.
     */
    public void preloadTimeAd(Map<String, Object> unusedParams) {
        pendingLongAdName = TIME_AD;
        if (rewardedAd == null) {
            return;
        }
        if (rewardedAd.isReady()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("rewardType", "time");
            callCocosFunction("adLoadBTMReadyTime", params);
        }
    }

    /**
     * Same flow as tryToShowMovesAd, for the hint placement. onAdRewardConfirmation logs no label
     * for hints but still sends rewardType "hint".
     */
    public void tryToShowHintAd(Map<String, Object> params) {
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        pendingLongAdName = HINT_AD;
        logAction("ad_rew_at", "hint", null);
        showRewardedAd(new RewardCallback() {
            @Override
            public void onRewardGranted() {
                onAdRewardConfirmation(HINT_AD);
            }

            @Override
            public void onRewardFailed() {
                globalOnRewardFailed(HINT_AD);
            }

            @Override
            public void onRewardUnavailable() {
                globalOnRewardFailed(HINT_AD);
            }
        });
    }

    /**
     * Same readiness check as preloadMovesAd. It reports adLoadBTMReadyHint only when an ad is
     * loaded.
     */
    public void preloadHintAd(Map<String, Object> unusedParams) {
        pendingLongAdName = HINT_AD;
        if (rewardedAd == null) {
            return;
        }
        if (rewardedAd.isReady()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("rewardType", "hint");
            callCocosFunction("adLoadBTMReadyHint", params);
        }
    }

    /**
     * Checks for unconsumed purchases each time the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        doPurchaseQuery();
    }

    /**
     * Writes "staff_<userName>_<locationId>" into the received map; user "u1" and location "3"
     * give "staff_u1_3". Nothing is sent or stored.
     */
    public void shareStaffingWallpost(Map<String, Object> params) {
        params.put("bapiType", "staff_" + getUserName() + "_" + params.get("locationId"));
    }

    /**
     * Posts the query on a new thread and calls the handler on that same worker thread. resultType
     * 2 gives success with claimCount as text; any other resultType gives failure with that
     * number. Network or parse errors, including an absent resultType, give failure("0").
     */
    public void getBapiClaimListOnSuccess(final SuccessFailureHandler handler, final String value) {
        new Thread() {
            public void run() {
                try {
                    HttpPost httpPost = new HttpPost(hostname + "/bapi/get_claims_count_by_value");
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.addHeader("Accept", "application/json");
                    Map<String, String> params = new HashMap<>();
                    params.put("appId", "roll-hog4");
                    params.put("userId", getUserName());
                    params.put("value", value);
                    httpPost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(params)));

                    final HttpResponse resp = getThreadSafeClient().execute(httpPost);
                    final HttpEntity ent = resp.getEntity();
                    ObjectMapper objectMapper = new ObjectMapper();
                    String result = EntityUtils.toString(ent, "UTF-8");
                    ent.consumeContent();
                    JsonNode node = objectMapper.readTree(result);
                    // resultType 2 means the claim count was found
                    if (node.get("resultType").intValue() == 2) {
                        String claimCount = node.get("claimCount").asText();
                        handler.success(claimCount);
                    } else {
                        handler.failure(String.valueOf(node.get("resultType").asInt()));
                    }
                } catch (ClientProtocolException e) {
                    handler.failure("0");
                } catch (Exception e) {
                    handler.failure("0");
                }
            }
        }.start();
    }

    /**
     * On success, setClaimedStaffing is sent from the worker thread with the location and its
     * claim count. Failures are ignored.
     */
    public void checkStaffingClaims(Map<String, Object> params) {
        final String locationId = (String) params.get("locationId");
        String value = (String) params.get("value");
        getBapiClaimListOnSuccess(new SuccessFailureHandler() {
            @Override
            public void success(Object result) {
                String claimCount = (String) result;
                Map<String, String> params = new HashMap<String, String>();
                params.put("locationId", locationId);
                params.put("claimCount", claimCount);
                callCocosFunction("setClaimedStaffing", params);
            }

            @Override
            public void failure(Object result) {
            }
        }, value);
    }

    /**
     * Sizes the buffer from available(), reads once and decodes as UTF-8. Any error prints the
     * trace and returns null, which requestValues passes on as cachedJson.
     */
    public String loadJSONFromAsset() {
        try {
            InputStream is = getAssets().open("levels.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An inner class, so every instance belongs to an activity. success receives the claim count
     * as a String; failure receives a result code, or "0" for transport errors.
     */
    public abstract class SuccessFailureHandler {
        public abstract void failure(Object result);

        public abstract void success(Object result);
    }


}

/*
 * Hosts the Cocos2d-x game on Android and bridges its script calls to native services: in-app
 * purchases, rewarded ads, remote A/B config, analytics events and crash reporting. Script calls
 * the static methods, which keep their state in static fields and in MMKV. They answer by building
 * window.newCallNative.* call text and evaluating it on the GL thread. onCreate, in the task-root
 * instance only, publishes the activity as app, attaches the ad lifecycle and registers a load
 * listener that starts a retried product-price fetch into productsMap. chargeInit loads purchase
 * flags from MMKV, chargeFinish sets them, and chargeOpen computes the shop parameters before the
 * shop dialog is shown.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ads.BridgeFacade;
import com.ads.AdLifecycle;
import com.tencent.mmkv.MMKV;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.cocos2dx.javascript.ui.GiftFragment;
import org.cocos2dx.javascript.ui.StarViewFragment;
import org.cocos2dx.javascript.ui.StorageViewFragment;
import org.cocos2dx.javascript.ui.TrainShopFragment;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most helpers are static and work through the static app reference, so they depend on onCreate
 * having run in the task-root instance. Every lifecycle callback is forwarded to SDKWrapper, and
 * most are also forwarded to AdLifecycle.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Counts consecutive failed price fetches. The success path resets it to 0.
     * setChargeProductList stops once it exceeds 10, so a run of failures makes at most 11
     * fetches, with counts 0 through 10.
     */
    private volatile int reTryCount = 0;
    public static final String TAG = "xxoo_space_en";

    /**
     * Assigned only in onCreate of the task-root instance and null before that. The static helpers
     * use it as the Context and for runOnGLThread and runOnUiThread.
     */
    public volatile static AppActivity app;

    // purchased packs
    public static volatile Boolean shouldDeluxePackTrain = false;
    /**
     * Each purchase flag mirrors an MMKV boolean keyed by a product id. chargeInit loads them, and
     * chargeFinish or readStatus set them to true. Nothing shown here clears them.
     * shouldJustRemoveAd together with shouldDeluxePackTrain decides whether ads are skipped.
     */
    public static volatile Boolean shouldJustRemoveAd = false;
    public static volatile Boolean shouldEnginePackTrain = false;
    public static volatile Boolean shouldSpeedPackTrain = false;
    public static volatile Boolean shouldStarterPackTrain = false;
    public static volatile Boolean shouldMegaPackTrain = false;
    public static volatile Boolean shouldSuperPackTrain = false;
    public static volatile Boolean shouldTraineePackTrain = false;
    public static volatile Boolean shouldCarPackTrain = false;
    public static volatile Boolean shouldAttendantPackTrain = false;
    public static volatile Boolean shouldEnginePack1Train = false;
    public static volatile Boolean shouldStorageTrain = false;

    /**
     * headLevel, headStar, headRatio and bonus come from the JSON that chargeOpen receives. bonus
     * is also refreshed by chargeFinish.
     */
    public static volatile int headLevel = 1;
    /**
     * Kept zero-based: the script's head_star minus 1, so head_star 3 is stored as 2. chargeOpen
     * clamps negative results to 0, but chargeInit does not.
     */
    public static volatile int headStar = 0;
    public static volatile double bonus = 1;
    public static volatile int headRatio = 0;
    /**
     * The order is significant: the product at index i is offered only while headStar is at most
     * i.
     */
    public static final ArrayList<String> headStarList = new ArrayList<>();

    /**
     * Holds the last gift dialog shown. chargeFinish dismisses it and clears the reference once
     * no_ads or deluxe_pack_train is bought.
     */
    private static GiftFragment giftFragment = null;

    /**
     * Holds one of DEF through SPEED, chosen in chargeOpen. It keeps its value between calls, so a
     * type above SPEED leaves the previous choice in place.
     */
    public static volatile int openType = 0;


    /**
     * These match the numeric "type" field that the script passes to chargeOpen.
     */
    private static final int DEF = 0;
    private static final int HEAD_FRAGMENT = 1;
    private static final int MONEY_OR_DIAMOND = 2;
    private static final int DIAMOND = 3;
    private static final int SPEED = 4;

    private static final String REWARD_AD_ID = "YOUR_REWARD_AD_UNIT_ID";
    private static final String FULL_AD_ID = "YOUR_FULL_AD_UNIT_ID";

    /**
     * The default MMKV instance, assigned in onCreate. It stores purchase flags under their
     * product ids, the "train_speed_click" flag, and the rewarded counter that
     * getAbtestNotDefValue reads.
     */
    public  static MMKV mmkv;
    private volatile Cocos2dxGLSurfaceView cocos2dxGLSurfaceView;

    /**
     * Maps the MD5 hex of each error text to that text, so the same message is sent to Crashlytics
     * at most once per process.
     */
    private static Map<String,String> errorMap = new ConcurrentHashMap<>();

    /**
     * Starts with the defaults below, and setAbMap overwrites or adds keys from remote config.
     * Values of the keys ending in "1" hold three comma-separated variants, and
     * getAbtestNotDefValue picks one of them per player.
     */
    public static final Map<String,String> abtestMap = new ConcurrentHashMap<>();
    /**
     * The keys are the product ids sent to fetchBatch. The values start as the default price text
     * below and are replaced by fetched prices.
     */
    public static final Map<String,String> productsMap = new ConcurrentHashMap<>();
    /**
     * Rebuilt by each shop chargeOpen as the tail of headStarList starting at index headStar.
     */
    public static ArrayList<String> headStarItems = new ArrayList<>();

    /**
     * Unix seconds, set when the activity is created and again after each completed rewarded ad.
     */
    private static volatile long openTime = 0;

    static {
        // default abtest
        abtestMap.put("min_level","8");
        // These defaults stay in effect until remote config arrives. For the three-part values,
        // index 0 is used without ad removal while the rewarded count is below ad_user_num, index
        // 1 once ad removal is owned, and index 2 once the count reaches ad_user_num. Range values
        // such as "350-450" are passed to script as text, unchanged.
        abtestMap.put("cold_time", "600");
        abtestMap.put("renwu", "0");
        abtestMap.put("iap_enable_starter_pack","1");
        abtestMap.put("engine_ad_up_limit","0");
        abtestMap.put("low_money_start_lv","100");
        abtestMap.put("low_money_x_init","0.95");
        abtestMap.put("ad_user_num","30");
        abtestMap.put("airdrop_diamond_rate1","10,10,10");
        abtestMap.put("airdrop_engine_rate1","15,15,15");
        abtestMap.put("shop_engine_rate1","0.2,0.2,0.2");
        abtestMap.put("redpack_diamond_rate1","2,2,2");
        abtestMap.put("engine_ad_up_limit1","0,0,0");
        abtestMap.put("redpack_gold_ad_num1","10-20,10-20,10-20");
        abtestMap.put("airdrop_gold_num1","350-450,350-450,350-450");



        // head star products, in order
        headStarList.add("engine_1_train");
        headStarList.add("engine_2_train");
        headStarList.add("engine_3_train");
        headStarList.add("engine_4_train");
        headStarList.add("engine_5_train");
        headStarList.add("engine_6_train");
        headStarList.add("engine_7_train");
        headStarList.add("engine_8_train");


        // Every id in this map is queried for a live price. An id missing from the fetch results
        // keeps the default shown here.
        productsMap.put("no_ads", "$14.99");
        productsMap.put("deluxe_pack_train","$14.99");
        productsMap.put("starter_pack_train","$1.99");
        productsMap.put("mega_pack_train","$14.99");
        productsMap.put("speed_pack_train","$4.99");
        productsMap.put("engine_pack_train","$12.99");
        productsMap.put("engine_pack_1_train","$9.99");
        productsMap.put("super_pack_train","$6.99");
        productsMap.put("trainee_pack_train","$3.99");
        productsMap.put("no_ads_new_train","$9.99");
        productsMap.put("car_pack_train","$4.99");
        productsMap.put("attendant_pack_train","$4.99");
        productsMap.put("storage_train","$0.99");

        productsMap.put("diamond_9_train", "$26.99");
        productsMap.put("diamond_8_train", "$14.99");
        productsMap.put("diamond_7_train", "$9.99");
        productsMap.put("diamond_6_train", "$4.99");
        productsMap.put("diamond_5_train", "$2.99");
        productsMap.put("diamond_4_train", "$0.99");

        // head star products
        productsMap.put("engine_1_train", "$0.99");
        productsMap.put("engine_2_train", "$0.99");
        productsMap.put("engine_3_train", "$0.99");
        productsMap.put("engine_4_train", "$0.99");
        productsMap.put("engine_5_train", "$0.99");
        productsMap.put("engine_6_train", "$0.99");
        productsMap.put("engine_7_train", "$0.99");
        productsMap.put("engine_8_train", "$0.99");


    }



    /**
     * Returns right after super when this instance is not the root of its task. In that case app,
     * SDK init, the ad lifecycle and login are all skipped, and onDestroy makes the same check
     * before tearing down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // only the task root sets up the SDKs
        if (!isTaskRoot()) {
            return;
        }

        SDKWrapper.getInstance().init(this);

        app = this;
        AppActivity.openTime = AppActivity.unixTime();
        AdLifecycle.attach(BridgeFacade.INSTANCE,AppActivity.app);
        login();
        // chargeInit, callBackAbMap and chargeFinish read mmkv, so script calls into them must
        // come after this assignment.
        mmkv = MMKV.defaultMMKV();
    }

    /**
     * Registers a one-shot style listener on the bridge. Whatever ret is, the listener releases
     * the bridge and starts the price fetch, so price loading never waits for a successful load.
     */
    private void login(){
        Log.i(TAG, "login start");
        BridgeFacade.INSTANCE.addLoadListener(new Function2<Integer, Map<String,String>, Unit>() {
            @Override
            public Unit invoke(Integer ret, Map<String,String> map) {
                Log.i(TAG, "login ret:" + ret);
                BridgeFacade.INSTANCE.release();
                setChargeProductList();
                return null;
            }
        });
    }

    /**
     * A ret of 0 or a null list counts as a failure. In that case a retry is posted 3000 ms later
     * on a Handler bound to the looper of the thread running this callback, and the retry bumps
     * reTryCount first. On success, each productId/money pair overwrites productsMap, and ids that
     * are absent from the result keep their earlier price.
     */
    public class ChargeProductCallback implements Function2<Integer, List<? extends Map<String, String>>, Unit> {
        @Override
        public Unit invoke(Integer ret, List<? extends Map<String, String>> result) {
            Log.i(TAG, "setChargeProductList - ret:" + ret);
            if (ret == 0 || result == null) {
                // retry after 3 seconds
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        reTryCount++;
                        setChargeProductList();
                    }
                }, 3000);
                return null;
            }
            reTryCount = 0;

            for (Map<String, String> map : result) {
                String productId = map.get("productId");
                String money = map.get("money");
                Log.i(TAG, "setChargeProductList - productId:" + productId + ", money:" + money);
                AppActivity.productsMap.put(productId, money);
            }
            return null;
        }
    }

    /**
     * Sends a snapshot of all current productsMap keys, which include any ids that earlier fetch
     * results added. Trace: the initial call runs at count 0; each failure retries with count 1, 2
     * and so on; the call made with count 11 logs and returns without fetching.
     */
    public void setChargeProductList() {
        Log.i(TAG, "setChargeProductList - tryCount:" + reTryCount);
        ArrayList<String> keys = new ArrayList<String>(AppActivity.productsMap.keySet());
        if(reTryCount > 10){
            Log.i(TAG, "setChargeProductList - tryCount is more than 10, reTryCount:" + reTryCount);
            return;
        }
        BridgeFacade.INSTANCE.fetchBatch(keys, new ChargeProductCallback());
    }
    /**
     * Script entry for remote config. Every branch of the listener ends by calling callBackAbMap,
     * so script always gets a reply, using the defaults when the fetch fails.
     */
    public static void getAbConf(){
        Log.i(TAG,"getAbConf start");
        abTest();

    }
    private static void abTest(){
        BridgeFacade.INSTANCE.addMapListener(new Function2<Integer, Map<String,String>, Unit>() {
            @Override
            public Unit invoke(Integer ret, Map<String,String> result) {
                // A ret of 0 or a null map leaves abtestMap as it is, and the current values are
                // sent back unchanged.
                if(ret == 0 || result == null){
                    AppActivity.callBackAbMap();
                    return null;
                }
                if(result.isEmpty()){
                    AppActivity.callBackAbMap();
                }
                setAbMap(result);
                AppActivity.callBackAbMap();
                return null;
            }
        });
    }
    /**
     * Copies non-null remote values into abtestMap, replacing defaults with the same key. Keys
     * that start with "inter_" are renamed before storing.
     */
    public static void setAbMap(Map<String,String> result){
        for (String abKey : result.keySet()) {
            Log.i(TAG, "abKey:" + abKey + ", value:" + result.get(abKey));
            if (!abKey.startsWith("inter_")) {
                try {
                    String value = result.get(abKey);
                    if (value != null) {
                        abtestMap.put(abKey, value);
                    }
                }catch (Throwable throwable){
                    Log.e(TAG, "-abTest err, msg:" + throwable.getMessage());
                }
            }else{
                // inter_pos_* and inter_* keys are stored without their prefix
                String configKey = abKey.startsWith("inter_pos_") ? abKey.substring("inter_pos_".length()) : abKey.substring("inter_".length());

                String value = result.get(abKey);
                if (value == null) {
                    Log.i(TAG, "abTestConfig onFinished fullPlayMapKey is null");
                    continue;
                }

                try {

                    abtestMap.put(configKey, value);
                } catch (Throwable throwable) {
                    Log.e(TAG, "-abTest err, msg:" + throwable.getMessage());
                }
            }
        }
    }

   /**
    * Builds a plain snapshot of abtestMap. Each of the seven three-part keys is reduced to a
    * single variant, and every other key is passed through raw. The result is sent to script as
    * one JSON object string; for example, "airdrop_diamond_rate1" with "10,10,10" arrives as "10".
    */
   public static void callBackAbMap(){
       Map<String, String> hashMap = new HashMap<>();
       for (String key : abtestMap.keySet()) {
           switch (key){
               case "redpack_diamond_rate1":
               case "airdrop_diamond_rate1":
               case "engine_ad_up_limit1":
               case "airdrop_engine_rate1":
               case "airdrop_gold_num1":
               case "redpack_gold_ad_num1":
               case "shop_engine_rate1":
                    hashMap.put(key,getAbtestNotDefValue(abtestMap.get(key)));
                   break;
               default:
                   hashMap.put(key,abtestMap.get(key));
           }
       }
       JSONObject jsonObject = new JSONObject(hashMap);
       callCocosMethod(("window.newCallNative.callbackAbConf"), jsonObject.toString());
   }
   /**
    * Picks one comma-separated part of str. As a side effect it reloads shouldJustRemoveAd from
    * MMKV and may set shouldDeluxePackTrain. It expects str to be non-null; each of the seven keys
    * has a default and setAbMap never stores null. A missing ad_user_num counts as 15. Example:
    * with ad_user_num "30" and a stored rewarded count of 30, the third part is returned.
    */
   private static String getAbtestNotDefValue(String str){
        String[] splits = str.split(",");
        shouldJustRemoveAd = mmkv.decodeBool("no_ads_new_train",false);
        if (mmkv.decodeBool("no_ads", false) || mmkv.decodeBool("deluxe_pack_train",false)) {
            shouldDeluxePackTrain = true;
        }
        if (!shouldJustRemoveAd && !shouldDeluxePackTrain) {
            String rewardedLimit = abtestMap.get("ad_user_num");
            rewardedLimit = rewardedLimit == null ? "15" : rewardedLimit;
            int limit = Integer.parseInt(rewardedLimit);
            int rewarded = mmkv.decodeInt("fl_dft#m_rewarded", 0);
            Log.i(TAG,"rewarded1:" + rewarded);
            if( rewarded >= limit){
               return splits[2];
            }
            return splits[0];
        }
        return splits[1];
    }
   public static void removeAd(){
       Log.i(TAG,"removeAd");
       BridgeFacade.INSTANCE.dispatchName("no_ads");
   }
    /**
     * Returns the string "1" when either ad-removal flag is set and "0" otherwise, because the
     * script side reads it as text.
     */
    public static String shouldRemoveAd() {
        Log.d(TAG, "shouldDeluxePackTrain:" + shouldDeluxePackTrain + ", shouldJustRemoveAd:" + shouldJustRemoveAd);
        return (shouldJustRemoveAd || shouldDeluxePackTrain) ? "1" : "0";
    }

    private void callbackRemoveAd() {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.newCallNative.callbackRemoveAd()");
            }
        });
    }

    /**
     * There are three outcomes. Ad-free owners, and builds whose RECORDING_SCREEN meta-data is
     * "1", get an immediate success with tab_b "1" and no ad. Otherwise an ad request is made for
     * pname. A result of 1 records tab_b "0", resets openTime and reports success, and any other
     * result reports "0". The bridge is released after either result.
     */
    public static void videoPlay(String pname) {
        Log.i(TAG, "videoPlay pname:" + pname);
        Map<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("tab_a",pname);
        if (shouldDeluxePackTrain || shouldJustRemoveAd) {
            hashMap.put("tab_b","1");
            BridgeFacade.INSTANCE.putEntry("rv_succ",hashMap);
            Log.i(TAG, "videoPlay shouldRemoveAd");
            callbackRewardAd("1");
            callBackAbMap();
            return;
        }
        Log.i(TAG, "videoPlay start");
        // getChannelXml returns "" when the meta-data key is absent, so equals is always called on
        // a non-null string.
        String screen = getChannelXml(AppActivity.app,"RECORDING_SCREEN");
        if (screen.equals("1")) {
            hashMap.put("tab_b","1");
            BridgeFacade.INSTANCE.putEntry("rv_succ",hashMap);
            callbackRewardAd("1");
            callBackAbMap();
            return;
        }
        // callBackAbMap runs after each success, so script receives the three-part values picked
        // again against the current state.
        BridgeFacade.INSTANCE.removeListener(pname, new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer ret) {
                if(ret != 1){
                    callbackRewardAd("0");
                }else {
                    hashMap.put("tab_b","0");
                    BridgeFacade.INSTANCE.putEntry("rv_succ",hashMap);
                    AppActivity.openTime = AppActivity.unixTime();
                    callbackRewardAd("1");
                    callBackAbMap();
                }
                BridgeFacade.INSTANCE.release();
                return null;
            }
        });
    }

    /**
     * Runs on the GL thread, where the JS engine evaluates the call. res is placed inside single
     * quotes, so callbackVideoPlay receives a string such as '1'.
     */
    public static void callbackRewardAd(String res) {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.newCallNative.callbackVideoPlay('" + res + "')");
            }
        });
    }

    /**
     * Sets headStar from the JSON, loads every purchase flag from MMKV, and tells script which
     * packs are owned and whether auto speed is on. It then asks the bridge for purchase status.
     * storage_train is handled here natively, and other products are forwarded to callbackCharge.
     * A missing head_star reads as 0, so headStar becomes -1 in this method. Exceptions with a
     * null message are dropped without a log.
     */
    public static void chargeInit(String data) {
        Log.i(TAG, "chargeInit - info:" + data);

        try {
            if(TextUtils.isEmpty(data)) {
                headStar = 0;
            }else {
                JSONObject jsonObject = new JSONObject(data);
                headStar = jsonObject.optInt("head_star") - 1;
            }
            Log.i(TAG, "chargeInit - headStar:" + headStar);

            ArrayList<String> strings = new ArrayList<String>();

            // Both no_ads and deluxe_pack_train are reported to script under the single id
            // "deluxe_pack_train".
            if (mmkv.decodeBool("no_ads",false) || mmkv.decodeBool("deluxe_pack_train",false)) {
                shouldDeluxePackTrain = true;
                strings.add("deluxe_pack_train");
            }

            if (mmkv.decodeBool("no_ads_new_train", false)) {
                shouldJustRemoveAd = true;
                strings.add("no_ads_new_train");
            }

            if (mmkv.decodeBool("engine_pack_train", false)) {
                shouldEnginePackTrain = true;
                strings.add("engine_pack_train");
            }

            if (mmkv.decodeBool("speed_pack_train", false)) {
                shouldSpeedPackTrain = true;
                strings.add("speed_pack_train");
            }

            if (mmkv.decodeBool("starter_pack_train", false)) {
                shouldStarterPackTrain = true;
                strings.add("starter_pack_train");
            }

            if (mmkv.decodeBool("mega_pack_train", false)) {
                shouldMegaPackTrain = true;
                strings.add("mega_pack_train");
            }

            if (mmkv.decodeBool("super_pack_train", false)) {
                shouldSuperPackTrain = true;
                strings.add("super_pack_train");
            }

            if (mmkv.decodeBool("trainee_pack_train", false)) {
                shouldTraineePackTrain = true;
                strings.add("trainee_pack_train");
            }
            if (mmkv.decodeBool("car_pack_train", false)) {
                shouldCarPackTrain = true;
                strings.add("car_pack_train");
            }
            if (mmkv.decodeBool("attendant_pack_train", false)) {
                shouldAttendantPackTrain = true;
                strings.add("attendant_pack_train");
            }
            if (mmkv.decodeBool("engine_pack_1_train", false)) {
                shouldEnginePack1Train = true;
                strings.add("engine_pack_1_train");
            }
            if (mmkv.decodeBool("storage_train", false)) {
                shouldStorageTrain = true;
                strings.add("storage_train");
            }

            Log.i(TAG, "chargeInit - arraySize:" + strings.size());
            JSONArray arr = new JSONArray();

            if (strings.size() > 0) {
                for (int i = 0; i < strings.size(); i++) {
                    arr.put(strings.get(i));
                }
            }
            // The array lists owned ids in the fixed order of the checks above. If nothing is
            // owned, it is sent as [].
            chargeReadyCallback(arr);

            // train_speed_click is written as true by a speed pack purchase in chargeFinish, so
            // auto speed is reported as on for every later session.
            if (mmkv.decodeBool("train_speed_click", false)) {
                callCocosMethod("window.newCallNative.callbackAutoSpeed","1");
            }else{
                callCocosMethod("window.newCallNative.callbackAutoSpeed","0");
            }

            BridgeFacade.INSTANCE.readStatus(new Function1<Map<String, String>, Unit>() {
                @Override
                public Unit invoke(Map<String, String> productMap) {
                    if (productMap == null) {
                        return null;
                    }

                    String productId = productMap.get("productId");
                    String orderSn = productMap.get("orderSn");

                    // storage_train is completed without a round trip through script. The flag is
                    // saved, the storage dialog state is refreshed on the UI thread, and the order
                    // is dispatched right away.
                    if (productId.equals("storage_train")) {
                        shouldStorageTrain = true;
                        mmkv.encode(productId,shouldStorageTrain);
                        AppActivity.app.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StorageViewFragment.setIsStorageStatus();
                            }
                        });
                        BridgeFacade.INSTANCE.dispatchText(orderSn);

                        return null;
                    }
                    // The arguments are pre-quoted. For example, productId "mega_pack_train" and
                    // orderSn "X1" produce callbackCharge("mega_pack_train", "X1").
                    callBackCharge("\"" + productId + "\", \"" + orderSn + "\"");
                    return null;
                }
            });
        }catch (Throwable throwable) {
            if (throwable.getMessage() == null) {
                return;
            }
            Log.i(TAG, throwable.getMessage());
        }
    }

    public static void recovery(){
        BridgeFacade.INSTANCE.clearPending();
    }

    /**
     * args is inserted into the call text as it is, so it must already be a valid JS argument
     * list.
     */
    public static void callBackCharge(final String args) {
        Log.i(TAG, "callBackCharge param:" + args);
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.newCallNative.callbackCharge(" + args + ")");
            }
        });
    }

    /**
     * JSONArray's text form is a JS array literal, such as ["deluxe_pack_train","storage_train"],
     * so it can be placed directly inside the call.
     */
    private static void chargeReadyCallback(final JSONArray info) {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.newCallNative.callbackChargeReady(" + info + ")");
            }
        });
    }

    /**
     * Any type other than "gift" or "shop" does nothing. For "shop", empty info resets all
     * parameters; note that headRatio resets to 1 here, although the field starts at 0. Otherwise
     * the JSON fields are read with defaults. Trace: head_star 3 gives headStar 2 and shop items
     * engine_3_train through engine_8_train, six entries. A parse failure skips showing the shop.
     */
    public static void chargeOpen(String type, String info) {
        Log.i(TAG, "chargeOpen - type:" + type + ", info:" + info);
        if (type.equals("gift")) {
            showGiftView();
        } else if (type.equals("shop")) {
            try {
                if(TextUtils.isEmpty(info)) {
                    openType = DEF;
                    headStar = 0;
                    bonus = 1.0;
                    headRatio = 1;
                    headLevel = 1;
                } else {
                    JSONObject jsonObject = new JSONObject(info);
                    // optInt returns 0 for a missing head_star, so the result is -1, which the
                    // clamp below raises to 0.
                    headStar = jsonObject.optInt("head_star") - 1;

                    headRatio = jsonObject.optInt("head_ratio",1);
                    headLevel = jsonObject.optInt("head_level",1);
                    bonus = jsonObject.optDouble("bonus",1);
                    int openTypeValue = jsonObject.optInt("type",0);

                    if (openTypeValue == DEF) {
                        openType = DEF;
                    }

                    // HEAD_FRAGMENT holds only until the engine pack is bought and headStar is
                    // under 5. MONEY_OR_DIAMOND becomes DIAMOND only when both starter and mega
                    // packs are owned, otherwise DEF. DIAMOND needs the mega pack. Negative types
                    // fall to DEF, but types above SPEED leave openType as the previous call set
                    // it.
                    if (openTypeValue != DEF && openTypeValue <= SPEED) {
                        if (openTypeValue == HEAD_FRAGMENT) {
                            if (shouldEnginePackTrain == false) {
                                openType = HEAD_FRAGMENT;
                            } else {
                                openType = MONEY_OR_DIAMOND;
                            }
                            if (headStar >= 5) {
                                openType = MONEY_OR_DIAMOND;
                            }
                        } else if (openTypeValue == MONEY_OR_DIAMOND) {
                            if (shouldStarterPackTrain == false || shouldMegaPackTrain == false) {
                                openType = DEF;
                            } else {
                                openType = AppActivity.DIAMOND;
                            }
                        } else if (openTypeValue == DIAMOND) {
                            if (shouldMegaPackTrain == false) {
                                openType = DEF;
                            } else {
                                openType = DIAMOND;
                            }
                        } else if (openTypeValue == SPEED) {
                            openType = SPEED;
                        } else {
                            openType = DEF;
                        }
                    }

                    // Only negative values change here, so head_star 0 or a missing head_star ends
                    // as 0 and all eight engine items are offered.
                    if(headStar < 1) {
                        headStar = 0;
                    }
                }

                Log.i(TAG, "chargeOpen - headStar:" + headStar);

                // A fresh list is assigned on each call. A headStar of 8 or more leaves it empty.
                headStarItems = new ArrayList<>();
                for (int i = 0; i < headStarList.size(); i++) {
                    if (i >= headStar) {
                        headStarItems.add(headStarList.get(i));
                    }
                }
                showShopView();
            } catch (Throwable throwable) {
                String msg = throwable.getMessage();
                if (msg == null) {
                    return;
                }
                Log.e(TAG, "chargeOpen - throwableMsg:" + msg);
            }
        }
    }

    /**
     * First updates bonus and the shop labels from info; a bad info JSON is only logged, and the
     * purchase is still processed. Then each known product id sets its flag, saves it in MMKV
     * under its own id and refreshes the matching shop state on the UI thread. Last, the order is
     * dispatched to the bridge, except for the three diamond_to_gold ids.
     */
    public static void chargeFinish(String productId, String orderSn, String info) {
        Log.i(TAG, "chargeFinish - storeId:" + productId+", orderSn:"+orderSn+",info:"+info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                bonus = jsonObject.optDouble("bonus", 1.0);
                if (TrainShopFragment.tvBonus != null) {
                    app.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cast truncates toward zero. A bonus of 1.25 shows "25%", and
                            // 1.255 also shows "25%". The runnable reads the static bonus when it
                            // runs, so a newer value set before then is the one displayed.
                            int bonusInt = (int) (100 * bonus - 100);
                            TrainShopFragment.tvBonus.setText(bonusInt + "%");
                        }
                    });
                }

                if (TrainShopFragment.tvM1 != null && TrainShopFragment.tvM2 != null && TrainShopFragment.tvM3 != null) {
                    app.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TrainShopFragment.setMoneyStatus();
                        }
                    });
                }
            }catch (Throwable throwable){
                Log.e(TAG,"chargeFinish info error:" + throwable.getMessage());
            }
            // Either id sets the deluxe flag. It is saved under the id that was bought, and
            // chargeInit checks both keys. callBackAbMap then sends the ad-free variant, index 1,
            // to script.
            if(productId.equals("no_ads") || productId.equals("deluxe_pack_train")) {
                shouldDeluxePackTrain = true;
                mmkv.encode(productId,true);
                if (giftFragment != null) {
                    giftFragment.dismiss();
                    giftFragment = null;
                }

                callBackAbMap();

            }

            // Refreshes both the engine pack status and the engine 1 pack status.
            if(productId.equals("engine_pack_train")) {
                shouldEnginePackTrain = true;
                mmkv.encode(productId,true);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setEnginePackStatus();
                        TrainShopFragment.setEngine1PackStatus();
                    }
                });
            }

            // Also saves train_speed_click and enables auto speed in script at once, matching what
            // chargeInit reports on later launches.
            if(productId.equals("speed_pack_train")) {
                shouldSpeedPackTrain = true;
                mmkv.encode(productId,true);
                mmkv.encode("train_speed_click",true);
                callCocosMethod("window.newCallNative.callbackAutoSpeed","1");
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setSpeedPackStatus();
                    }
                });
            }

            // Owning ad removal changes the part that getAbtestNotDefValue picks, so the config is
            // sent to script again.
            if (productId.equals("no_ads_new_train")) {
                shouldJustRemoveAd = true;
                mmkv.encode(productId,true);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setNoAdsNewStatus();
                    }
                });

                callBackAbMap();
            }

            if (productId.equals("starter_pack_train")) {
                shouldStarterPackTrain = true;
                mmkv.encode(productId,shouldStarterPackTrain);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setStarterPackStatus();
                    }
                });
            }

            if (productId.equals("mega_pack_train")) {
                shouldMegaPackTrain = true;
                mmkv.encode(productId,shouldMegaPackTrain);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setMegaPackStatus();
                    }
                });
            }

            if (productId.equals("super_pack_train")) {
                shouldSuperPackTrain = true;
                mmkv.encode(productId,shouldSuperPackTrain);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setSuperPackStatus();
                    }
                });
            }

            if (productId.equals("trainee_pack_train")) {
                shouldTraineePackTrain = true;
                mmkv.encode(productId,shouldTraineePackTrain);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setTraineePackStatus();
                    }
                });
            }
            if (productId.equals("car_pack_train")) {
                shouldCarPackTrain = true;
                mmkv.encode(productId,shouldCarPackTrain);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setCarPackStatus();
                    }
                });
            }
            if (productId.equals("attendant_pack_train")) {
                shouldAttendantPackTrain = true;
                mmkv.encode("attendant_pack_train",shouldAttendantPackTrain);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setAttendantPackStatus();
                    }
                });
            }
            if (productId.equals("engine_pack_1_train")) {
                shouldEnginePack1Train = true;
                mmkv.encode("engine_pack_1_train",shouldEnginePack1Train);
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainShopFragment.setEngine1PackStatus();
                    }
                });
            }
            // The three diamond_to_gold ids skip dispatchText; every other id, including ids not
            // matched above, has its order dispatched.
            if(!productId.equals("diamond_to_gold1")&&!productId.equals("diamond_to_gold2")&&!productId.equals("diamond_to_gold3")){
                BridgeFacade.INSTANCE.dispatchText(orderSn);
            }
    }

    /**
     * Each dialog helper builds its fragment on the UI thread with back press disabled, full
     * screen and a translucent dark background, and shows it through the platform FragmentManager
     * with an empty tag.
     */
    private static void showStarView() {
        app.runOnUiThread(new Runnable() {
            public void run() {
                StarViewFragment dialog = new StarViewFragment();
                dialog.setBackPressEnabled(false);
                dialog.setFullScreen(true);
                dialog.setDialogBackgroundColor(android.R.drawable.screen_background_dark_transparent);
                dialog.showAllowingStateLoss(AppActivity.app.getFragmentManager(), "");
            }
        });
    }

    /**
     * Stores the dialog in giftFragment so that a later ad-removal purchase can dismiss it.
     */
    private static void showGiftView() {
        app.runOnUiThread(new Runnable() {
            public void run() {
                GiftFragment dialog = new GiftFragment();
                dialog.setBackPressEnabled(false);
                dialog.setFullScreen(true);
                dialog.setDialogBackgroundColor(android.R.drawable.screen_background_dark_transparent);
                dialog.showAllowingStateLoss(AppActivity.app.getFragmentManager(), "");
                giftFragment = dialog;
            }
        });
    }

    /**
     * chargeOpen calls this only after it has set headStarItems, openType and the head fields.
     */
    private static void showShopView() {
        app.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "show shopView");
                TrainShopFragment dialog = new TrainShopFragment();
                dialog.setBackPressEnabled(false);
                dialog.setFullScreen(true);
                dialog.setDialogBackgroundColor(android.R.drawable.screen_background_dark_transparent);
                dialog.showAllowingStateLoss(AppActivity.app.getFragmentManager(), "");
            }
        });
    }

    /**
     * An event named "error" goes to crash reporting with arg as the message. Any other event is
     * sent with arg parsed by jsonStrToMap, and invalid JSON there becomes an empty map.
     */
    public static void taskEvent(String event, String arg) {
        Log.i(TAG, "taskEvent，event="+event+", tab="+arg);
        if (event.equals("error")) {
            firebasePushError(arg);
            return;
        }
        BridgeFacade.INSTANCE.putEntry(event,jsonStrToMap(arg));

    }

    /**
     * Hashing lets identical texts be recognised cheaply. Only the first occurrence per process is
     * recorded, as a non-fatal Exception whose message is the data. Any failure is logged and
     * swallowed.
     */
    private static void firebasePushError(String data) {
        try {
            String md5Message = getMd5(data);
            if (errorMap.containsKey(md5Message)) {
                return;
            }
            errorMap.put(md5Message, data);

            Log.i(TAG, "firebase PushError start data:" + data);
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.recordException( new Exception(data));
        } catch (Throwable throwable) {
            Log.i(TAG, Log.getStackTraceString(throwable));
        }
    }

    /***
     * generate MD5 hex digest of text
     */
    public static String getMd5(String text) {
        // Returns null if the digest cannot be produced, after logging the error.
        try {
            // get md5 object
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // calculate md5 for text
            byte[] md5Bytes = md5.digest(text.getBytes(StandardCharsets.UTF_8));

            return byte2hex(md5Bytes);
        } catch (Throwable e) {
            Log.i(TAG, e.getMessage());
        }
        return null;
    }
    /**
     * Produces lowercase hex with two characters per byte, so a 16-byte MD5 digest becomes 32
     * characters. The mask turns a negative byte into 0 to 255; for example, byte -1 gives "ff",
     * and 10 gives "a", which is padded to "0a".
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sign = new StringBuilder();
        for (int i = 0; i < bytes.length; i ++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                sign.append("0").append(hex);
            } else {
                sign.append(hex);
            }
        }
        return sign.toString();
    }

    /**
     * Returns "1" only when the RECORDING_SCREEN meta-data is "1". A missing key or any other
     * value gives "".
     */
    public static String isScreen(){
        Log.i(TAG, "isScreen");
        String screen = getChannelXml(AppActivity.app,"RECORDING_SCREEN");
        if (!screen.equals("1")) {
            return "";
        }
        return "1";
    }

    /**
     * Falls back to "0.0.0" when the package info cannot be read.
     */
    private static String getApkVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "0.0.0";
        }
    }

    /**
     * Any failure, including a missing meta-data bundle or a missing key, returns "" instead of
     * throwing.
     */
    private static String getChannelXml(Context context, String key) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key).toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The body is empty and super is not called, so the back key does nothing at the activity
     * level.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The config asks for 5/6/5 RGB bits, no alpha, a 16-bit depth buffer and an 8-bit stencil
     * buffer. SDKWrapper receives the same view instance that is returned.
     */
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        cocos2dxGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create a stencil buffer
        cocos2dxGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        SDKWrapper.getInstance().setGLSurfaceView(cocos2dxGLSurfaceView, this);

        return cocos2dxGLSurfaceView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
        AdLifecycle.resume(BridgeFacade.INSTANCE,AppActivity.app);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
        AdLifecycle.pause(BridgeFacade.INSTANCE,AppActivity.app);
    }

    /**
     * Mirrors the task-root check in onCreate, so only the instance that initialised SDKWrapper
     * tears it down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // only the task root set up the SDKs
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
        AdLifecycle.activityResult(BridgeFacade.INSTANCE,requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    /**
     * The engine helper and the GL view are resumed here and paused in onStop, so the game pauses
     * when the activity is stopped, not merely paused.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
        Cocos2dxHelper.onResume();
        cocos2dxGLSurfaceView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
        AdLifecycle.stop(BridgeFacade.INSTANCE);
        Cocos2dxHelper.onPause();
        cocos2dxGLSurfaceView.onPause();
    }

    /**
     * In this method and the next three, SDKWrapper is called before super; the other callbacks
     * call super first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.getInstance().onStart();
        super.onStart();
    }

    /**
     * Shows the storage dialog. It can be called from any thread because creation is posted to the
     * UI thread.
     */
    public static void storage() {
        app.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "show storage view");
                StorageViewFragment dialog = new StorageViewFragment();
                dialog.setBackPressEnabled(false);
                dialog.setFullScreen(true);
                dialog.setDialogBackgroundColor(android.R.drawable.screen_background_dark_transparent);
                dialog.showAllowingStateLoss(AppActivity.app.getFragmentManager(), "");
            }
        });
    }

    /**
     * Reads every key of the "appsflyer-data" preferences file, joins the key names with commas
     * after dropping the trailing comma, and takes the string value of first_launch, or "" if
     * absent. For example, keys a and first_launch produce keys "a,first_launch". The result is
     * sent as the "js_conversion" event.
     */
    private void pushConversion(){
        SharedPreferences sharedPreferences = app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (sharedPreferences.getAll() == null) {
            return;
        }
        String first_launch = "";
        Set<String> keySet = sharedPreferences.getAll().keySet();
        for (String key : keySet) {
            stringBuilder.append(key).append(",");
            if(key.equals("first_launch")){
                first_launch = sharedPreferences.getString(key,"");
            }
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        String keys = stringBuilder.toString();
        Map<String, String> map = new HashMap<>();
        map.put("keys",keys);
        map.put("first_launch", first_launch);
        Log.i(TAG,"pushConversion:" + map.toString());
        BridgeFacade.INSTANCE.putEntry("js_conversion",map);
    }

    /**
     * Integer division truncates milliseconds to whole seconds.
     */
    public static long unixTime(){
        return System.currentTimeMillis() / 1000;
    }
    /**
     * Converts a JSON object string to a map. Any value whose text starts with "{" and ends with
     * "}" is converted recursively into a nested map. Arrays, numbers and booleans are kept as
     * their text. Invalid input yields the entries collected before the failure, which is an empty
     * map when the outer parse fails.
     */
    private static Map<String, Object> jsonStrToMap(String str) {
        Map<String, Object> hashMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(str);
            Iterator<String> iterator = jsonObject.keys();
            String key = null;
            String value = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = jsonObject.get(key).toString();
                if (value.startsWith("{") && value.endsWith("}")) {
                    hashMap.put(key, jsonStrToMap(value));
                } else {
                    hashMap.put(key, value);
                }
            }
        } catch (Throwable throwable) {
            if (throwable.getMessage() != null) {
                Log.e(TAG, "jsonStrToMap err:" + throwable.getMessage());
            }
        }

        return hashMap;
    }

    /**
     * Builds the call text as method(data), with data unquoted, so JSON text arrives as an object
     * literal. For example, ("window.newCallNative.callbackAutoSpeed", "1") evaluates
     * window.newCallNative.callbackAutoSpeed(1) on the GL thread.
     */
    public static void callCocosMethod(final String method,final String data) {
        final String call = method+"(" + data + ")";
        Log.d(TAG, "callCocosMethod:" + call);
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(call);
            }
        });
    }

    /**
     * Posts a short Toast on the UI thread, so it can be called from the GL thread.
     */
    public static void showMsg(final String msg) {
        app.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(AppActivity.app,msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the default locale's grouping and separators. In a US English locale, 1234567.5 gives
     * "1,234,567.5", with at most three fraction digits.
     */
    public static String numberFormat(double input){
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(true);
        return format.format(input);
    }

    /**
     * Always returns 0.
     */
    public static int getLangFlag(){
        return 0;
    }

    /**
     * Scales by the largest matching unit and then truncates with RoundingMode.DOWN, so no
     * fraction is shown. For example, 1,234,567 becomes 1.234567 and then "1M", 1500 gives "1K",
     * and 999.9 gives "999". Negative amounts never match a threshold, so -1500 gives "-1500".
     */
    public static String formatMoney(double m) {
        Log.i(TAG, "format:" + m);
        String suffix = "";

        if (m >= 1000000000) {
            m /= 1000000000;
            suffix = "B";
        } else if (m >= 1000000) {
            m /= 1000000;
            suffix = "M";
        } else if (m >= 1000) {
            m /= 1000;
            suffix = "K";
        }

        DecimalFormat df = new DecimalFormat("#");
        df.setRoundingMode(RoundingMode.DOWN);

        return df.format(m) + suffix;
    }

}

/*
 * Exposes the SDK to a plugin host as static calls that take an Activity and string arguments and
 * return a Result serialized to JSON. getCapabilitiesJson must run first because it loads lcx.json
 * into the shared capabilities; init then builds the provider callbacks, creates the key pair,
 * initialises purchasing and fetches the advertising id. Each later call reads the publish region:
 * WW work goes to StoreProvider, PushProvider or AdProvider with the Google store or FCM, and CN
 * work goes to CNWrapper. Asynchronous calls are made blocking: the method creates a one-count
 * latch, starts the call, waits on it, and returns the shared result that setResult stored. The
 * store type name, kept encrypted under STORE_TYPE_KEY, links getStoreInfo and
 * saveSignInSessionToken to signOut and the three activity-forwarding methods.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;

import com.obtarel.lcx.android.nativeplugin.core.activation.ActivationCodeProvider;
import com.obtarel.lcx.android.nativeplugin.core.announcement.AnnouncementProvider;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.model.AdEvent;
import com.obtarel.lcx.android.nativeplugin.core.model.Capabilities;
import com.obtarel.lcx.android.nativeplugin.core.model.DeleteEvents;
import com.obtarel.lcx.android.nativeplugin.core.model.DeviceInfo;
import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases;
import com.obtarel.lcx.android.nativeplugin.core.model.Product;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseFinishResult;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseResult;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.core.model.SDKInternalLog;
import com.obtarel.lcx.android.nativeplugin.core.model.UserEvent;
import com.obtarel.lcx.android.nativeplugin.core.update.AppUpdateProvider;
import com.obtarel.lcx.android.nativeplugin.core.utility.EventCache;
import com.obtarel.lcx.android.nativeplugin.core.utility.JsonUtility;
import com.obtarel.lcx.android.nativeplugin.core.utility.KeyStoreManager;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXEventType;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXUserId;
import com.obtarel.lcx.android.nativeplugin.core.utility.PublishRegion;
import com.obtarel.lcx.android.nativeplugin.core.utility.PushProviderType;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.obtarel.lcx.android.nativeplugin.core.utility.Util;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Most entry points catch their exceptions and turn them into a Result of type SYSTEM_ERROR
 * through getErrorResult. Some methods have no try block, among them updateCapabilities and the
 * event-cache methods, so anything thrown inside them reaches the caller.
 */
public class LCXSDK {
    private static final String TAG = LCXSDK.class.getSimpleName();
    /**
     * getStoreInfo and saveSignInSessionToken write the store type name under this alias. signOut
     * and the onConfigurationChanged, onActivityResult and onRequestPermissionsResult forwarders
     * read it back to choose the store plugin.
     */
    public static final String STORE_TYPE_KEY = "StoreType";
    /**
     * Alias for the encrypted sign-in session token; saveSignInSessionToken writes it and
     * loadSignInSessionToken reads it.
     */
    private static final String SIGN_IN_SESSION_TOKEN_KEY = "SignInSessionToken";
    /**
     * Count passed to EventCache.get by getUserEvents and getSDKInternalLogs.
     */
    private static final int EVENT_COUNT = 10;

    /**
     * Set by getCapabilitiesJson or updateCapabilities. Until then every method that reads its
     * region or sandbox flag hits a NullPointerException, which its catch turns into an error
     * result; init is the only method that checks for null explicitly.
     */
    private static Capabilities capabilities;
    /**
     * Set from nativePluginVersion only after init succeeds. getStoreInfo passes it to the APPLE
     * store provider, so it is null there if init has not completed.
     */
    private static String lcxSdkVersion;
    /**
     * Written by the ad provider callback during init. getDeviceInfo and getFrequentlyDeviceInfo
     * copy it into each DeviceInfo they build, so both report null until that step of init has
     * run.
     */
    private static String advertisingId;

    /**
     * Every waiting method replaces this with a new count-one latch before it starts its
     * asynchronous call. setResult is the only place that counts it down, and the field is
     * private, so only this class can release a waiting caller.
     */
    private static CountDownLatch latch;
    /**
     * setResult writes this slot, and the waiting method reads it right after await returns. Every
     * method that waits is synchronized on the class, so only one caller expects it at a time.
     */
    private static Result result;
    private static DeviceInfo deviceInfo;

    /**
     * The three callback objects are built inside init and reused by later calls. A method that
     * passes one to a provider before init has run passes null.
     */
    private static StoreProvider.StoreProviderCallback storeProviderCallback;
    private static PushProvider.PushProviderCallback pushProviderCallback;
    private static AdProvider.AdProviderCallback adProviderCallback;

    /**
     * Returns an error with no side effects if capabilities is still null. Otherwise it registers
     * lifecycle callbacks, creates the key pair and sets the sandbox flag. It then runs two
     * blocking steps, purchase initialisation and then the advertising id lookup, and returns the
     * same JSON as getDeviceInfo. Each call registers one more lifecycle callback object on the
     * Application.
     */
    public static synchronized String init(
            final Activity activity,
            final String sandBoxValue,
            final String nativePluginVersion,
            final String initParam1,
            final String initParam2,
            final String initParam3) {

        if (capabilities == null) {
            Exception exception = new Exception("lcx.json isn't loaded yet.");
            return getErrorResult(exception, Util.getMethodName());
        }
        ActivityLifecycleCallbacksImpl activityLifecycleCallbacks = new ActivityLifecycleCallbacksImpl(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        try {
            // The key pair must exist before any value is encrypted or decrypted under the aliases
            // above. A failure here ends init before any provider is contacted.
            KeyStoreManager.getInstance(activity).createKeyPair();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }

        // Boolean.parseBoolean is true only for "true" in any letter case. "True" therefore turns
        // sandbox on, while null, "1" or "yes" leave it false, and getClientSecret then hashes the
        // real signing certificate.
        capabilities.setSandbox(Boolean.parseBoolean(sandBoxValue));

        // Every store callback funnels into setResult, so each one stores its outcome and releases
        // whichever store call is waiting.
        storeProviderCallback = new StoreProvider.StoreProviderCallback() {

            @Override
            public void onInitResult(String result, String errorMessage, String errorType, String errorCode) {
                String data = null;
                if (deviceInfo != null) {
                    data = deviceInfo.toJsonString();
                }
                LCXSDK.setResult(new Result(data, null, null, null));
            }

            @Override
            public void onInitPurchase() {
                LCXSDK.setResult(null);
            }

            @Override
            public void onGetProductList(List<String> productList, String errorMessage, String errorType, String errorCode) {
                // List.toString renders a list such as [p1, p2] as the string "[p1, p2]", not as a
                // JSON array of quoted strings.
                String data = null;
                if (productList != null) {
                    data = productList.toString();
                }
                LCXSDK.setResult(new Result(data, errorMessage, errorType, errorCode));
            }

            @Override
            public void onCompleteSignOut(String result, String errorMessage, String errorType, String errorCode){
                LCXSDK.setResult(new Result(result, errorMessage, errorType, errorCode));
            }

            @Override
            public void onPurchaseResult(PurchaseResult result, String errorMessage, String errorType, String errorCode) {
                String data = null;
                if (result != null) {
                    data = result.toJsonString();
                }
                LCXSDK.setResult(new Result(data, errorMessage, errorType, errorCode));
            }

            @Override
            public void onFinishPurchaseTransactionResult(PurchaseFinishResult result, String errorMessage, String errorType, String errorCode) {
                String data = null;
                if (result != null) {
                    data = result.toJsonString();
                }
                LCXSDK.setResult(new Result(data, errorMessage, errorType, errorCode));
            }

            @Override
            public void onGetIncompletePurchases(IncompletePurchases result, String errorMessage, String errorType, String errorCode) {
                String data = null;
                if (result != null) {
                    data = result.toJsonString();
                }
                LCXSDK.setResult(new Result(data, errorMessage, errorType, errorCode));
            }

            @Override
            public void onGetSubscriptionInfo(String result, String errorMessage, String errorType, String errorCode) {
                LCXSDK.setResult(new Result(result, errorMessage, errorType, errorCode));
            }

        };

        // getNotificationDeviceToken uses this on the WW path. The token, or the error fields, go
        // straight into the Result.
        pushProviderCallback = new PushProvider.PushProviderCallback() {
            @Override
            public void onGetNotificationDeviceToken(String token, String errorMessage, String errorType, String errorCode) {
                LCXSDK.setResult(new Result(token, errorMessage, errorType, errorCode));
            }
        };

        adProviderCallback = new AdProvider.AdProviderCallback() {
            @Override
            public void onFinishedReportEvent(String data, String errorMessage, String errorType, String errorCode) {
                LCXSDK.setResult(new Result(data, errorMessage, errorType, errorCode));
            }

            @Override
            public void onGetAdvertisingId(String advertisingId) {
                LCXSDK.advertisingId = advertisingId;
                LCXSDK.setResult(null);
            }
        };

        // Any region other than WW takes the CNWrapper branch here, whereas methods that test for
        // CN leave other regions untouched. The Result left by the callback is not inspected; only
        // a thrown exception, including an InterruptedException from await, aborts init.
        try {
            String publishRegion = capabilities.getPublishRegion();
            latch = new CountDownLatch(1);
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                StoreProvider.initPurchase(StoreType.GOOGLE.name(), activity, storeProviderCallback);
                // Blocks the calling thread until setResult counts the latch down, and the class
                // lock stays held the whole time.
                latch.await();
            } else {
                CNWrapper.getInstance().initNativePlugin(activity, nativePluginVersion, initParam1, initParam2, initParam3, storeProviderCallback);
                latch.await();
            }
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
        try {
            String publishRegion = capabilities.getPublishRegion();
            // A fresh latch is needed because the first one is already at zero, and awaiting it
            // again would return at once without waiting for the advertising id.
            latch = new CountDownLatch(1);
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                AdProvider.getAdvertisingId(activity, StoreType.GOOGLE, adProviderCallback);
                latch.await();
            } else {
                AdProvider.getAdvertisingId(activity, StoreType.CN, adProviderCallback);
                latch.await();
            }
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
        // Recorded only after both waits succeed, so a failed init leaves the earlier value, or
        // null, in place.
        lcxSdkVersion = nativePluginVersion;
        // The returned JSON comes from a freshly built DeviceInfo that now carries the advertising
        // id obtained above.
        return getDeviceInfo(activity);
    }

    /**
     * Returns the content of lcx.json
     * @param activity Activity context
     */
    public static String getCapabilitiesJson(Activity activity) {
        String capabilitiesJson = "";
        // An IOException from reading the asset is reported with CORE_LOAD_JSON_ERROR; any other
        // exception gets CORE_UNDEFINED_ERROR from getErrorResult.
        try {
            capabilitiesJson = JsonUtility.loadJsonFromAsset(activity, "lcx.json");
        } catch (IOException e) {
            LCXNativeException lcxException = new LCXNativeException(e.getMessage(), ErrorCode.CORE_LOAD_JSON_ERROR.name());
            return getErrorResult(lcxException, Util.getMethodName());
        } catch (Exception e){
            return getErrorResult(e, Util.getMethodName());
        }
        // The shared capabilities is replaced before the CN extras are fetched, so it stays
        // replaced even if the next block fails and an error is returned.
        capabilities = Capabilities.fromJsonString(capabilitiesJson);

        String publishRegion = capabilities.getPublishRegion();
        JSONObject resultJson;
        // For CN only, the returned JSON gains AffCode and PaymentStoreType values read from
        // CNWrapper; the capabilities object does not get them. Other regions get the asset JSON
        // back as re-serialised by JSONObject. A parse error or a failing CN call is reported as
        // CORE_LOAD_JSON_ERROR.
        try {
            resultJson = new JSONObject(capabilitiesJson);
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                String cnAffCodeValue = (String) CNWrapper.getInstance().callMethod("getAffCode", activity);
                String cnStoreType = (String) CNWrapper.getInstance().callMethod("getPaymentStoreType", activity);
                resultJson.put("AffCode", cnAffCodeValue);
                resultJson.put("PaymentStoreType", cnStoreType);
            }
        } catch (Exception e) {
            LCXNativeException lcxException = new LCXNativeException(e.getMessage(), ErrorCode.CORE_LOAD_JSON_ERROR.name());
            return getErrorResult(lcxException, Util.getMethodName());
        }
        Result result = new Result(resultJson.toString(), null, null, null);
        return result.toJsonString();
    }

    /**
     * Update capabilities from the given json
     *
     * @param activity     activity
     * @param capabilityJson capability json string
     */
    public static String updateCapabilities(Activity activity, String capabilityJson) {
        // Swaps in a new capabilities object with no try block, so anything fromJsonString throws
        // reaches the caller. Every region check and the sandbox flag read after this use the new
        // object.
        capabilities = Capabilities.fromJsonString(capabilityJson);
        return new Result(null, null, null, null).toJsonString();
    }

    /**
     * Builds a new DeviceInfo on every call and returns only what frequentlyDeviceInfoToJsonString
     * produces; otherwise it matches getDeviceInfo.
     */
    public static synchronized String getFrequentlyDeviceInfo(final Activity activity) {
        String frequentlyDeviceInfo = null;
        try {
            LCXLog.d(TAG, "getFrequentlyDeviceInfo: ");
            DeviceInfo deviceInfo = new DeviceInfo(activity, capabilities);
            deviceInfo.setAdvertisingId(advertisingId);

            frequentlyDeviceInfo = deviceInfo.frequentlyDeviceInfoToJsonString();
            return new Result(frequentlyDeviceInfo, null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Returns "YES" or "NO" as the Result data. From API 24 (N) the framework NotificationManager
     * answers directly. Older devices go through androidx NotificationManagerCompat by reflection,
     * so that class is needed only at run time, and if it is absent the caller gets an error
     * result.
     */
    public static String isNotificationEnabled(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager mNotificationManager = activity.getSystemService(NotificationManager.class);
            String result = (mNotificationManager.areNotificationsEnabled()) ? "YES" : "NO";
            return new Result(result, null, null, null).toJsonString();
        } else {
            try {
                String publishRegion = capabilities.getPublishRegion();
                PublishRegion region = PublishRegion.getPublishRegionType(publishRegion);
                Class<?> clazz = Class.forName("androidx.core.app.NotificationManagerCompat");
                Method mNotificationManagerFromMethod = clazz.getDeclaredMethod("from", Context.class);
                // The method "from" is static, so invoke receives null as its receiver and the
                // activity as its Context argument.
                Object mNotificationManager = mNotificationManagerFromMethod.invoke(null, activity);
                Method mAreNotificationsEnabledMethod = clazz.getDeclaredMethod("areNotificationsEnabled");
                boolean result = (boolean) mAreNotificationsEnabledMethod.invoke(mNotificationManager);
                return new Result((result) ? "YES" : "NO", null, null, null).toJsonString();
            } catch (Exception e) {
                return getErrorResult(e, Util.getMethodName());
            }
        }
    }

    /**
     * No provider is contacted; the list comes straight from StoreProvider.getStoreType. Two
     * entries A and B come back as the data string "[A, B]". An empty list is reported as an error
     * with CORE_NO_AVAILABLE_STORE_TYPE_ERROR rather than as "[]".
     */
    public static String getStoreType (Activity activity) {
        LCXLog.d(TAG, "getStoreType: ");
        List<String> storeTypes = StoreProvider.getStoreType();
        if (storeTypes.size() == 0) {
            return new Result(
                    null,
                    Result.getErrorMessage("No available store type.", Util.getMethodName()),
                    ErrorType.SYSTEM_ERROR.name(),
                    ErrorCode.CORE_NO_AVAILABLE_STORE_TYPE_ERROR.name()
            ).toJsonString();
        }
        return new Result(storeTypes.toString(), null, null, null ).toJsonString();
    }

    /**
     * Nothing is cached between calls: each call builds a DeviceInfo from the activity and the
     * current capabilities and adds the advertising id remembered by init.
     */
    public static synchronized String getDeviceInfo(final Activity activity) {
        try {
            LCXLog.d(TAG, "getDeviceInfo: ");
            DeviceInfo deviceInfo = new DeviceInfo(activity, capabilities);
            deviceInfo.setAdvertisingId(advertisingId);
            return new Result(deviceInfo.toJsonString(), null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Dispatches on the store type name to show that store's sign-in or information flow, then
     * blocks until a Result arrives. No callback object is handed to the providers here, so the
     * wait ends only when some code calls the public setResult.
     */
    public static synchronized String getStoreInfo(
            final Activity activity,
            final String storeTypeName,
            final String detailUrl) {

        String errorMessage;
        LCXLog.d(TAG, "getStoreInfo: ");
        // The flag is raised before the store flow starts. The catch lowers it again on failure;
        // the success path does not lower it.
        ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(true);
        try {
            latch = new CountDownLatch(1);
            // The name is saved before the switch, so even NONE or an unknown name is stored
            // before the exception below. getBytes here and new String on the decrypt side both
            // use the platform default charset.
            KeyStoreManager.getInstance(activity).encrypt(storeTypeName.getBytes(), STORE_TYPE_KEY);
            switch (StoreType.getStoreType(storeTypeName)) {
                case GOOGLE:
                    StoreProvider.getStoreInfo(storeTypeName, activity, null);
                    break;
                case APPLE:
                    // APPLE gets the server domain, the detail URL and lcxSdkVersion, in that
                    // order; BANDAI_NAMCO gets the same first two. GOOGLE gets null for its extra
                    // parameters.
                    StoreProvider.getStoreInfo(storeTypeName, activity, new String[]{capabilities.getLCXServerDomain(), detailUrl, lcxSdkVersion});
                    break;
                case BANDAI_NAMCO:
                    StoreProvider.getStoreInfo(storeTypeName, activity, new String[]{capabilities.getLCXServerDomain(), detailUrl});
                    break;
                case CN:
                    CNWrapper.getInstance().callMethod("getStoreInfo", activity);
                    break;
                case NONE:
                    errorMessage = "store type is NONE";
                    throw new LCXNativeException(errorMessage, ErrorCode.CORE_NO_AVAILABLE_STORE_TYPE_ERROR.name());
                default:
                    errorMessage = "store type is undefined";
                    throw new LCXNativeException(errorMessage, ErrorCode.CORE_NO_AVAILABLE_STORE_TYPE_ERROR.name());
            }
            latch.await();
            // Returns whatever Result setResult stored. If that Result is null, the call throws
            // and the catch returns an error result.
            return result.toJsonString();
        } catch (final Exception e) {
            ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(false);
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * On WW it decrypts the store type saved by getStoreInfo or saveSignInSessionToken and signs
     * out of that store. If decrypt returns null, the String constructor throws a
     * NullPointerException and the caller gets an error result. Other regions call CNWrapper. Both
     * paths then wait for setResult.
     */
    public static synchronized String signOut(final Activity activity) {
        try {
            latch = new CountDownLatch(1);
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
                String storeTypeName = new String(keyStoreManager.decrypt(STORE_TYPE_KEY));
                StoreProvider.signOut(storeTypeName, activity, storeProviderCallback);
            } else {
                CNWrapper.getInstance().callMethod("signOut", activity);
            }
            latch.await();
            return result.toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Not tied to any latch. It pushes a sign-out outcome to the host as an "OnSignOutEvent"
     * message through MessageManager, so it can run even when no call is waiting.
     */
    public static void SignOutNotifyFromNative(String result, String errorMessage, String errorType, String errorCode) {
        Result callbackResult = new Result(result, errorMessage, errorType, errorCode);
        MessageManager.sendMessage("OnSignOutEvent", callbackResult.toJsonString());
    }

    /**
     * Writes the user id, then the token, then the store type as three separate writes, so a
     * failure partway leaves the earlier writes in place. A null token or store type throws at
     * getBytes and returns an error result. The store type saved here replaces one saved earlier
     * by getStoreInfo.
     */
    public static String saveSignInSessionToken(Activity activity, String signInSessionToken, String userId, String storeType) {
        LCXLog.d(TAG, "saveSignInSessionToken: ");
        try {
            LCXUserId.setLCXUserId(activity, userId);
            KeyStoreManager.getInstance(activity).encrypt(signInSessionToken.getBytes(), SIGN_IN_SESSION_TOKEN_KEY);
            KeyStoreManager.getInstance(activity).encrypt(storeType.getBytes(), STORE_TYPE_KEY);
            return new Result(null, null, null, null).toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    public static String loadSignInSessionToken(Activity activity) {
        try {
            // Null means nothing was saved; that gives a success result with null data, not an
            // error.
            byte[] decryptSignInSessionToken = KeyStoreManager.getInstance(activity).decrypt(SIGN_IN_SESSION_TOKEN_KEY);
            if (decryptSignInSessionToken != null) {
                String signInSessionToken = new String(decryptSignInSessionToken);
                LCXLog.d(TAG, "loadSignInSessionToken: ");
                return new Result(signInSessionToken, null, null, null).toJsonString();
            } else {
                return new Result(null, null, null, null).toJsonString();
            }
        } catch(Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * productIds is split on commas with no trimming: "a,b" gives [a, b], while "a, b" gives "a"
     * and " b". getProductDetail must equal "True" exactly, so "true" counts as false and null
     * throws, which gives an error result. WW always queries the GOOGLE store.
     */
    public static synchronized String getProductList(
            final Activity activity,
            final String productIds,
            final String getProductDetail
    ) {
        String jsonResult;
        try {
            latch = new CountDownLatch(1);
            boolean isGetProductDetail = getProductDetail.equals("True");
            List<String> productIdList = Arrays.asList(productIds.split(","));
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                StoreProvider.getProductList(StoreType.GOOGLE.name(), productIdList, activity, isGetProductDetail, storeProviderCallback);
            } else {
                CNWrapper.getInstance().callMethod("getProductList", new Class<?>[]{Activity.class, List.class}, new Object[]{activity, productIdList});
            }
            latch.await();
            jsonResult = result.toJsonString();
            LCXLog.d(TAG, "getProductList: " + jsonResult);
            return jsonResult;
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * The product JSON is parsed with Gson. WW sends the GOOGLE store the parsed product's detail,
     * while CN receives the raw JSON and developerPayload. A null JSON string makes Gson return
     * null, so the WW path throws and the caller gets an error result.
     */
    public static synchronized String purchase(
            final Activity activity,
            final String productId,
            final String productJsonString,
            final String developerPayload
    ) {
        try {
            latch = new CountDownLatch(1);
            // The flag is raised before parsing, so the catch lowers it for parse failures as well
            // as store failures.
            ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(true);
            Gson gson = new Gson();
            Product product = gson.fromJson(productJsonString, Product.class);
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                StoreProvider.purchase(activity, StoreType.GOOGLE.name(), productId, product.getProductDetail(), storeProviderCallback);
            } else {
                CNWrapper.getInstance().callMethod("purchase", activity, productId, productJsonString, developerPayload);
            }
            latch.await();
            return result.toJsonString();
        } catch (final Exception e) {
            ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(false);
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * The arguments used depend on the region. WW takes getProductDetail (exactly "True"), the
     * receipt JSON and the comma-split productIds, always for GOOGLE, and does not use
     * storeTypeName. CN takes storeTypeName and the receipt only.
     */
    public static synchronized String finishPurchaseTransaction(
            final Activity activity,
            final String getProductDetail,
            final String storeTypeName,
            final String receiptJsonString,
            final String productIds
    ) {
        try {
            LCXLog.d(TAG, "receiptJsonString: " + receiptJsonString);
            latch = new CountDownLatch(1);
            boolean isDisplay = getProductDetail.equals("True");
            List<String> productIdList = Arrays.asList(productIds.split(","));
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                StoreProvider.finishPurchaseTransaction(activity, StoreType.GOOGLE.name(), isDisplay, receiptJsonString, productIdList, storeProviderCallback);
            } else {
                CNWrapper.getInstance().callMethod("finishPurchaseTransaction", activity, storeTypeName, receiptJsonString);
            }
            latch.await();
            return result.toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * WW converts getProductDetail to a boolean by exact match with "True". CN receives the
     * original string instead.
     */
    public static synchronized String getIncompletePurchases(
            final Activity activity,
            final String getProductDetail,
            final String storeTypeName
    ) {
        try {
            latch = new CountDownLatch(1);
            boolean isDisplay = getProductDetail.equals("True");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                StoreProvider.getIncompletePurchases(
                        activity,
                        StoreType.GOOGLE.name(),
                        isDisplay,
                        storeProviderCallback
                );
            } else {
                CNWrapper.getInstance().callMethod("getIncompletePurchases", activity, getProductDetail);
            }
            latch.await();
            return result.toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Only WW is supported. Other regions get an immediate CORE_SUBSCRIPTION_NOT_SUPPORT_ERROR
     * result, and the latch is neither created nor awaited.
     */
    public static synchronized String getSubscriptionInfo(Activity activity) {
        try {
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                latch = new CountDownLatch(1);
                StoreProvider.getSubscriptionInfo(
                    activity,
                    StoreType.GOOGLE.name(),
                    storeProviderCallback
                );
                latch.await();
                return result.toJsonString();
            } else {
                return new Result(
                    null,
                    "not support",
                    ErrorType.SYSTEM_ERROR.name(),
                    ErrorCode.CORE_SUBSCRIPTION_NOT_SUPPORT_ERROR.name()
                ).toJsonString();
            }
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * No region check is made; the call always goes to CNWrapper's governmentPurchaseNotify entry
     * under the name "governmentSignInNotify". A callback created per call stores its onRealName
     * outcome through setResult, which ends the wait.
     */
    public static synchronized String governmentSignInNotify(Activity activity, String message) {
        try {
            LCXLog.d(TAG, "governmentSignInNotify: ");
            latch = new CountDownLatch(1);
            CNWrapper.getInstance().governmentPurchaseNotify(new CNWrapper.GovPolicySignInCallback() {
                @Override
                public void onRealName(String result, String errorMessage, String errorType, String errorCode) {
                    LCXSDK.setResult(new Result(result, errorMessage, errorType, errorCode));
                }
            }, "governmentSignInNotify", activity, message);
            latch.await();
            return result.toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * CN only, and it does not wait. Every region gets "OK" as data, and any value CNWrapper
     * returns is not used. The method is not synchronized, so another thread can run it while a
     * waiting call holds the class lock.
     */
    public static String governmentPurchaseNotify(Activity activity, String purchase, String classifyingPolicy) {
        try {
            LCXLog.d(TAG, "governmentPurchaseNotify: ");

            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("governmentPurchaseNotify", activity, purchase, classifyingPolicy);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Follows the same CN-only pattern and passes the access token through. Other regions receive
     * "OK" without any call being made.
     */
    public static String governmentRefreshAccessToken(Activity activity, String accessToken) {
        try {
            LCXLog.d(TAG, "governmentRefreshAccessToken: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("governmentRefreshAccessToken", activity, accessToken);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Runs in every region. ActivationCodeProvider shows the dialog, and the call blocks until its
     * onComplete outcome reaches setResult.
     */
    public static synchronized String activationCodeNotify(Activity activity, String deviceId, String message) {
        try {
            LCXLog.d(TAG, "activationCodeNotify: ");
            latch = new CountDownLatch(1);
            ActivationCodeProvider.getInstance().showActivationCodeDialog(activity, deviceId, message, new ActivationCodeProvider.ActivationCodeProviderCallback() {
                @Override
                public void onComplete(String result, String errorMessage, String errorType, String errorCode) {
                    LCXSDK.setResult(new Result(result, errorMessage, errorType, errorCode));
                }
            });
            latch.await();
            return result.toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * CN opens its privacy agreement. Other regions return "OK" without showing anything.
     */
    public static String showPrivacyAgreement(Activity activity) {
        try {
            LCXLog.d(TAG, "showPrivacyAgreement: ");

            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("showPrivacyAgreement", activity);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * CN opens its user agreement. Other regions return "OK" without showing anything.
     */
    public static String showUserAgreement(Activity activity) {
        try {
            LCXLog.d(TAG, "showUserAgreement: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("showUserAgreement", activity);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * CN opens its customer service. Other regions return "OK" without showing anything.
     */
    public static String showCustomerService(Activity activity) {
        try {
            LCXLog.d(TAG, "showCustomerService: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("showCustomerService", activity);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * CN starts the account cancellation flow. Other regions return "OK" without showing anything.
     */
    public static String applyToCancellationAccount(Activity activity) {
        try {
            LCXLog.d(TAG, "applyToCancellationAccount: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("applyToCancellationAccount", activity);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Runs in every region and passes the language through. It blocks until onCheckAnnouncement
     * reaches setResult.
     */
    public static synchronized String checkAnnouncement(Activity activity, String language) {
        try {
            LCXLog.d(TAG, "checkAnnouncement: ");
            latch = new CountDownLatch(1);
            AnnouncementProvider.getInstance().showAnnouncement(activity, language, new AnnouncementProvider.AnnouncementProviderCallback() {
                @Override
                public void onCheckAnnouncement(String result, String errorMessage, String errorType, String errorCode) {
                    LCXSDK.setResult(new Result(result, errorMessage, errorType, errorCode));
                }
            });
            latch.await();
            return result.toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Runs in every region with the campaign token. It blocks until onCheckAppUpdate reaches
     * setResult.
     */
    public static synchronized String checkAppUpdate(Activity activity, String campaignToken) {
        try {
            LCXLog.d(TAG, "checkAppUpdate: ");
            latch = new CountDownLatch(1);
            AppUpdateProvider.getInstance().checkUpdate(activity, campaignToken, new AppUpdateProvider.AppUpdateProviderCallback() {
                @Override
                public void onCheckAppUpdate(String result, String errorMessage, String errorType, String errorCode) {
                    LCXSDK.setResult(new Result(result, errorMessage, errorType, errorCode));
                }
            });
            latch.await();
            return result.toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * CN shows the menu bar at the given position, a string passed through unchanged. Other
     * regions return "OK" without any call.
     */
    public static String showMenuBar(Activity activity, String position) {
        try {
            LCXLog.d(TAG, "showMenuBar, position: " + position);
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("showMenuBar", activity, position);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Counterpart of showMenuBar: CN hides the menu bar, and other regions return "OK" without any
     * call.
     */
    public static String hideMenuBar(Activity activity) {
        try {
            LCXLog.d(TAG, "hideMenuBar: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("hideMenuBar", activity);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * WW asks PushProvider for the FCM token and waits for pushProviderCallback. CN returns
     * CNWrapper's value directly without a latch, and a null token there gives a success Result
     * with null data.
     */
    public static synchronized String getNotificationDeviceToken(Activity activity) {
        try {
            LCXLog.d(TAG, "getNotificationDeviceToken: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                latch = new CountDownLatch(1);
                PushProvider.getNotificationDeviceToken(activity, PushProviderType.FCM.name(), pushProviderCallback);
                latch.await();
                return result.toJsonString();
            } else {
                String deviceToken = (String) CNWrapper.getInstance().callMethod("getNotificationDeviceToken", activity);
                return new Result(deviceToken, null, null, null).toJsonString();
            }
        } catch(Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Both branches return "OK"; only CN forwards the user info string.
     */
    public static String putInGameUserInfo(Activity activity, String userInfo) {
        try {
            LCXLog.d(TAG, "putInGameUserInfo: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("putInGameUserInfo", activity, userInfo);
                return new Result("OK", null, null, null).toJsonString();
            } else {
                return new Result("OK", null, null, null).toJsonString();
            }
        } catch(Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Parses the event and caches six of its fields. There is no try block, so a parse or cache
     * failure propagates to the caller instead of becoming an error result.
     */
    public static synchronized String storeUserEvent(Activity activity, String eventJsonString) {
        LCXLog.d(TAG, "storeUserEvent: " + eventJsonString);
        UserEvent userEvent = UserEvent.fromJsonString(eventJsonString);
        EventCache.putUserEvent(
                activity,
                userEvent.getRequestId(),
                userEvent.getEventCategory(),
                userEvent.getEventId(),
                userEvent.getPayload(),
                userEvent.getPlayerState(),
                userEvent.getAnalyticsSessionId()
        );
        return new Result("OK", null, null, null).toJsonString();
    }

    /**
     * Asks EventCache for EVENT_COUNT (10) user events and returns the string form of what it
     * gives back as data.
     */
    public static String getUserEvents(Activity activity) {
        return new Result(EventCache.get(activity, EVENT_COUNT, LCXEventType.USER_EVENT).toString(), null, null, null).toJsonString();
    }

    /**
     * Deletes cached user events by the request ids parsed from the JSON. The success message is
     * fixed and does not depend on how many entries matched.
     */
    public static String deleteUserEvents(Activity activity, String requestsJsonString) {
        DeleteEvents deleteEvents = DeleteEvents.fromJsonString(requestsJsonString);
        EventCache.delete(activity, deleteEvents.getRequestIds(), LCXEventType.USER_EVENT);
        return new Result("success to delete stored user event", null, null, null).toJsonString();
    }

    /**
     * Works like storeUserEvent but caches only the request id, category and payload, under the
     * SDK internal log type. Failures propagate because there is no try block.
     */
    public static synchronized String storeSDKInternalLog(Activity activity, String eventJsonString) {
        LCXLog.d(TAG, "storeUserEvent: " + eventJsonString);
        SDKInternalLog sdkInternalLog = SDKInternalLog.fromJsonString(eventJsonString);
        EventCache.putSDKInternalLog(
                activity,
                sdkInternalLog.getRequestId(),
                sdkInternalLog.getCategory(),
                sdkInternalLog.getPayload()
        );
        return new Result("OK", null, null, null).toJsonString();
    }

    /**
     * Same as getUserEvents, but reads the SDK internal log type.
     */
    public static String getSDKInternalLogs(Activity activity) {
        return new Result(EventCache.get(activity, EVENT_COUNT, LCXEventType.SDK_INTERNAL_LOG).toString(), null, null, null).toJsonString();
    }

    /**
     * Same as deleteUserEvents, but deletes from the SDK internal log type.
     */
    public static String deleteSDKInternalLogs(Activity activity, String requestsJsonString) {
        DeleteEvents deleteEvents = DeleteEvents.fromJsonString(requestsJsonString);
        EventCache.delete(activity, deleteEvents.getRequestIds(), LCXEventType.SDK_INTERNAL_LOG);
        return new Result("success to delete stored user event", null, null, null).toJsonString();
    }

    /**
     * The event is parsed in every region before the region check. CN reports it through
     * AdProvider and waits until adProviderCallback's onFinishedReportEvent reaches setResult.
     * Other regions return "OK" without contacting the provider.
     */
    public static synchronized String reportAdEvent(Activity activity, String eventJsonString) {
        try {
            LCXLog.d(TAG, "reportAdEvent: " + eventJsonString);
            AdEvent adEvent = AdEvent.fromJsonString(eventJsonString);
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                latch = new CountDownLatch(1);
                AdProvider.reportEvent(activity, adEvent.getEventId(), adEvent.getPayload(), adProviderCallback);
                latch.await();
                return result.toJsonString();
            } else {
                return new Result("OK", null, null, null).toJsonString();
            }
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * CN forwards the log detail JSON. Other regions return "OK" without any call.
     */
    public static synchronized String reportLogEvent(Activity activity, String logDetailJson) {
        try {
            LCXLog.d(TAG, "reportLogEvent: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("reportLogEvent", activity, logDetailJson);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * CN forwards the category, id and payload. Other regions return "OK" without any call.
     */
    public static synchronized String reportUserEvent(Activity activity, String eventCategory, String eventId, String payload) {
        try {
            LCXLog.d(TAG, "reportUserEvent: ");
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                CNWrapper.getInstance().callMethod("reportUserEvent", activity, eventCategory, eventId, payload);
            }
            return new Result("OK", null, null, null).toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * In sandbox mode the secret is an empty string. Otherwise it is derived from the app's
     * signing certificate. API 28 and later read it through signingInfo with
     * GET_SIGNING_CERTIFICATES, and older versions use GET_SIGNATURES.
     */
    public static synchronized String getClientSecret(Activity activity) {
        try {
            LCXLog.d(TAG, "getClientSecret");
            String clientSecret = "";
            if (!capabilities.isSandbox()) {
                Signature signature;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    // Only the first signer is used, so any further certificates do not affect the
                    // result.
                    signature = packageInfo.signingInfo.getApkContentsSigners()[0];
                } else {
                    @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                    signature = packageInfo.signatures[0];
                }
                // The first certificate's encoded bytes go through Util.sha1Hex, and the returned
                // string becomes the Result data.
                clientSecret = Util.sha1Hex(signature.toByteArray());
            }
            return new Result(clientSecret, null, null, null).toJsonString();
        } catch (final Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Returns the shared object itself, or null before getCapabilitiesJson has run. Changes made
     * to it are seen by every method here.
     */
    public static Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Forwards the event to the store plugin recorded under STORE_TYPE_KEY. It loads the class
     * "<package>.NativePluginBaseActivityImpl" for that store by reflection and calls it on a new
     * instance each time, which needs a no-argument constructor. Reflection failures are reported
     * as CORE_STORE_PLUGIN_ERROR.
     */
    public static String onConfigurationChanged(Activity activity, Configuration newConfig) {
        LCXLog.d(TAG, "onConfigurationChanged: ");
        try {
            byte[] decryptStoreType = KeyStoreManager.getInstance(activity).decrypt(STORE_TYPE_KEY);
            if (decryptStoreType != null) {
                String storeTypeStr = new String(decryptStoreType);
                // An empty or NONE store type means there is no plugin to call. The method then
                // returns null, the same as after a successful forward, so callers must treat null
                // as success.
                if (!storeTypeStr.isEmpty() && StoreType.getStoreType(storeTypeStr) != StoreType.NONE) {
                    String nativePluginPackage = StoreType.getStoreType(storeTypeStr).getPackageName();
                    Class<?> baseActivityClass = Class.forName(nativePluginPackage + ".NativePluginBaseActivityImpl");
                    Method baseActivityMethod = baseActivityClass.getMethod("onConfigurationChanged", new Class<?>[]{Activity.class, Configuration.class});
                    Object baseActivityObject = baseActivityClass.newInstance();
                    baseActivityMethod.invoke(baseActivityObject, activity, newConfig);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            LCXNativeException exception = new LCXNativeException(e.getMessage(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
            return getErrorResult(exception, Util.getMethodName());
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
        return null;
    }

    /**
     * Uses the same reflective forwarding as onConfigurationChanged. The lookup uses int.class for
     * both codes, so the plugin's method must take primitive ints, not Integer.
     */
    public static String onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LCXLog.d(TAG, "onActivityResult: ");
        try {
            byte[] decryptStoreType = KeyStoreManager.getInstance(activity).decrypt(STORE_TYPE_KEY);
            if (decryptStoreType != null) {
                String storeTypeStr = new String(decryptStoreType);
                if (!storeTypeStr.isEmpty() && StoreType.getStoreType(storeTypeStr) != StoreType.NONE) {
                    String nativePluginPackage = StoreType.getStoreType(storeTypeStr).getPackageName();
                    Class<?> baseActivityClass = Class.forName(nativePluginPackage + ".NativePluginBaseActivityImpl");
                    Method baseActivityMethod = baseActivityClass.getMethod("onActivityResult", new Class<?>[]{Activity.class, int.class, int.class, Intent.class});
                    Object baseActivityObject = baseActivityClass.newInstance();
                    baseActivityMethod.invoke(baseActivityObject, activity, requestCode, resultCode, data);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            LCXNativeException exception = new LCXNativeException(e.getMessage(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
            return getErrorResult(exception, Util.getMethodName());
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
        return null;
    }

    /**
     * Uses the same reflective forwarding. The plugin method must declare exactly (Activity, int,
     * String[], int[]) for getMethod to find it.
     */
    public static String onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        LCXLog.d(TAG, "onRequestPermissionsResult: ");
        try {
            byte[] decryptStoreType = KeyStoreManager.getInstance(activity).decrypt(STORE_TYPE_KEY);
            if (decryptStoreType != null) {
                String storeTypeStr = new String(decryptStoreType);
                if (!storeTypeStr.isEmpty() && StoreType.getStoreType(storeTypeStr) != StoreType.NONE) {
                    String nativePluginPackage = StoreType.getStoreType(storeTypeStr).getPackageName();
                    Class<?> baseActivityClass = Class.forName(nativePluginPackage + ".NativePluginBaseActivityImpl");
                    Method baseActivityMethod = baseActivityClass.getMethod("onRequestPermissionsResult", new Class<?>[]{Activity.class, int.class, String[].class, int[].class});
                    Object baseActivityObject = baseActivityClass.newInstance();
                    baseActivityMethod.invoke(baseActivityObject, activity, requestCode, permissions, grantResults);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            LCXNativeException exception = new LCXNativeException(e.getMessage(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
            return getErrorResult(exception, Util.getMethodName());
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
        return null;
    }

    /**
     * This method must not be synchronized: the waiting caller holds the class lock during await,
     * so a synchronized setResult would block and the wait would never end. Only the first call
     * after a new latch counts it down; later calls just overwrite result. If no latch exists yet,
     * the value is only stored.
     */
    public static void setResult(Result result) {
        LCXSDK.result = result;
        if (latch != null && latch.getCount() == 1) {
            latch.countDown();
        }
    }

    /**
     * The error type is always SYSTEM_ERROR. An LCXNativeException keeps its own error code name,
     * and any other exception is mapped to CORE_UNDEFINED_ERROR. The message comes from
     * Result.getErrorMessage with the exception and the calling method's name.
     */
    private static String getErrorResult(Exception e, String methodName) {
        if (e instanceof LCXNativeException) {
            return new Result(
                null,
                    Result.getErrorMessage(e, methodName),
                    ErrorType.SYSTEM_ERROR.name(),
                    ((LCXNativeException) e).getErrorCodeName()
            ).toJsonString();
        } else {
            return new Result(
                null,
                Result.getErrorMessage(e, methodName),
                ErrorType.SYSTEM_ERROR.name(),
                ErrorCode.CORE_UNDEFINED_ERROR.name()
            ).toJsonString();
        }
    }
}

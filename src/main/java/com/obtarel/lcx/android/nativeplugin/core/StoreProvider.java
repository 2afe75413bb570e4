/*
 * Every store operation funnels into invoke, which resolves the store type name to a package,
 * loads that package's StoreProvider class and calls the static method of the same name with the
 * listed parameter types and arguments. Each wrapper returns void, and all but getStoreInfo pass a
 * StoreProviderCallback along, through which the module answers. getStoreType only probes whether
 * classes load and calls no module method.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseFinishResult;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseResult;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches the StoreProvider of a store module by reflection, so core has no compile-time link to
 * any store module. A missing module or method throws CORE_STORE_PLUGIN_ERROR; an
 * LCXNativeException that the module throws is passed on as it is.
 */
public class StoreProvider {

    /**
     * Every answer except onInitPurchase carries a result and three error strings, in the same
     * order as Result's constructor, so a caller can build a Result from them directly.
     */
    public interface StoreProviderCallback {
        void onInitResult(String result, String errorMessage, String errorType, String errorCode);
        void onInitPurchase();
        void onGetProductList(List<String> productList, String errorMessage, String errorType, String errorCode);
        void onCompleteSignOut(String result, String errorMessage, String errorType, String errorCode);
        void onPurchaseResult(PurchaseResult result, String errorMessage, String errorType, String errorCode);
        void onFinishPurchaseTransactionResult(PurchaseFinishResult result, String errorMessage, String errorType, String errorCode);
        void onGetIncompletePurchases(IncompletePurchases result, String errorMessage, String errorType, String errorCode);
        void onGetSubscriptionInfo(String result, String errorMessage, String errorType, String errorCode);
    }

    /**
     * Appended to a StoreType's package name, so each module must name its provider StoreProvider
     * at its package root.
     */
    private static final String CLASS_NAME_STORE_PROVIDER = ".StoreProvider";

    /**
     * The store types whose module's StoreProvider class (for CN, the wrapper's provider) is present.
     */
    public static List<String> getStoreType() {
        List<String> storeTypes = new ArrayList<>();
        for (StoreType storeType : StoreType.values()) {
            // NONE is never probed, so it never appears in the returned list.
            if (storeType == StoreType.NONE) {
                continue;
            }
            try {
                // Only class loading is tested and no method is looked up, so a present class that
                // lacks some methods still counts as available.
                Class.forName(storeType.getPackageName() + (storeType == StoreType.CN ? CNWrapper.WRAPPER_PROVIDER_NAME : CLASS_NAME_STORE_PROVIDER));
                storeTypes.add(storeType.name());
            } catch (ClassNotFoundException ignored) {
            }
        }
        // Empty when no module loads; the order follows StoreType.values().
        return storeTypes;
    }

    static void initPurchase(String storeTypeName, Activity activity, StoreProviderCallback callback) throws LCXNativeException {
        invoke(storeTypeName, "initPurchase", new Class<?>[]{Activity.class, StoreProviderCallback.class}, activity, callback);
    }

    static void getStoreInfo(String storeTypeName, Activity activity, String[] params) throws LCXNativeException {
        invoke(storeTypeName, "getStoreInfo", new Class<?>[]{Activity.class, String[].class}, activity, params);
    }

    static void signOut(String storeTypeName, Activity activity, StoreProviderCallback callback) throws LCXNativeException {
        invoke(storeTypeName, "signOut", new Class<?>[]{Activity.class, StoreProviderCallback.class}, activity, callback);
    }

    static void getProductList(String storeTypeName, List<String> productIdList, Activity activity, boolean isSubscription, StoreProviderCallback callback) throws LCXNativeException {
        // boolean.class, not Boolean.class, must match the module's primitive parameter; the
        // autoboxed isSubscription is unboxed again by Method.invoke.
        invoke(storeTypeName, "getProductList", new Class<?>[]{List.class, Activity.class, boolean.class, StoreProviderCallback.class}, productIdList, activity, isSubscription, callback);
    }

    static void purchase(Activity activity, String storeTypeName, String productId, String productJsonString, StoreProviderCallback callback) throws LCXNativeException {
        invoke(storeTypeName, "purchase", new Class<?>[]{Activity.class, String.class, String.class, StoreProviderCallback.class}, activity, productId, productJsonString, callback);
    }

    static void finishPurchaseTransaction(Activity activity, String storeTypeName, boolean isSubscription, String receiptJsonString, List<String> orderIdList, StoreProviderCallback callback) throws LCXNativeException {
        // List.class matches a module parameter of any List type, since generic arguments are
        // erased at runtime.
        invoke(storeTypeName, "finishPurchaseTransaction", new Class<?>[]{Activity.class, boolean.class, String.class, List.class, StoreProviderCallback.class}, activity, isSubscription, receiptJsonString, orderIdList, callback);
    }

    static void getIncompletePurchases(Activity activity, String storeTypeName, boolean isSubscription, StoreProviderCallback callback) throws LCXNativeException {
        invoke(storeTypeName, "getIncompletePurchases", new Class<?>[]{Activity.class, boolean.class, StoreProviderCallback.class}, activity, isSubscription, callback);
    }

    static void getSubscriptionInfo(Activity activity, String storeTypeName, StoreProviderCallback callback) throws LCXNativeException {
        invoke(storeTypeName, "getSubscriptionInfo", new Class<?>[]{Activity.class, StoreProviderCallback.class}, activity, callback);
    }

    /**
     * getMethod matches the exact classes in parameterTypes, so a module's public static method
     * must declare these very types; invoke(null, ...) works only because the target is static.
     */
    private static void invoke(String storeTypeName, String methodName, Class<?>[] parameterTypes, Object... args) throws LCXNativeException {
        // The class name is rebuilt on every call and nothing is cached, so each call repeats
        // Class.forName and getMethod.
        String className = StoreType.getStoreType(storeTypeName).getPackageName() + CLASS_NAME_STORE_PROVIDER;
        try {
            Class.forName(className).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LCXNativeException) {
                throw (LCXNativeException) e.getCause();
            }
            // String.valueOf keeps a null cause from throwing here; the message then reads "null".
            throw new LCXNativeException(String.valueOf(e.getCause()), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        } catch (ReflectiveOperationException e) {
            // Also catches IllegalAccessException when the method is not public; unchecked
            // exceptions such as IllegalArgumentException from mismatched arguments are not caught
            // and pass straight to the caller.
            throw new LCXNativeException(e.toString(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }
}

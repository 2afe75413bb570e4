/*
 * Bridges ad features to other modules. reportEvent hands the event to the wrapper's reportAdEvent
 * through CNWrapper. getAdvertisingId reflects into the GOOGLE module's AdProvider and gives it a
 * proxy of AdProviderCallback that relays the id to the caller's callback.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdProvider {

    public interface AdProviderCallback {
        void onFinishedReportEvent(String jsonResult, String errorMessage, String errorType, String errorCode);
        void onGetAdvertisingId(String advertisingId);
    }

    private static final String CLASS_NAME_AD_PROVIDER = ".AdProvider";

    static void reportEvent(Activity activity, String eventName, String jsonEventParams, AdProvider.AdProviderCallback adProviderCallback) {
        CNWrapper.getInstance().callMethod("reportAdEvent", activity, eventName, jsonEventParams);
        // OK is reported whatever happened, because callMethod prints and swallows failures.
        adProviderCallback.onFinishedReportEvent("OK", null, null, null);
    }

    static void getAdvertisingId(Activity activity, StoreType storeType, AdProviderCallback adProviderCallback) {
        try {
            if (storeType == StoreType.GOOGLE) {

                Class<?> clazz = Class.forName(storeType.getPackageName() + CLASS_NAME_AD_PROVIDER);
                // The module's getAdvertisingId is looked up with this class's AdProviderCallback
                // type, so the proxy implements that interface. Only onGetAdvertisingId is
                // relayed; onFinishedReportEvent on the proxy does nothing.
                Object proxy = Proxy.newProxyInstance(activity.getClassLoader(), new Class<?>[]{AdProviderCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onGetAdvertisingId")) {
                            adProviderCallback.onGetAdvertisingId((String)args[0]);
                            return null;
                        } else if (method.getDeclaringClass() == Object.class) {
                            // Object's methods answer for this handler, the proxy being equal only
                            // to itself.
                            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                        } else {
                            return null;
                        }
                    }
                });
                // After this call the id arrives only when the module calls onGetAdvertisingId on
                // the proxy.
                clazz.getMethod("getAdvertisingId", Activity.class, AdProviderCallback.class).invoke(clazz.newInstance(), activity, proxy);

            } else {
                // Any store but GOOGLE, like any reflection failure below, gets a null id at once.
                adProviderCallback.onGetAdvertisingId(null);
            }

        } catch (Exception e) {
            adProviderCallback.onGetAdvertisingId(null);
        }

    }

}

/*
 * Watches every activity's lifecycle but acts only for the one main activity passed in. For that
 * activity it sends OnPaused and OnResumed through MessageManager, and it forwards create, start,
 * resume, pause, stop and destroy to the NativePluginBaseActivityImpl of the store module named by
 * the stored store type. The static isLibActivityAppeared flag, raised from outside through
 * setIsLibActivityAppeared, marks that a library screen covers the main activity. While it is set,
 * pause sends nothing, and the next resume clears it instead of sending OnResumed.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obtarel.lcx.android.nativeplugin.core.utility.KeyStoreManager;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;

public class ActivityLifecycleCallbacksImpl implements Application.ActivityLifecycleCallbacks {

    /**
     * Appended to a module's package name P to give the class P.NativePluginBaseActivityImpl,
     * which is loaded by reflection.
     */
    public static final String CLASS_NAME_BASE_ACTIVITY_IMPL = ".NativePluginBaseActivityImpl";


    private static boolean isLibActivityAppeared;

    private Activity mainActivity;

    public ActivityLifecycleCallbacksImpl(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public static void setIsLibActivityAppeared(boolean isLibActivityAppeared) {
        ActivityLifecycleCallbacksImpl.isLibActivityAppeared = isLibActivityAppeared;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        callBaseActivityImplMethod(activity, "onCreate", savedInstanceState);

    }

    @Override
    public void onActivityStarted(Activity activity) {

        callBaseActivityImplMethod(activity, "onStart");

    }

    @Override
    public void onActivityResumed(Activity activity) {

        // The main activity is matched by reference, so a recreated main activity instance no
        // longer matches.
        if (activity == mainActivity) {

            if (ActivityLifecycleCallbacksImpl.isLibActivityAppeared) {

                // 라이브러리 화면에서 돌아오는 경우는 특별한 처리를 하지 않고 플래그만 초기화한다.
                ActivityLifecycleCallbacksImpl.isLibActivityAppeared = false;

            } else {

                MessageManager.sendMessage("OnResumed", "resume");

            }

        }

        callBaseActivityImplMethod(activity, "onResume");

    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == mainActivity) {

            // Pause leaves the flag set; only the next resume of the main activity clears it.
            if (!ActivityLifecycleCallbacksImpl.isLibActivityAppeared) {

                MessageManager.sendMessage("OnPaused", "pause");

            }

        }

        callBaseActivityImplMethod(activity, "onPause");

    }

    @Override
    public void onActivityStopped(Activity activity) {

        callBaseActivityImplMethod(activity, "onStop");

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        callBaseActivityImplMethod(activity, "onDestroy");

    }

    /**
     * Decrypts the "StoreType" entry on every call; a null entry, an empty name or a type of NONE
     * falls back to the CN module. Any exception, such as a missing module class or method, is
     * printed and the hook is skipped.
     */
    private void callBaseActivityImplMethod(Activity activity, String methodName, Object... args) {

        if (activity == mainActivity) {

            try {

                KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
                byte[] storeTypeEncodedName = keyStoreManager.decrypt("StoreType");

                if (storeTypeEncodedName != null) {

                    String storeTypeName = new String(storeTypeEncodedName);

                    if (storeTypeName.isEmpty() || StoreType.getStoreType(storeTypeName) == StoreType.NONE) {

                        // storeTypeName 이 없거나 NONE 인 경우는 CN 모듈을 사용하도록 한다
                        Class<?> clazz = Class.forName(StoreType.CN.getPackageName() + CLASS_NAME_BASE_ACTIVITY_IMPL);
                        // This path looks up the (Activity) form whatever args holds, so a Bundle
                        // passed for onCreate is not handed on.
                        clazz.getMethod(methodName, Activity.class).invoke(clazz.newInstance(), activity);

                    } else {

                        Class<?> clazz = Class.forName(StoreType.getStoreType(storeTypeName).getPackageName() + CLASS_NAME_BASE_ACTIVITY_IMPL);
                        // The one call with an extra argument is onCreate, whose modules take
                        // (Activity, Bundle).
                        if (args.length == 0) {

                            // newInstance needs a public no-argument constructor; the hooks are
                            // static, so the instance passed to invoke is ignored.
                            clazz.getMethod(methodName, Activity.class).invoke(clazz.newInstance(), activity);

                        } else {

                            clazz.getMethod(methodName, Activity.class, Bundle.class).invoke(clazz.newInstance(), activity, args[0]);

                        }

                    }

                } else {

                    Class<?> clazz = Class.forName(StoreType.CN.getPackageName() + CLASS_NAME_BASE_ACTIVITY_IMPL);
                    clazz.getMethod(methodName, Activity.class).invoke(clazz.newInstance(), activity);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}

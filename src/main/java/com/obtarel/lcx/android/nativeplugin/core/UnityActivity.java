/*
 * Forwards several activity lifecycle callbacks to a store-specific implementation class found by
 * reflection, after the base class has handled them. Each override passes the method name, its
 * exact parameter types and its arguments, with this activity placed first, to
 * onActivityLifeCycleInvoke. The store comes from a value read under "StoreType" through
 * KeyStoreManager. When no store is found, or the value maps to NONE, the call goes to the CN
 * package instead. Configuration changes also go to the announcement and update providers before
 * the reflective dispatch.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.obtarel.lcx.android.nativeplugin.core.announcement.AnnouncementProvider;
import com.obtarel.lcx.android.nativeplugin.core.update.AppUpdateProvider;
import com.obtarel.lcx.android.nativeplugin.core.utility.KeyStoreManager;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class UnityActivity extends UnityPlayerActivity {
    @Override
    protected void onRestart() {
        super.onRestart();
        onActivityLifeCycleInvoke("onRestart", new Class[]{Activity.class}, new Object[]{this});
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onActivityLifeCycleInvoke("onNewIntent", new Class[]{Activity.class, Intent.class}, new Object[]{this, intent});
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LCXLog.d("UnityActivity", "onConfigurationChanged: ");
        AnnouncementProvider.getInstance().onConfigurationChanged(newConfig);
        AppUpdateProvider.getInstance().onConfigurationChanged(newConfig);
        onActivityLifeCycleInvoke("onConfigurationChanged", new Class[]{Activity.class, Configuration.class}, new Object[]{this, newConfig});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LCXLog.d("onActivityResult", "onConfigurationChanged: ");
        onActivityLifeCycleInvoke("onActivityResult", new Class[]{Activity.class, int.class, int.class, Intent.class}, new Object[]{this, requestCode, resultCode, data});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onActivityLifeCycleInvoke("onRequestPermissionsResult", new Class[]{Activity.class, int.class, String[].class, int[].class}, new Object[]{this, requestCode, permissions, grantResults});
    }

    /**
     * Looks up the public method named methodName with exactly these parameter types and calls it
     * on a new instance made through the no-argument constructor. The int.class entries match the
     * boxed Integer arguments because invoke unboxes them.
     */
    private void onActivityLifeCycleInvoke(String methodName, Class[] parameterTypes, Object[] arguments) {
        try {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(this);
            byte[] storeTypeBytes = keyStoreManager.decrypt("StoreType");
            if (storeTypeBytes != null) {
                String storeType = new String(storeTypeBytes);
                // A missing value, an empty string or a store that maps to NONE falls through to
                // the CN implementation. Only a successful store-specific call returns early.
                if (!storeType.isEmpty() && StoreType.getStoreType(storeType) != StoreType.NONE) {
                    String className = StoreType.getStoreType(storeType).getPackageName() + ".NativePluginBaseActivityImpl";
                    Class<?> implClass = Class.forName(className);
                    Method method = implClass.getMethod(methodName, parameterTypes);
                    method.invoke(implClass.newInstance(), arguments);
                    return;
                }
            }
            onCNActivityLifeCycleInvoke(methodName, parameterTypes, arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same reflective call, fixed to the CN package. Any failure, such as that class not
     * being present, is dropped without logging.
     */
    private void onCNActivityLifeCycleInvoke(String methodName, Class[] parameterTypes, Object[] arguments) {
        try {
            String className = StoreType.CN.getPackageName() + ".NativePluginBaseActivityImpl";
            Class<?> implClass = Class.forName(className);
            Method method = implClass.getMethod(methodName, parameterTypes);
            method.invoke(implClass.newInstance(), arguments);
        } catch (Exception ignored) {
        }
    }
}

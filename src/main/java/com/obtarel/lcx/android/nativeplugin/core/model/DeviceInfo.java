/*
 * Gathers a snapshot of app, device, network and locale details once, in the constructor, and
 * turns it into JSON. The constructor calls each private getter in turn and stores what it returns
 * in a field. Several getters check the publish region from Capabilities: for WW they return a
 * fixed value or null, and for other regions they ask CNWrapper by method name. The advertising ID
 * is absent at construction and is set later through setAdvertisingId. toJsonString emits every
 * non-null field, while frequentlyDeviceInfoToJsonString emits a fixed five-key subset.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obtarel.lcx.android.nativeplugin.core.CNWrapper;
import com.obtarel.lcx.android.nativeplugin.core.utility.PublishRegion;
import com.obtarel.lcx.android.nativeplugin.core.utility.PushProviderType;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.google.gson.Gson;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements Serializable {
    /**
     * Stays null until setAdvertisingId is called, and a null here is left out of both JSON
     * outputs.
     */
    private String advertisingId = null;
    private String appVersion;
    private String carrier;
    private String deviceName;
    private String locale;
    private String manufacturer;
    private String networkType;
    private String osVersion;
    private String timezone;
    private String packageName;
    private String paymentStoreType;
    private String pushProviderType;
    private String mac;
    private String imei;
    private String imsi;
    private String androidId;
    private String affCode;
    private String countryCode;

    /**
     * Every value is read eagerly, so the object reflects the state at construction time and later
     * network or locale changes are not picked up. The activity supplies the system services, the
     * package name and the content resolver used below.
     */
    public DeviceInfo(Activity activity, Capabilities capabilities) {
        this.appVersion = getAppVersion(activity);
        this.carrier = getCarrier(activity);
        this.deviceName = getDeviceName();
        this.locale = getLocale(activity);
        this.manufacturer = getManufacturer(activity);
        this.networkType = getNetworkType(activity);
        this.osVersion = getOsVersion();
        this.timezone = getTimezone();
        this.packageName = getPackageName(activity);
        this.paymentStoreType = getPaymentStoreType(activity, capabilities);
        this.pushProviderType = getPushProviderType(activity, capabilities);
        // getMac also assigns the mac field itself, so the field is written there and then again
        // here with the same value.
        this.mac = getMac(activity, capabilities);
        this.imei = getImei(activity, capabilities);
        this.imsi = getImsi(activity, capabilities);
        this.androidId = getAndroidId(activity);
        this.affCode = getAffCode(activity, capabilities);
        this.countryCode = getCountryCode(activity, capabilities);
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    private String getAppVersion(Context context) {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        try{
            // Flag 0 asks only for basic package info, which is enough for versionName. If the
            // lookup throws, the empty string set above is returned instead.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            versionName = packageInfo.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return versionName;
    }

    private String getCarrier(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = telephonyManager.getNetworkOperatorName();
        // Both a null and an empty operator name are reported as UNKNOWN.
        if(carrier == null || "".equals(carrier)){
            carrier = "UNKNOWN";
        }
        return carrier;
    }

    private String getDeviceName() {
        return Build.MODEL;
    }

    private String getLocale(Context context) {
        // Uses the default locale as a language tag, for example en-US, and does not use the
        // context.
        return Locale.getDefault().toLanguageTag();
    }

    private String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }

    private String getNetworkType(Context context) {
        String networkType = "unknown";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            // From API 23 (M) the transport of the active network decides the type, and older
            // versions use the NetworkInfo type. In both branches the result stays unknown unless
            // the active network is connected.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (activeNetwork != null && activeNetwork.isConnected() && nc != null) {
                    // Only Wi-Fi maps to wifi. Any other transport becomes wwan, so a connected
                    // Ethernet link, for example, yields wwan.
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        // connected to wifi
                        networkType = "wifi";
                    } else {
                        // any other transport counts as mobile data
                        networkType = "wwan";
                    }
                }
            }else{
                //before M
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        // connected to wifi
                        networkType = "wifi";
                    } else {
                        // any other network type counts as mobile data
                        networkType = "wwan";
                    }
                }
            }
        }
        // Example: with no active network, or with a network that is not connected, unknown is
        // returned.
        return networkType;
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    private String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    private String getPaymentStoreType(Activity activity, Capabilities capabilities) {
        try {
            // For the WW region the store is fixed to GOOGLE without calling CNWrapper. Other
            // regions ask CNWrapper and cast its result to String, and any exception, including a
            // failed cast, yields null.
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                return StoreType.GOOGLE.name();
            }
            return (String) CNWrapper.getInstance().callMethod("getPaymentStoreType", activity);
        } catch (Exception e) {
            return null;
        }
    }

    private String getPushProviderType(Activity activity, Capabilities capabilities) {
        try {
            // Same pattern as the store type: FCM is fixed for WW, CNWrapper decides elsewhere,
            // and any failure gives null.
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                return PushProviderType.FCM.name();
            }
            return (String) CNWrapper.getInstance().callMethod("getPushProviderType", activity);
        } catch (Exception e) {
            return null;
        }
    }

    private String getAffCode(Activity activity, Capabilities capabilities) {
        try {
            // No affiliate code is reported in the WW region.
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                return null;
            }
            return (String) CNWrapper.getInstance().callMethod("getAffCode", activity);
        } catch (Exception e) {
            return null;
        }
    }

    private String getCountryCode(Activity activity, Capabilities capabilities) {
        // The country comes from the default locale, not from the network or SIM, and the
        // parameters are unused. For example, en-US gives US, and a locale without a country gives
        // an empty string.
        return Locale.getDefault().getCountry();
    }

    private String getMac(Context context, Capabilities capabilities) {
        mac = getLocalMacAddress();
        // The WifiManager address is read only when the wlan0 lookup returns null or empty.
        if (TextUtils.isEmpty(mac)) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            mac = wifiManager.getConnectionInfo().getMacAddress();
        }
        return mac;
    }

    /**
     * Scans the network interfaces for one named wlan0, ignoring case, and returns its hardware
     * address as colon-separated uppercase hex. It returns null when there is no such interface or
     * when enumeration throws.
     */
    private static String getLocalMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    // A wlan0 without a hardware address ends the search with null and does not go
                    // on to other interfaces.
                    if (macBytes == null) {
                        return null;
                    }

                    StringBuilder macAddress = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X prints a negative byte as its unsigned value. For example, bytes
                        // {10, -1} build "0A:FF:".
                        macAddress.append(String.format("%02X:", b));
                    }

                    // Removes the trailing colon, so "0A:FF:" becomes "0A:FF". The length check
                    // covers an empty address array, which yields an empty string.
                    if (macAddress.length() > 0) {
                        macAddress.deleteCharAt(macAddress.length() - 1);
                    }
                    return macAddress.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getImei(Activity activity, Capabilities capabilities) {
        try {
            // IMEI and IMSI, below, are never requested in the WW region. Elsewhere CNWrapper
            // supplies them, and any exception yields null.
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                return null;
            }
            return (String) CNWrapper.getInstance().callMethod("getImei", activity);
        } catch (Exception e) {
            return null;
        }
    }

    private String getImsi(Activity activity, Capabilities capabilities) {
        try {
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                return null;
            }
            return (String) CNWrapper.getInstance().callMethod("getImsi", activity);
        } catch (Exception e) {
            return null;
        }
    }

    private String getAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Gson names each key after its field, for example appVersion or networkType, and by default
     * omits fields that are null.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }


    /**
     * Holds only advertisingId, carrier, locale, networkType and timezone. JSONObject.put removes
     * a key whose value is null, so an unset advertising ID does not appear.
     */
    public String frequentlyDeviceInfoToJsonString() throws JSONException {
        JSONObject deviceinfo = new JSONObject();
        deviceinfo.put("advertisingId",advertisingId);
        deviceinfo.put("carrier",carrier);
        deviceinfo.put("locale",locale);
        deviceinfo.put("networkType",networkType);
        deviceinfo.put("timezone",timezone);
        return deviceinfo.toString();
    }

}

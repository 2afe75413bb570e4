/*
 * Holds a notification channel's name and importance level, and converts it to and from JSON with
 * Gson. A null JSON input yields an empty instance and logs a warning instead of failing.
 */
package com.obtarel.lcx.android.nativeplugin.google.model;

import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;
import com.google.gson.Gson;

@SuppressWarnings({"HardCodedStringLiteral", "HardCodedStringLiteralSub"})
public class LCXNotificationChannel {

    private static final String TAG = LCXNotificationChannel.class.getSimpleName();

    // region プロパティ宣言・定義

    /** チャンネル名 */
    private String ChannelName;
    /** 重要度レベル */
    private int NotificationLevel;

    // endregion

    // region コンストラクタ

    /**
     * インスタンスの生成を行います。
     *
     * @param channelName       チャンネル名
     * @param notificationLevel 重要度レベル
     */
    public LCXNotificationChannel(String channelName, int notificationLevel) {
        ChannelName = channelName;
        NotificationLevel = notificationLevel;
    }

    /**
     * インスタンスを生成します。
     */
    private LCXNotificationChannel() {
    }

    // endregion

    // region パブリックメソッド

    /**
     * チャンネル名を取得します。
     *
     * @return チャンネル名
     */
    public String getChannelName() {
        return ChannelName;
    }

    /**
     * 重要度レベルを取得します。
     *
     * @return 重要度レベル
     */
    public int getNotificationLevel() {
        return NotificationLevel;
    }

    /**
     * 現状の内容でJsonシリアライズを実施します。
     *
     * @return パラメータ
     */
    public String toJsonString() {
        final Gson gson = new Gson();
        // Gson writes each field under its declared name, so renaming ChannelName or
        // NotificationLevel changes the JSON keys that fromJsonString reads.
        return gson.toJson(this);
    }

    /**
     * Jsonシリアライズされたパラメータを元にインスタンスを生成します。
     */
    public static LCXNotificationChannel fromJsonString(String jsonParam) {
        final Gson gson = new Gson();
        if(jsonParam != null) {
            // Gson sets the fields directly, bypassing the public constructor.
            return gson.fromJson(jsonParam, LCXNotificationChannel.class);
        } else {
            LCXLog.w(TAG, "LCXNotificationChannel does not exist.");
            // Returns an instance with a null name and level 0 rather than null.
            return new LCXNotificationChannel();
        }
    }

    // endregion

}

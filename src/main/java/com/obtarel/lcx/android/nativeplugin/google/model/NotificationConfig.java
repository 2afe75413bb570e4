package com.obtarel.lcx.android.nativeplugin.google.model;

import java.io.Serializable;

/**
 * Holds three identifiers that are set only in the constructor; there are no setters.
 */
public class NotificationConfig implements Serializable {

    // region プロパティ宣言・定義

    /** Android側のアプリID */
    private String applicationId;
    /** APIキー */
    private String apiKey;
    /** プロジェクトID */
    private String projectId;

    // endregion

    // region コンストラクタ

    /**
     * インスタンスの生成を行います。
     */
    public NotificationConfig(String applicationId, String apiKey, String projectId) {
        // Values are stored without null or empty checks, so each getter returns exactly what was
        // passed.
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    // endregion

    // region パブリックメソッド

    /**
     *  Android側のアプリIDを取得します。
     * @return アプリID
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * APIキーを取得します。
     * @return APIキー
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * プロジェクトIDを取得します。
     * @return プロジェクトID
     */
    public String getProjectId() {
        return projectId;
    }

    // endregion
}

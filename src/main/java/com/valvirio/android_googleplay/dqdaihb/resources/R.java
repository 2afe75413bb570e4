package com.valvirio.android_googleplay.dqdaihb.resources;

/**
 * このクラスではアプリで使用するリソースIDを定義します。
 */
public final class R {

    private R() {}

    /**
     * mipmapフォルダに配置するリソースに対するIDを定義します。
     */
    public static final class mipmap {
        private mipmap() {}

        /** リモート通知に使用するアイコン */
        public static final int remote_notification_icon = 2131361796;
    }
}

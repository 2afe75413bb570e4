/*
 * Hands the method name and message to UnityPlayer.UnitySendMessage, always aimed at the one fixed
 * game object named below.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to the game's callback object.
 */
public class MessageManager {
    private static final String GAME_OBJECT_NAME = "LCXNativePluginCallback";

    public static void sendMessage(String methodName, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, methodName, message);
    }
}

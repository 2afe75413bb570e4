package com.unity3d.player;

/**
 * Stand-in for the Unity engine's message bridge: prints each message that the plug-in sends to
 * a game object, where the engine would hand it to the game's script.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("message to " + gameObject + "." + methodName + ": " + message);
    }
}

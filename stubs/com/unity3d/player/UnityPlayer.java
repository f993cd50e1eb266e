package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's UnityPlayer (Unity's classes.jar can't be had here): only UnitySendMessage,
 * which prints each message and keeps it in {@link #messages} as {gameObject, method, message}.
 */
public class UnityPlayer {
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        messages.add(new String[] {gameObject, method, message});
    }
}

/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which no registry serves.
 * It is the plain view the activity shows, and UnitySendMessage prints each message the game would
 * receive as one line and keeps them, in order, in MESSAGES.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public View getView() {
        return this;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        MESSAGES.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}

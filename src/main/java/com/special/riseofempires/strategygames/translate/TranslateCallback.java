/*
 * Receives the translated text when a translation finishes.
 */
package com.special.riseofempires.strategygames.translate;

public interface TranslateCallback {
    void onTranslateDone(String result);
}

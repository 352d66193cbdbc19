/*
 * Drives the native input bar through the JSON commands Unity sends, both through the activity's
 * unity2android("UIMyNativeInput", ...) and through MyInputDialog.unity2android directly. The
 * tests then check the dialog's views and the callbacks recorded for the Unity object and method
 * that ShowKeyboard names. Each test opens the bar with show(), which sends SHOW and takes
 * Robolectric's latest dialog. dismiss() runs after every test, so the one-bar-at-a-time rule
 * cannot make the next test's ShowKeyboard fail. Idling the main looper lets work posted there,
 * such as the dismissal, finish before the assertions run.
 */
package com.special.riseofempires.strategygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.special.riseofempires.strategygames.components.MyInputDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyInputDialogTest extends AppTest {
    /**
     * ShowKeyboard names Chat.OnInput as the target of the bar's callbacks, which the tests read
     * back with received("Chat", "OnInput", ...); text, fontSize and fontName set what the bar
     * starts with.
     */
    private static final String SHOW = "{\"type\":\"ShowKeyboard\",\"unityGameObject\":\"Chat\","
            + "\"unityMethodName\":\"OnInput\",\"text\":\"hi\",\"fontSize\":30,\"fontName\":\"serif\"}";

    @After
    public void dismiss() {
        // Dismiss is sent even when the test showed no bar, and the looper is idled so the
        // dismissal completes before the next test shows a bar.
        MyInputDialog.unity2android(activity, "{\"type\":\"Dismiss\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog show() {
        assertEquals("success", activity.unity2android("UIMyNativeInput", SHOW));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Converts an sp size into the pixels EditText.getTextSize reports; for example, 30 sp at a
     * scaledDensity of 1.5 gives 45 px.
     */
    private float sp(float size) {
        return size * activity.getResources().getDisplayMetrics().scaledDensity;
    }

    @Test
    public void showKeyboardShowsTheBarWithItsFont() {
        Dialog dialog = show();
        assertTrue(dialog.isShowing());
        EditText edit = dialog.findViewById(R.id.InputDialog_EditText);
        assertEquals("hi", edit.getText().toString());
        assertEquals(sp(30), edit.getTextSize(), 0.01);
        // Equality with the serif typeface proves the font was applied only because serif differs
        // from the default, which the next line checks.
        assertEquals(Typeface.create("serif", Typeface.NORMAL), edit.getTypeface());
        assertNotEquals(Typeface.DEFAULT, edit.getTypeface());
    }

    @Test
    public void setTextThenGetTextAndTheButtonSendsIt() throws Exception {
        Dialog dialog = show();
        // The value has spaces around it: the text-changed callback sees them, but GetText returns
        // the text trimmed.
        activity.unity2android("UIMyNativeInput", "{\"type\":\"SetText\",\"value\":\" hello \"}");
        assertEquals("hello", MyInputDialog.unity2android(activity, "{\"type\":\"GetText\"}"));
        assertEquals(" hello ", received("Chat", "OnInput", "onTextChanged").get(0).getString("s"));

        ((Button) dialog.findViewById(R.id.InputDialog_SendButton)).performClick();
        assertEquals("hello", received("Chat", "OnInput", "onButtonClick").get(0).getString("text"));

        // Once the limit is 3, a six-character SetText still answers success but keeps only its
        // first three characters, "abc".
        activity.unity2android("UIMyNativeInput", "{\"type\":\"setMaxCharCount\",\"value\":3}");
        assertEquals("success", activity.unity2android("UIMyNativeInput", "{\"type\":\"SetText\",\"value\":\"abcdef\"}"));
        assertEquals("abc", MyInputDialog.unity2android(activity, "{\"type\":\"GetText\"}"));
    }

    @Test
    public void setFontSizeChangesTheSize() {
        Dialog dialog = show();
        activity.unity2android("UIMyNativeInput", "{\"type\":\"SetFontSize\",\"value\":14}");
        assertEquals(sp(14), ((EditText) dialog.findViewById(R.id.InputDialog_EditText)).getTextSize(), 0.01);
    }

    @Test
    public void onlyOneBarAtATimeUntilDismissed() throws Exception {
        show();
        // A second ShowKeyboard while a bar is up is refused rather than replacing the bar.
        assertEquals("An instance already exists", MyInputDialog.unity2android(activity, SHOW));
        activity.unity2android("UIMyNativeInput", "{\"type\":\"Dismiss\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // onDismiss carries the text the bar held, here the initial "hi".
        assertEquals("hi", received("Chat", "OnInput", "onDismiss").get(0).getString("text"));
        assertEquals("success", MyInputDialog.unity2android(activity, SHOW));
    }

    @Test
    public void commandsNeedAShownBar() {
        assertEquals("Must show dialog", MyInputDialog.unity2android(activity, "{\"type\":\"SetText\",\"value\":\"x\"}"));
    }
}

/*
 * A single-instance bottom-of-screen text input bar, shown as a dialog and driven by JSON commands
 * from Unity through unity2android, which returns a status string or the current text. A
 * "ShowKeyboard" command builds and shows the one dialog. Every other command needs that dialog
 * and changes its EditText or send button. Text-change, editor-action, button, layout and dismiss
 * callbacks each build a JSON object with a "type" field and pass it to the activity on the UI
 * thread, addressed to the stored Unity object and method. The static _instance links the two
 * directions: it is set on show and cleared in onDismiss, which lets the next ShowKeyboard
 * succeed.
 */
package com.special.riseofempires.strategygames.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.special.riseofempires.strategygames.R;
import com.special.riseofempires.strategygames.UnityPlayerNativeActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for every event it reports, so all outgoing messages share the same
 * JSON-building path and the same Unity target.
 */
public final class MyInputDialog extends Dialog implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, DialogInterface.OnDismissListener, ViewTreeObserver.OnGlobalLayoutListener {
    private String _unityGameObject;
    private String _unityMethodName;
    private UnityPlayerNativeActivity _activity;
    private static final String TAG = MyInputDialog.class.getName() + "_log";

    /**
     * The one live dialog. While it is non-null, a second ShowKeyboard is refused; while it is
     * null, every other command type is refused.
     */
    private static MyInputDialog _instance = null;

    private static final int DEFAULT_MAX_CHAR_COUNT = 600;
    private static final int DEFAULT_SHOW_LINE_COUNT = 2;
    private static final int DEFAULT_MAX_SHOW_LINE_COUNT = 4;
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    /**
     * ARGB black with alpha 0xaa, so the hint shows as a lighter black than the text.
     */
    private static final int DEFAULT_HINT_COLOR = 0xaa000000;
    private static final int DEFAULT_BUTTON_TEXT_COLOR = Color.BLACK;
    private static final int DEFAULT_BACK_COLOR = Color.WHITE;
    private static final int DEFAULT_GRAVITY = Gravity.LEFT | Gravity.TOP;
    private static final float DEFAULT_FONT_SIZE = 22f;

    /**
     * Hands the message to the activity on the UI thread. The target is read from the
     * _unityGameObject and _unityMethodName fields set at ShowKeyboard time, and the first two
     * arguments are not used.
     */
    protected void android2unity(final String unityGameObject, final String unityMethodName, final String parameter) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.android2unity(_unityGameObject, _unityMethodName, parameter);
            }
        });
    }

    /**
     * Returns "success" for a handled or unknown command, the exception text when parsing fails, a
     * refusal message, or the trimmed text for GetText.
     */
    public static String unity2android(UnityPlayerNativeActivity activity, String jsonStr) {
        JSONObject json = null;
        String type = null;
        try {
            json = new JSONObject(jsonStr);
            // getString throws when "type" is absent, so a missing type and malformed JSON both
            // come back as the exception text.
            type = json.getString("type");
        } catch (Exception e) {
            String errorMsg = e.toString();
            Log.e(TAG, errorMsg);
            return errorMsg;
        }

        if (type.equals("ShowKeyboard")) {
            if (_instance != null) {
                Log.e(TAG, "An instance already exists");
                return "An instance already exists";
            }

            String unityGameObject, unityMethodName;
            try {
                unityGameObject = json.getString("unityGameObject");
                unityMethodName = json.getString("unityMethodName");
            } catch (Exception e) {
                String errorMsg = e.toString();
                Log.e(TAG, errorMsg);
                return errorMsg;
            }
            // The target fields are filled after construction but before show(), so they are set
            // before the first layout pass reports to Unity.
            _instance = new MyInputDialog(activity, json);
            _instance._unityGameObject = unityGameObject;
            _instance._unityMethodName = unityMethodName;
            _instance.show();
        } else if (_instance == null) {
            Log.e(TAG, "Must show dialog");
            return "Must show dialog";
        } else if (type.equals("SetText")) {
            _instance.setText(json.optString("value", ""));
        } else if (type.equals("SetButtonText")) {
            _instance.setButtonText(json.optString("value", ""));
        } else if (type.equals("SetHintText")) {
            _instance.setHintText(json.optString("value", ""));
        } else if (type.equals("SetFontSize")) {
            // Unlike construction, setters take the new value from the "value" key, falling back
            // to the same defaults.
            _instance.setFontSize((float) json.optDouble("value", DEFAULT_FONT_SIZE));
        } else if (type.equals("SetTextColor")) {
            _instance.setTextColor(json.optInt("value", DEFAULT_TEXT_COLOR));
        } else if (type.equals("SetBackColor")) {
            _instance.setBackColor(json.optInt("value", DEFAULT_BACK_COLOR));
        } else if (type.equals("SetHintColor")) {
            _instance.setHintColor(json.optInt("value", DEFAULT_HINT_COLOR));
        } else if (type.equals("setButtonTextColor")) {
            _instance.setButtonTextColor(json.optInt("value", DEFAULT_BUTTON_TEXT_COLOR));
        } else if (type.equals("setMaxCharCount")) {
            _instance.setMaxCharCount(json.optInt("value", DEFAULT_MAX_CHAR_COUNT));
        } else if (type.equals("SetGravity")) {
            _instance.setGravity(json.optInt("value", DEFAULT_GRAVITY));
        } else if (type.equals("SetInputType")) {
            _instance.setInputType(json.optInt("value", 0));
        } else if (type.equals("SetImeOptions")) {
            _instance.SetImeOptions(json.optInt("value", 0));
        } else if (type.equals("SetShowLines")) {
            // SetShowLines and SelectText read named keys instead of "value".
            int showLineCount = json.optInt("showLineCount", DEFAULT_SHOW_LINE_COUNT);
            int maxShowLineCount = json.optInt("maxShowLineCount", DEFAULT_MAX_SHOW_LINE_COUNT);
            _instance.setShowLines(showLineCount, maxShowLineCount);
        } else if (type.equals("SelectText")) {
            int position = json.optInt("position", 0);
            // With the defaults, SelectText selects the first character, if any.
            int length = json.optInt("length", 1);
            _instance.selectText(position, length);
        } else if (type.equals("GetText")) {
            // Returns the text itself in place of "success"; an empty field yields "".
            return _instance.getText();
        } else if (type.equals("Dismiss")) {
            // dismiss() triggers onDismiss, which clears _instance and sends the final text.
            _instance.dismiss();
        }
        return "success";
    }

    /**
     * Only reached through ShowKeyboard. Each JSON key is optional and falls back to the listed
     * default.
     */
    private MyInputDialog(UnityPlayerNativeActivity activity, JSONObject json) {
        super(activity);
        _activity = activity;
        String text = json.optString("text", "");
        String buttonText = json.optString("buttonText", "done");
        String hintText = json.optString("hintText", "please input text");
        String fontName = json.optString("fontName", "");
        float fontSize = (float) json.optDouble("fontSize", DEFAULT_FONT_SIZE);

        int textColor = json.optInt("textColor", DEFAULT_TEXT_COLOR);
        int backColor = json.optInt("backColor", DEFAULT_BACK_COLOR);
        int hintColor = json.optInt("hintColor", DEFAULT_HINT_COLOR);
        int buttonTextColor = json.optInt("buttonTextColor", DEFAULT_BUTTON_TEXT_COLOR);
        int maxCharCount = json.optInt("maxCharCount", DEFAULT_MAX_CHAR_COUNT);
        int gravity = json.optInt("gravity", DEFAULT_GRAVITY);
        int inputType = json.optInt("inputType", 0);
        int imeOptions = json.optInt("imeOptions", 0);
        int showLineCount = json.optInt("showLineCount", DEFAULT_SHOW_LINE_COUNT);
        int maxShowLineCount = json.optInt("maxShowLineCount", DEFAULT_MAX_SHOW_LINE_COUNT);
        // Passed to init as showKeyboard; false builds the dialog but places it off screen.
        boolean showInputBox = json.optBoolean("showInputBox", true);

        InputFilter[] filters = null;
        // A maxCharCount of 0 leaves no length cap. The default 600 installs LengthFilter(600),
        // which cuts longer input to 600 characters.
        if (maxCharCount != 0) {
            filters = new InputFilter[]{new InputFilter.LengthFilter(maxCharCount)};
        }
        init(text,
                buttonText,
                hintText,
                fontName,
                fontSize,
                textColor,
                backColor,
                hintColor,
                buttonTextColor,
                gravity,
                inputType,
                imeOptions,
                filters,
                showLineCount,
                maxShowLineCount,
                showInputBox);
    }

    /**
     * Builds the view tree, styles it from the given values and wires every listener, then focuses
     * the edit box. It must run before show().
     */
    public void init(
            String text,
            String buttonText,
            String hintText,
            String fontName,
            float fontSize,
            int textColor,
            int backColor,
            int hintColor,
            int buttonTextColor,
            int gravity,
            int inputType,
            int imeOptions,
            InputFilter[] filters,
            int showLineCount,
            int maxShowLineCount,
            Boolean showKeyboard) {
        // Window position is set first from the showKeyboard flag: bottom of the screen, or off
        // screen.
        setVisible(showKeyboard);
        Window window = getWindow();

        //去标题。一定要在setContentView之前调用
        window.requestFeature(Window.FEATURE_NO_TITLE);

        //去除padding
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The views exist only after this call, so every findViewById below and in the setters
        // depends on it.
        setContentView(createInputBox());

        // Full screen width, with height fitted to the edit box and button row.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);// 取消背景变暗

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        EditText editText = findViewById(R.id.InputDialog_EditText);
        // The initial text is set before the TextWatcher is added, so it sends no change events to
        // Unity.
        editText.setText(text);
        editText.setTextSize(fontSize);
        if (!fontName.isEmpty()) {
            editText.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        }
        editText.setTextColor(textColor);
        editText.setBackgroundColor(backColor);
        editText.setGravity(gravity);
        editText.setHint(hintText);
        editText.setHintTextColor(hintColor);
        // Zero or negative counts keep the EditText's own line settings.
        if (showLineCount > 0) {
            editText.setLines(showLineCount);
        }
        if (maxShowLineCount > 0) {
            editText.setMaxLines(maxShowLineCount);
        }
        editText.setInputType(inputType);
        editText.setImeOptions(imeOptions);
        // filters is null when maxCharCount was 0, so no filter is installed.
        if (filters != null && filters.length > 0) {
            editText.setFilters(filters);
        }

        // Once the edit box gains focus, the window asks for the soft keyboard to stay visible.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        editText.setOnEditorActionListener(this);
        editText.addTextChangedListener(this);

        Button sendBtn = findViewById(R.id.InputDialog_SendButton);

        sendBtn.setText(buttonText);
        sendBtn.setTextColor(buttonTextColor);
        sendBtn.setOnClickListener(this);
        // Reports the decor view size to Unity after each layout pass of the dialog window.
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        setOnDismissListener(this);

        // Focusing here runs the focus listener above, which sets the keyboard mode before the
        // dialog is shown.
        editText.requestFocus();
    }

    /**
     * Moves the dialog window between its visible bottom position and an off-screen one by
     * changing the window's layout attributes.
     */
    public final void setVisible(boolean showKeyboard) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        if (!showKeyboard) {
            // Hidden mode: the window is moved off screen
            params.gravity = Gravity.AXIS_CLIP;
            params.x = 20000;
            params.y = 20000;
        } else {
            // Visible mode docks the window at the bottom edge with no offset.
            params.gravity = Gravity.BOTTOM;
            params.x = 0;
            params.y = 0;
        }
        window.setAttributes(params);
    }

    /**
     * Builds the row in code: an edit box that fills the width left of a right-aligned,
     * transparent send button. The ids let init and the setters find both views later.
     */
    private final View createInputBox() {
        Context context = getContext();
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        layout.setBackground(new ColorDrawable(Color.WHITE));

        // Edit box: full width left of the send button, vertically centered
        EditText editText = new EditText(context);
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // RelativeLayout resolves LEFT_OF by id during layout, so it works although the button is
        // added afterwards.
        editTextParams.addRule(RelativeLayout.LEFT_OF, R.id.InputDialog_SendButton);
        editText.setLayoutParams(editTextParams);
        editText.setId(R.id.InputDialog_EditText);
        layout.addView(editText);

        // Send button: aligned to the parent's right edge, vertically centered
        Button sendBtn = new Button(context);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendBtn.setLayoutParams(btnParams);
        sendBtn.setId(R.id.InputDialog_SendButton);
        sendBtn.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(sendBtn);

        // Padding is in raw pixels, so its on-screen size varies with screen density.
        layout.setPadding(16, 4, 16, 4);

        return layout;
    }

    /**
     * Returns the text with leading and trailing whitespace removed, or null before the views
     * exist.
     */
    public String getText() {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText == null) {
            return null;
        } else {
            return editText.getText().toString().trim();
        }
    }

    public final void setText(String text) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setText(text);
            // Moves the cursor to the end of the new text, as the length filter may have cut it.
            editText.setSelection(editText.getText().length());
        }
    }

    public final void setButtonText(String text) {
        Button sendBtn = findViewById(R.id.InputDialog_SendButton);
        if (sendBtn != null) {
            sendBtn.setText(text);
        }
    }

    public final void setHintText(String text) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setHint(text);
        }
    }

    public final void setFontSize(float fontSize) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setTextSize(fontSize);
        }
    }

    public final void setTextColor(int color) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setTextColor(color);
        }
    }

    public final void setBackColor(int color) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setBackgroundColor(color);
        }
    }

    public final void setHintColor(int color) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setHintTextColor(color);
        }
    }

    public final void setButtonTextColor(int color) {
        Button sendBtn = findViewById(R.id.InputDialog_SendButton);
        if (sendBtn != null) {
            sendBtn.setTextColor(color);
        }
    }

    /**
     * Replaces all filters. A value of 0 or less installs an empty array, which removes any length
     * cap.
     */
    public final void setMaxCharCount(int maxCharCount) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            if (maxCharCount > 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCharCount)});
            } else {
                editText.setFilters(new InputFilter[0]);
            }
        }
    }

    public final void setGravity(int gravity) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setGravity(gravity);
        }
    }

    public final void setInputType(int type) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setInputType(type);
        }
    }

    public final void SetImeOptions(int imeOptions) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setImeOptions(imeOptions);
        }
    }

    /**
     * Unlike init, both counts are applied even when zero or negative.
     */
    public final void setShowLines(int showLineCount, int maxShowLineCount) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            editText.setLines(showLineCount);
            editText.setMaxLines(maxShowLineCount);
        }
    }

    /**
     * Applies the selection only when it fits the text. For example, position 2 with length 3
     * needs at least 5 characters; otherwise nothing happens.
     */
    public final void selectText(int position, int length) {
        EditText editText = findViewById(R.id.InputDialog_EditText);
        if (editText != null) {
            if (editText.getText().length() >= position + length) {
                editText.setSelection(position, position + length);
            }
        }
    }

    /**
     * Sends the whole trimmed text after each edit, including edits made by SetText.
     */
    @Override
    public final void afterTextChanged(Editable s) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "afterTextChanged");
            json.put("text", s.toString().trim());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        android2unity(_unityGameObject, _unityMethodName, json.toString());
    }

    /**
     * Sends the untrimmed text and the range about to change: count characters from start will be
     * replaced by after new ones.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "beforeTextChanged");
            json.put("s", s.toString());
            json.put("start", start);
            json.put("count", count);
            json.put("after", after);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        android2unity(_unityGameObject, _unityMethodName, json.toString());
    }

    /**
     * Sends the untrimmed text and the changed range: count new characters from start replaced
     * before old ones.
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "onTextChanged");
            json.put("s", s.toString());
            json.put("start", start);
            json.put("before", before);
            json.put("count", count);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        android2unity(_unityGameObject, _unityMethodName, json.toString());
    }

    /**
     * Returning true marks every editor action as handled, so the EditText skips its default
     * handling. Unity receives the action id and decides what to do.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "onEditorAction");
            json.put("actionId", actionId);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        android2unity(_unityGameObject, _unityMethodName, json.toString());
        return true;
    }

    /**
     * The button only reports the trimmed text and leaves the dialog open; closing it takes a
     * Dismiss command.
     */
    @Override
    public final void onClick(View v) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "onButtonClick");
            json.put("text", getText());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        android2unity(_unityGameObject, _unityMethodName, json.toString());
    }

    /**
     * Sends the decor view's size in pixels after a layout pass.
     */
    @Override
    public void onGlobalLayout() {
        final JSONObject json = new JSONObject();
        try {
            json.put("type", "onGlobalLayout");
            View decorView = getWindow().getDecorView();
            json.put("width", decorView.getWidth());
            json.put("height", decorView.getHeight());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // Created on the thread running the layout callback. The 200 ms delay holds the message
        // before it reaches android2unity.
        Handler hd = new Handler();
        hd.postDelayed(new Runnable() {
            @Override
            public void run() {
                android2unity(_unityGameObject, _unityMethodName, json.toString());
            }
        }, 200);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Cleared before notifying Unity, so a ShowKeyboard sent in response to onDismiss is
        // accepted.
        _instance = null;
        JSONObject json = new JSONObject();
        try {
            json.put("type", "onDismiss");
            // The views still exist after dismissal, so the final text can be read.
            json.put("text", getText());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        android2unity(_unityGameObject, _unityMethodName, json.toString());
    }
}

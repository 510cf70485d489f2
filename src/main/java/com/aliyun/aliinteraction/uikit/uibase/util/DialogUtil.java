/*
 * Two one-shot AlertDialog helpers: 取消 only dismisses, and 确定 hands control back to the caller, as
 * a Runnable in confirm or as an InputCallback given the edited text in input. Neither returns the
 * dialog, so callers cannot dismiss it themselves.
 */
package com.aliyun.aliinteraction.uikit.uibase.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class DialogUtil {

    public interface InputCallback {
        void onInput(String text);
    }

    /**
     * Asks message; onConfirm runs on 确定.
     */
    public static void confirm(Context context, String message, Runnable onConfirm) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> onConfirm.run())
                .show();
    }

    /**
     * Asks for one text, starting from initialText; callback gets it on 确定.
     */
    public static void input(Activity activity, String title, String initialText, InputCallback callback) {
        // The positive-button lambda reads this EditText only when 确定 is pressed, so the callback
        // gets what the user typed, not initialText.
        EditText editText = new EditText(activity);
        editText.setText(initialText);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(editText)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> callback.onInput(editText.getText().toString()))
                .show();
    }
}

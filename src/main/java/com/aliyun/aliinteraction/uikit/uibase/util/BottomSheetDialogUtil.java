package com.aliyun.aliinteraction.uikit.uibase.util;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheetDialogUtil {

    /**
     * A bottom sheet holding layoutRes, its views ready for findViewById.
     */
    public static BottomSheetDialog create(Context context, int layoutRes) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(layoutRes);
        return dialog;
    }
}

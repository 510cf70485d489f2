package com.melranix.queen.menu.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The window the beauty menu is attached to, for its dialogs.
 */
public class BeautyContextUtils {

    private static WeakReference<Context> attached = new WeakReference<>(null);

    public static void setCurAttachedViewContext(Context context) {
        attached = new WeakReference<>(context);
    }

    public static Context getCurAttachedViewContext() {
        return attached.get();
    }
}

/*
 * Static helpers shared by the two lottery dialogs: a color palette, a TextView factory,
 * GradientDrawable builders, density conversion and bottom-sheet window setup. All sizes are given
 * in dp and converted with the display density, rounded to whole pixels.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;

final class LotteryUi {

    /**
     * Dark palette shared by both dialogs; PANEL is used both for the sheet background and as the
     * navigation bar color passed to configureBottomSheet.
     */
    static final int PANEL = Color.rgb(22, 23, 28);
    static final int PANEL_LIGHT = Color.rgb(33, 34, 41);
    static final int ACCENT = Color.rgb(232, 62, 77);
    static final int MUTED = Color.rgb(151, 154, 164);
    static final int GOLD = Color.rgb(255, 196, 92);

    private LotteryUi() {
    }

    /**
     * setTextSize(float) interprets the value in sp, so text follows the user's font scale.
     */
    static TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * The radius is converted from dp to pixels before being applied to all four corners.
     */
    static GradientDrawable rounded(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Adds a 1dp stroke on top of the rounded fill.
     */
    static GradientDrawable outlined(Context context, int color, float radiusDp, int strokeColor) {
        GradientDrawable drawable = rounded(context, color, radiusDp);
        drawable.setStroke(dp(context, 1), strokeColor);
        return drawable;
    }

    static GradientDrawable topRounded(Context context, int color, float topRadiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float radius = dp(context, topRadiusDp);
        // Corner radii go in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners are rounded.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return drawable;
    }

    /**
     * The oval fills the view bounds, so it becomes a circle on square views such as the 34dp
     * avatars.
     */
    static GradientDrawable oval(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Returns early when the activity is finishing or the dialog has no window. Otherwise it pins
     * the window to the bottom at full width and content height, and dims what lies behind it by
     * dim.
     */
    static void configureBottomSheet(Dialog dialog, Activity activity, int navigationBarColor, float dim) {
        if (activity.isFinishing()) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        // A transparent window background lets the content's rounded top corners show instead of
        // the default dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = dim;
        // dimAmount has an effect only while FLAG_DIM_BEHIND is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);
        AppUtil.removeBottomSafeArea(window, navigationBarColor);
    }

    /**
     * Multiplies by the display density and rounds. For example, 20dp at density 2.75 gives 55px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}

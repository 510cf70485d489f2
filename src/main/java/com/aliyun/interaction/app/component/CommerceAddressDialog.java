/*
 * Builds a bottom-sheet form, entirely in code, for a receiver, phone number, three-level region
 * and street details, then posts them to the app server as a new commerce address. Tapping the
 * region row starts a cascade. showAreaLevel fetches the options for one level, showAreaPicker
 * lists them in a second sheet, and applyArea records the choice and fetches the next level until
 * the district is set. The loadingAreas and saving flags block overlapping fetches and repeated
 * saves. The region names and ids filled in by applyArea are what saveAddress validates and sends.
 * After a successful save the sheet closes and the Listener is told.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.AppResult;
import com.aliyun.auiappserver.model.LiveAreaOption;
import com.aliyun.auiappserver.model.LiveCommerceAddressSaveRequest;

import java.util.Collections;
import java.util.List;

/**
 * Compact dark bottom sheet for creating a commerce shipping address.
 */
final class CommerceAddressDialog extends Dialog {

    /**
     * Runs after the server accepts the address and after this sheet has been dismissed; it
     * carries no data about the saved address.
     */
    interface Listener {
        void onAddressSaved();
    }

    /**
     * A fixed dark palette shared by the sheet, the area picker and the default toggle; PANEL is
     * also passed to AppUtil.removeBottomSafeArea.
     */
    private static final int PANEL = Color.rgb(32, 33, 39);
    private static final int SURFACE = Color.rgb(43, 44, 51);
    private static final int SURFACE_ELEVATED = Color.rgb(50, 51, 59);
    private static final int DIVIDER = Color.rgb(59, 60, 68);
    private static final int BORDER = Color.rgb(67, 68, 77);
    private static final int MUTED = Color.rgb(169, 171, 180);
    private static final int ACCENT = Color.rgb(232, 62, 77);

    private final Activity activity;
    private final Listener listener;
    private final EditText receiverInput;
    private final EditText phoneInput;
    private final TextView regionValue;
    private final EditText detailInput;
    private final TextView defaultToggle;
    private final TextView submit;

    /**
     * Starts from the constructor argument and is flipped by the toggle; saveAddress maps it to
     * defaultNot 1 when on and 2 when off.
     */
    private boolean defaultAddress;
    /**
     * True while an area fetch is in flight; the region row and showAreaLevel both check it, so a
     * second tap cannot start a parallel request.
     */
    private boolean loadingAreas;
    /**
     * Set only through setSaving, so the submit button follows it. It becomes true when a save
     * starts, goes back to false on failure, and stays true after a success while the sheet
     * dismisses.
     */
    private boolean saving;
    /**
     * Names of the chosen region levels, joined by updateRegionValue for display and sent as they
     * are in the save body; empty means not chosen.
     */
    private String province = "";
    private String city = "";
    private String area = "";
    /**
     * Codes of the chosen levels. Zero means not chosen, and saveAddress refuses to submit while
     * any of the three is 0.
     */
    private long provinceId;
    private long cityId;
    private long areaId;

    /**
     * Builds the whole view tree up front so the final input, toggle and submit fields can be
     * assigned here; the window itself is styled later, in show().
     */
    CommerceAddressDialog(Activity activity, boolean defaultAddress, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.defaultAddress = defaultAddress;
        // Must run before setContentView at the end of the constructor, because the platform
        // rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14), dp(10), dp(14), dp(16));
        // Only the top corners are rounded, since the sheet sits against the bottom edge.
        content.setBackground(topRoundedBackground(PANEL, 20));
        scrollView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A small grab-handle bar, 36 by 4 dp, centred with 14 dp below it; nothing here gives it
        // drag behaviour.
        content.addView(handle(),
                centered(dp(36), dp(4), 0, dp(14)));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView title = text("新增收货地址", 20,
                Color.WHITE, true);
        header.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = text("×", 28, MUTED, false);
        close.setGravity(Gravity.CENTER);
        // Uses dismissSafely, so a close tap while the activity is finishing or destroyed does
        // nothing.
        close.setOnClickListener(v -> dismissSafely());
        header.addView(close, new LinearLayout.LayoutParams(
                dp(36), dp(36)));
        content.addView(header, matchWrap());

        TextView hint = text("地址只用于本次商品配送，可在个人中心继续管理",
                12, MUTED, false);
        LinearLayout.LayoutParams hintParams = matchWrap();
        hintParams.topMargin = dp(3);
        content.addView(hint, hintParams);

        receiverInput = input("收货人姓名", InputType.TYPE_CLASS_TEXT,
                true);
        addField(content, "收货人", receiverInput, dp(14));

        phoneInput = input("11位手机号码",
                InputType.TYPE_CLASS_PHONE, true);
        phoneInput.setMaxLines(1);
        addField(content, "手机号", phoneInput, dp(12));

        LinearLayout regionRow = new LinearLayout(activity);
        regionRow.setOrientation(LinearLayout.HORIZONTAL);
        regionRow.setGravity(Gravity.CENTER_VERTICAL);
        regionRow.setPadding(dp(12), 0, dp(12), 0);
        regionRow.setBackground(roundedStrokeBackground(SURFACE_ELEVATED,
                BORDER, 8, 1));
        regionValue = text("请选择省、市、区",
                14, Color.rgb(116, 118, 127), false);
        regionValue.setSingleLine(true);
        regionValue.setEllipsize(TextUtils.TruncateAt.END);
        regionRow.addView(regionValue,
                new LinearLayout.LayoutParams(0, dp(46), 1));
        regionValue.setGravity(Gravity.CENTER_VERTICAL);
        TextView arrow = text("›", 24, MUTED, false);
        arrow.setGravity(Gravity.CENTER);
        regionRow.addView(arrow, new LinearLayout.LayoutParams(
                dp(24), dp(46)));
        // Taps are ignored while a fetch or save is running. Otherwise the picker always restarts
        // at the province level with parent id 0, so a new pick replaces the earlier one level by
        // level.
        regionRow.setOnClickListener(v -> {
            if (!loadingAreas && !saving) {
                showAreaLevel(1, 0L);
            }
        });
        addField(content, "所在地区", regionRow, dp(12));

        // The multi-line flag together with singleLine false lets the street text wrap, showing 3
        // to 4 lines.
        detailInput = input("街道、门牌号、楼栋和房间号",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                false);
        detailInput.setGravity(Gravity.TOP);
        detailInput.setMinLines(3);
        detailInput.setMaxLines(4);
        detailInput.setPadding(dp(12), dp(11), dp(12), dp(11));
        addField(content, "详细地址", detailInput, dp(12));

        LinearLayout defaultRow = new LinearLayout(activity);
        defaultRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams defaultParams = matchWrap();
        defaultParams.topMargin = dp(14);
        content.addView(defaultRow, defaultParams);

        LinearLayout defaultTextColumn = new LinearLayout(activity);
        defaultTextColumn.setOrientation(LinearLayout.VERTICAL);
        defaultRow.addView(defaultTextColumn,
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        defaultTextColumn.addView(text("设为默认地址", 14, Color.WHITE,
                true), matchWrap());
        defaultTextColumn.addView(text("下次购买时优先使用", 11, MUTED,
                false), matchWrap());

        defaultToggle = text("", 13, Color.WHITE, true);
        defaultToggle.setGravity(Gravity.CENTER);
        // Only the in-memory flag changes here; nothing reaches the server until saveAddress reads
        // it.
        defaultToggle.setOnClickListener(v -> {
            this.defaultAddress = !this.defaultAddress;
            updateDefaultToggle();
        });
        defaultRow.addView(defaultToggle, new LinearLayout.LayoutParams(
                dp(52), dp(30)));
        // Called once so the toggle's text and colours match the initial defaultAddress before the
        // sheet is first shown.
        updateDefaultToggle();

        // marginMatch gives a 1 dp, full-width line, here with 16 dp above it and 14 dp below.
        content.addView(divider(), marginMatch(dp(16), dp(14)));
        submit = text("保存并使用", 15, Color.WHITE, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(roundedBackground(ACCENT, 22));
        submit.setOnClickListener(v -> saveAddress());
        content.addView(submit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));

        setContentView(scrollView);
        // Touching outside cancels the sheet. A save callback that arrives afterwards then finds
        // isShowing false and returns early.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Does nothing when the activity is finishing or destroyed. After super.show() the window
     * exists, so it is restyled as a full-width bottom sheet and set to resize when the keyboard
     * opens, which keeps the lower fields reachable through the ScrollView.
     */
    @Override
    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        super.show();
        configureBottomWindow(this);
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Dismisses only when the sheet is showing and its activity is still alive; in every other
     * case it silently does nothing.
     */
    void dismissSafely() {
        if (isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            dismiss();
        }
    }

    /**
     * level is 1, 2 or 3 for province, city and district, and parentId is the code of the chosen
     * parent, or 0 at the top level. For example, picking a province with code 11 leads to
     * showAreaLevel(2, 11).
     */
    private void showAreaLevel(int level, long parentId) {
        if (loadingAreas || saving) {
            return;
        }
        loadingAreas = true;
        // Kept so that a failed first fetch can put back whatever the row showed before the
        // loading text.
        final String oldText = regionValue.getText() == null
                ? "" : regionValue.getText().toString();
        regionValue.setText("地区加载中...");
        regionValue.setTextColor(MUTED);
        AppServerApi.instance().fetchCommerceAddressAreas(parentId, level)
                .invoke(new InteractionCallback<AppResult<List<LiveAreaOption>>>() {
                    @Override
                    public void onSuccess(AppResult<List<LiveAreaOption>> result) {
                        // Cleared before the liveness check so the flag cannot stay set, and
                        // updateRegionValue replaces the loading text with the current selection
                        // or the placeholder.
                        loadingAreas = false;
                        updateRegionValue();
                        if (!isAlive()) {
                            return;
                        }
                        if (result == null || !result.isSuccess()) {
                            showToast(result != null && !TextUtils.isEmpty(result.message)
                                    ? result.message : "地区加载失败，请稍后重试");
                            // The earlier text is restored only while no province has been chosen;
                            // once a province is set, the names written by updateRegionValue stay.
                            if (provinceId == 0L) {
                                regionValue.setText(oldText);
                            }
                            return;
                        }
                        // A null data list becomes an empty list, which showAreaPicker answers
                        // with a toast instead of opening an empty picker.
                        showAreaPicker(level, result.data == null
                                ? Collections.<LiveAreaOption>emptyList() : result.data);
                    }

                    @Override
                    public void onError(InteractionError error) {
                        // Same reset as the success path. The error's own message is shown in
                        // preference to the generic text.
                        loadingAreas = false;
                        updateRegionValue();
                        showToast(error != null && !TextUtils.isEmpty(error.msg)
                                ? error.msg : "地区加载失败，请稍后重试");
                    }
                });
    }

    /**
     * Opens a separate bottom-sheet Dialog with one row per option; tapping a row closes the
     * picker and passes the option to applyArea. Cancelling the picker leaves the selection at
     * whatever level was already reached.
     */
    private void showAreaPicker(int level, List<LiveAreaOption> options) {
        if (!isAlive()) {
            return;
        }
        if (options == null || options.isEmpty()) {
            showToast("暂无可选地区");
            return;
        }
        final Dialog picker = new Dialog(activity);
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14), dp(10), dp(14), dp(16));
        content.setBackground(topRoundedBackground(PANEL, 20));
        content.addView(handle(), centered(dp(36), dp(4), 0, dp(14)));

        String title = level == 1 ? "选择省份"
                : level == 2 ? "选择城市" : "选择区县";
        content.addView(text(title, 18, Color.WHITE, true), matchWrap());

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (LiveAreaOption option : options) {
            // Null or unnamed entries are skipped, so a list made only of such entries yields a
            // picker with no rows.
            if (option == null || TextUtils.isEmpty(option.name)) {
                continue;
            }
            TextView item = text(option.name, 15, Color.WHITE, false);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(12), 0, dp(12), 0);
            item.setBackground(roundedStrokeBackground(SURFACE, BORDER, 7, 1));
            item.setOnClickListener(v -> {
                picker.dismiss();
                // Each row captures its own option and the level. The picker is dismissed first,
                // so the next level's picker opens on its own.
                applyArea(level, option);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            params.topMargin = dp(8);
            list.addView(item, params);
        }
        // The scroll area gets the smaller of 430 dp and 54% of the screen height. At density 3 on
        // a 2400 px tall screen, dp(430) is 1290 and 2400*0.54 is 1296, so the height is 1290 px.
        // The height is fixed, so a short list also leaves blank space below it.
        int maxHeight = Math.min(dp(430), Math.round(
                activity.getResources().getDisplayMetrics().heightPixels * 0.54f));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        listParams.topMargin = dp(6);
        content.addView(scrollView, listParams);
        picker.setContentView(content);
        picker.setCanceledOnTouchOutside(true);
        picker.show();
        // As in show(), the bottom-sheet styling is applied after show() has created the picker's
        // window.
        configureBottomWindow(picker);
    }

    /**
     * Each level clears every level below it, so choosing a new province also drops the old city
     * and district. The next level is then fetched with the chosen code as its parent. Level 3
     * only records the district and ends the chain.
     */
    private void applyArea(int level, LiveAreaOption option) {
        if (level == 1) {
            provinceId = option.code;
            province = option.name;
            cityId = 0L;
            city = "";
            areaId = 0L;
            area = "";
            updateRegionValue();
            showAreaLevel(2, option.code);
        } else if (level == 2) {
            cityId = option.code;
            city = option.name;
            areaId = 0L;
            area = "";
            updateRegionValue();
            showAreaLevel(3, option.code);
        } else {
            areaId = option.code;
            area = option.name;
            updateRegionValue();
        }
    }

    /**
     * Joins the non-empty names with single spaces; province "Guangdong", city "Shenzhen" and an
     * empty district give "Guangdong Shenzhen". With nothing chosen it shows the grey placeholder
     * instead.
     */
    private void updateRegionValue() {
        StringBuilder builder = new StringBuilder();
        append(builder, province);
        append(builder, city);
        append(builder, area);
        if (builder.length() == 0) {
            regionValue.setText("请选择省、市、区");
            regionValue.setTextColor(Color.rgb(116, 118, 127));
        } else {
            regionValue.setText(builder.toString());
            regionValue.setTextColor(Color.WHITE);
        }
    }

    /**
     * Checks the receiver, phone, region and details in that order and stops at the first problem.
     * A bad text field gets focus and an inline error; an incomplete region gets a toast. Only
     * when every check passes is the request built and sent.
     */
    private void saveAddress() {
        if (saving) {
            return;
        }
        String receiver = value(receiverInput);
        String telephone = value(phoneInput);
        String details = value(detailInput);
        if (TextUtils.isEmpty(receiver)) {
            receiverInput.requestFocus();
            receiverInput.setError("请填写收货人");
            return;
        }
        // After trimming, the phone must be exactly 11 digits starting with 1. "13812345678"
        // passes, while "+8613812345678", "1381234567" and digits with spaces inside all fail.
        if (!telephone.matches("^1\\d{10}$")) {
            phoneInput.requestFocus();
            phoneInput.setError("请填写正确的11位手机号");
            return;
        }
        // Ids, not names, are checked, so a province picked without its city or district is
        // rejected.
        if (provinceId == 0L || cityId == 0L || areaId == 0L) {
            showToast("请选择完整的省市区");
            return;
        }
        if (TextUtils.isEmpty(details)) {
            detailInput.requestFocus();
            detailInput.setError("请填写详细地址");
            return;
        }
        LiveCommerceAddressSaveRequest body = new LiveCommerceAddressSaveRequest();
        body.receiver = receiver;
        body.telephone = telephone;
        body.province = province;
        body.provinceId = provinceId;
        body.city = city;
        body.cityId = cityId;
        body.area = area;
        body.areaId = areaId;
        body.details = details;
        body.defaultNot = defaultAddress ? 1 : 2;

        // Set before the request, so a second tap is stopped both by the saving check and by the
        // disabled button.
        setSaving(true);
        AppServerApi.instance().saveCommerceAddress(body)
                .invoke(new InteractionCallback<AppResult<Void>>() {
                    @Override
                    public void onSuccess(AppResult<Void> result) {
                        // If the sheet was closed or the activity finished in the meantime,
                        // nothing is touched, saving is left as it is and the listener is not
                        // called.
                        if (!isAlive()) {
                            return;
                        }
                        if (result == null || !result.isSuccess()) {
                            setSaving(false);
                            showToast(result != null && !TextUtils.isEmpty(result.message)
                                    ? result.message : "地址保存失败，请稍后重试");
                            return;
                        }
                        // On success saving stays true; the sheet dismisses first, then the toast
                        // shows and the listener runs.
                        dismissSafely();
                        showToast("地址已保存");
                        if (listener != null) {
                            listener.onAddressSaved();
                        }
                    }

                    @Override
                    public void onError(InteractionError error) {
                        if (!isAlive()) {
                            return;
                        }
                        setSaving(false);
                        showToast(error != null && !TextUtils.isEmpty(error.msg)
                                ? error.msg : "地址保存失败，请稍后重试");
                    }
                });
    }

    /**
     * Keeps the flag and the submit button in step: while saving, the button is disabled, dimmed
     * to 55% opacity and relabelled; otherwise all three are restored.
     */
    private void setSaving(boolean saving) {
        this.saving = saving;
        submit.setEnabled(!saving);
        submit.setAlpha(saving ? 0.55f : 1f);
        submit.setText(saving ? "保存中..." : "保存并使用");
    }

    private void updateDefaultToggle() {
        defaultToggle.setText(defaultAddress ? "已开启" : "关闭");
        defaultToggle.setBackground(roundedBackground(
                defaultAddress ? ACCENT : SURFACE, 15));
        defaultToggle.setTextColor(defaultAddress ? Color.WHITE : MUTED);
    }

    /**
     * Adds a bold label with the field 7 dp below it. Every field gets a fixed 46 dp height except
     * detailInput, which wraps to its line count. During the receiver and phone calls detailInput
     * is still null, so the comparison is false for them.
     */
    private void addField(LinearLayout parent, String label, View field, int topMargin) {
        TextView labelView = text(label, 13, Color.WHITE, true);
        LinearLayout.LayoutParams labelParams = matchWrap();
        labelParams.topMargin = topMargin;
        parent.addView(labelView, labelParams);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                field == detailInput ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : dp(46));
        fieldParams.topMargin = dp(7);
        parent.addView(field, fieldParams);
    }

    /**
     * Gives every text input the same look: white text, grey hint, a rounded bordered background
     * and 12 dp side padding. Callers then change lines or padding where needed.
     */
    private EditText input(String hint, int inputType, boolean singleLine) {
        EditText input = new EditText(activity);
        input.setTextSize(14);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.rgb(116, 118, 127));
        input.setHint(hint);
        input.setInputType(inputType);
        input.setSingleLine(singleLine);
        input.setPadding(dp(12), 0, dp(12), 0);
        input.setBackground(roundedStrokeBackground(SURFACE_ELEVATED, BORDER, 8, 1));
        return input;
    }

    /**
     * The callbacks use this to decide whether the UI may still be touched: the activity must be
     * neither finishing nor destroyed, and this sheet must still be showing.
     */
    private boolean isAlive() {
        return !activity.isFinishing() && !activity.isDestroyed() && isShowing();
    }

    /**
     * Returns trimmed text, so input made only of spaces counts as empty in saveAddress's checks.
     */
    private String value(EditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    private void append(StringBuilder builder, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value.trim());
        }
    }

    /**
     * Toasts only while the activity is neither finishing nor destroyed; a message raised later is
     * dropped.
     */
    private void showToast(String message) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With one argument, setTextSize treats the size as scaled pixels (sp).
     */
    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value == null ? "" : value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setLetterSpacing(0f);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private View handle() {
        View view = new View(activity);
        view.setBackground(roundedBackground(Color.rgb(91, 93, 102), 2));
        return view;
    }

    private View divider() {
        View view = new View(activity);
        view.setBackgroundColor(DIVIDER);
        return view;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams marginMatch(int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        return params;
    }

    private LinearLayout.LayoutParams centered(int width, int height, int topMargin,
                                               int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * radius is given in dp and converted to pixels here.
     */
    private GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private GradientDrawable roundedStrokeBackground(int color, int strokeColor,
                                                      int radius, int strokeDp) {
        GradientDrawable drawable = roundedBackground(color, radius);
        drawable.setStroke(dp(strokeDp), strokeColor);
        return drawable;
    }

    /**
     * The radii array holds an x and y pair for top-left, top-right, bottom-right and bottom-left
     * in turn, so only the first two corners are rounded.
     */
    private GradientDrawable topRoundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float corner = dp(radius);
        drawable.setCornerRadii(new float[]{
                corner, corner, corner, corner, 0, 0, 0, 0
        });
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding; for example, 14 dp at density 2.75 is 38.5, which
     * rounds to 39 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Turns a dialog's window into a full-width bottom sheet: a transparent window background so
     * the rounded panel shows, bottom gravity, wrap-content height and a 46% dim behind it.
     * Returns early if the dialog has no window.
     */
    private void configureBottomWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.46f;
        window.setAttributes(params);
        AppUtil.removeBottomSafeArea(window, PANEL);
    }
}

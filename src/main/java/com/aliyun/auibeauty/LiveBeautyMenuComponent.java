/*
 * Provides a bottom beauty panel that reads and writes every value through BeautyProfileStore's
 * static methods and builds its cards in code. Preset cards are built once in their own row. One
 * shared container is refilled per tab with basic or advanced beauty parameters, shape parameters
 * or colour filters. activeParameter decides which store value the single seek bar edits, and
 * bindingSeekBar keeps programmatic seek bar moves from being written back. The nested Component
 * toggles the panel with slide animations when it receives a "BeautyClicked" event, and
 * panelVisible guards the posted and end-of-animation callbacks against show and hide calls that
 * overlap.
 */
package com.aliyun.auibeauty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alivc.auibeauty.queenbeauty.BeautyProfileStore;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.auiappserver.model.LiveModel;

import java.util.EnumMap;
import java.util.Map;

public class LiveBeautyMenuComponent extends FrameLayout implements ComponentHolder {

    /**
     * Tab ids double as indexes into tabViews and are the values that selectTab compares against.
     */
    private static final int TAB_BEAUTY = 0;
    private static final int TAB_SHAPE = 1;
    private static final int TAB_FILTER = 2;

    /**
     * ARGB values: the accent colours the label of a selected card, and the muted white (alpha
     * 0x99) colours labels that are not selected.
     */
    private static final int COLOR_ACCENT = 0xffe83e4d;
    private static final int COLOR_TEXT = 0xffffffff;
    private static final int COLOR_TEXT_MUTED = 0x99ffffff;

    private final Component component = new Component();
    /**
     * Preset cards are built once and kept for the panel's lifetime. The parameter and filter maps
     * are cleared whenever the shared container is refilled. EnumMap iterates in enum declaration
     * order.
     */
    private final Map<BeautyProfileStore.Preset, CardBinding> presetCards =
            new EnumMap<>(BeautyProfileStore.Preset.class);
    private final Map<BeautyProfileStore.Parameter, CardBinding> parameterCards =
            new EnumMap<>(BeautyProfileStore.Parameter.class);

    private final Map<ColorFilter, CardBinding> filterCards =
            new EnumMap<>(ColorFilter.class);

    private final TextView[] tabViews = new TextView[3];
    private Context appContext;

    private View customPanel;
    private View presetScroll;
    private View parameterControl;
    private LinearLayout presetContainer;
    private LinearLayout parameterContainer;
    private SeekBar parameterSeekBar;
    private TextView parameterValue;

    /**
     * The parameter the seek bar currently edits. Each show*Parameters call resets it to the first
     * parameter card of its set.
     */
    private BeautyProfileStore.Parameter activeParameter = BeautyProfileStore.Parameter.SMOOTH;

    /**
     * Stays true only inside refreshActiveParameter, so progress changes caused by setMax or
     * setProgress there never reach the store.
     */
    private boolean bindingSeekBar;
    /**
     * Remembered so that reopening the panel returns to the last tab the user had open.
     */
    private int selectedTab = TAB_BEAUTY;
    /**
     * Read by selectTab so that going back to the beauty tab restores the basic or advanced card
     * set that was last shown.
     */
    private boolean showingAdvanced;
    /**
     * Logical visibility, which flips before the show or hide animation finishes. Posted and
     * end-of-animation callbacks check it so they do nothing when the state has changed since they
     * were scheduled.
     */
    private boolean panelVisible;

    public LiveBeautyMenuComponent(Context context) {
        this(context, null);
    }

    public LiveBeautyMenuComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveBeautyMenuComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();
        LayoutInflater.from(context).inflate(R.layout.irl_beauty, this, true);

        // The panel starts hidden. Being clickable lets it consume touches on its own area instead
        // of passing them to views underneath.
        setVisibility(GONE);
        setClickable(true);

        customPanel = findViewById(R.id.beauty_custom_panel);
        presetScroll = findViewById(R.id.beauty_preset_scroll);
        presetContainer = findViewById(R.id.beauty_preset_container);
        parameterContainer = findViewById(R.id.beauty_parameter_container);
        parameterControl = findViewById(R.id.beauty_parameter_control);
        parameterValue = findViewById(R.id.beauty_parameter_value);
        parameterSeekBar = findViewById(R.id.beauty_parameter_seekbar);
        tabViews[TAB_BEAUTY] = findViewById(R.id.beauty_tab_beauty);
        tabViews[TAB_SHAPE] = findViewById(R.id.beauty_tab_shape);
        tabViews[TAB_FILTER] = findViewById(R.id.beauty_tab_filter);

        // The store is brought up before any cards are built, so the first selection highlights
        // and seek bar position read its current values.
        BeautyProfileStore.applySavedOrNatural(appContext);
        initTabs();
        buildPresetCards();
        bindSeekBar();
        showBeautyParameters(false);
        selectTab(TAB_BEAUTY);

        // Reset applies the NATURAL preset and forces the beauty tab back to its basic card set.
        // Both are re-highlighted from the store.
        findViewById(R.id.beauty_reset).setOnClickListener(v -> {
            BeautyProfileStore.applyPreset(appContext, BeautyProfileStore.Preset.NATURAL);
            showingAdvanced = false;
            selectTab(TAB_BEAUTY);
            showBeautyParameters(false);
            updatePresetSelection();
        });
        findViewById(R.id.beauty_close).setOnClickListener(v -> hidePanel());
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private void initTabs() {
        for (int index = 0; index < tabViews.length; index++) {
            // Each listener captures its own final copy of the loop index as its tab id.
            final int tab = index;
            tabViews[index].setOnClickListener(v -> selectTab(tab));
        }
    }

    private void buildPresetCards() {
        addPresetCard(BeautyProfileStore.Preset.OFF, "关", "关闭",
                "关闭全部美颜、美型和滤镜");
        addPresetCard(BeautyProfileStore.Preset.NATURAL, "自", "自然",
                "磨皮22  美白12  红润6  瘦脸8  大眼4");
        addPresetCard(BeautyProfileStore.Preset.CLEAR, "清", "清透",
                "轻磨皮、轻美白和轻锐化，保留皮肤质感");
        addPresetCard(BeautyProfileStore.Preset.CAMERA, "镜", "上镜",
                "稍强磨皮和轮廓，瘦脸强度不超过15");
        updatePresetSelection();
    }

    private void addPresetCard(BeautyProfileStore.Preset preset, String icon, String name,
                               String description) {
        CardBinding card = createCard(icon, name, 76, 46);
        card.root.setOnClickListener(v -> {
            // Tapping the preset that is already current switches to OFF, and tapping any other
            // preset applies it. For example, NATURAL current plus a NATURAL tap gives OFF, and a
            // CLEAR tap gives CLEAR. Tapping OFF while OFF stays OFF.
            BeautyProfileStore.Preset nextPreset = BeautyProfileStore.getPreset(appContext) == preset
                    && preset != BeautyProfileStore.Preset.OFF ? BeautyProfileStore.Preset.OFF : preset;
            BeautyProfileStore.applyPreset(appContext, nextPreset);
            updatePresetSelection();
            // Re-syncs the parameter highlight and seek bar with whatever the store now reports
            // for the active parameter after the preset change.
            refreshActiveParameter();
        });
        card.root.setOnLongClickListener(v -> {
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });
        presetContainer.addView(card.root);
        presetCards.put(preset, card);
    }

    private void bindSeekBar() {
        parameterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Signed parameters use the range 0..200 with 100 as zero
                int value = isSigned(activeParameter) ? progress - 100 : progress;
                parameterValue.setText(String.valueOf(value));
                // The label updates for every change, but only drags made by the user outside a
                // binding pass are written to the store.
                if (bindingSeekBar || !fromUser) {
                    return;
                }
                BeautyProfileStore.updateParameter(appContext, activeParameter, value);
                // A manual edit can change which preset the store reports, so the preset highlight
                // is recomputed.
                updatePresetSelection();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void selectTab(int tab) {
        selectedTab = tab;
        for (int index = 0; index < tabViews.length; index++) {
            tabViews[index].setSelected(index == tab);
        }

        // The custom panel is shown for every tab. A tab id outside 0..2 only updates the tab
        // highlights.
        customPanel.setVisibility(View.VISIBLE);
        if (tab == TAB_BEAUTY) {
            presetScroll.setVisibility(View.VISIBLE);
            // Rebuilds the beauty cards with the remembered basic or advanced flag, which also
            // resets activeParameter.
            showBeautyParameters(showingAdvanced);
            return;
        }

        if (tab == TAB_SHAPE) {
            presetScroll.setVisibility(View.GONE);
            showShapeParameters();
            return;
        }

        if (tab == TAB_FILTER) {
            presetScroll.setVisibility(View.GONE);
            // The filter tab hides the seek bar and fills the container with filter cards instead.
            showFilterPresets();
        }
    }

    private void showBeautyParameters(boolean advanced) {
        parameterControl.setVisibility(View.VISIBLE);
        showingAdvanced = advanced;
        // Old cards are removed from both the container and the map, so highlights never target
        // cards from another tab.
        parameterContainer.removeAllViews();
        parameterCards.clear();
        if (advanced) {
            // The "back" action card comes first in the advanced set, and the "advanced" card
            // comes last in the basic set.
            addActionCard("返", "返回", () -> showBeautyParameters(false));
            addParameterCard(BeautyProfileStore.Parameter.NASOLABIAL, "纹", "法令纹");
            addParameterCard(BeautyProfileStore.Parameter.EYE_BAG, "袋", "黑眼圈");
            addParameterCard(BeautyProfileStore.Parameter.SATURATION, "饱", "饱和度");
            addParameterCard(BeautyProfileStore.Parameter.CONTRAST, "比", "对比度");
            activeParameter = BeautyProfileStore.Parameter.NASOLABIAL;
        } else {
            addParameterCard(BeautyProfileStore.Parameter.SMOOTH, "柔", "磨皮");
            addParameterCard(BeautyProfileStore.Parameter.WHITEN, "白", "美白");
            addParameterCard(BeautyProfileStore.Parameter.ROSY, "润", "红润");
            addParameterCard(BeautyProfileStore.Parameter.SHARPEN, "锐", "锐化");
            addParameterCard(BeautyProfileStore.Parameter.BRIGHT_EYE, "亮", "亮眼");
            addActionCard("调", "高级", () -> showBeautyParameters(true));
            activeParameter = BeautyProfileStore.Parameter.SMOOTH;
        }
        refreshActiveParameter();
    }

    private void showShapeParameters() {
        parameterControl.setVisibility(View.VISIBLE);
        parameterContainer.removeAllViews();
        parameterCards.clear();
        addParameterCard(BeautyProfileStore.Parameter.THIN_FACE, "瘦", "瘦脸");
        addParameterCard(BeautyProfileStore.Parameter.BIG_EYE, "眼", "大眼");
        addParameterCard(BeautyProfileStore.Parameter.CHIN, "颏", "下巴");
        addParameterCard(BeautyProfileStore.Parameter.FOREHEAD, "额", "额头");
        activeParameter = BeautyProfileStore.Parameter.THIN_FACE;
        refreshActiveParameter();
    }

    private void showFilterPresets() {
        parameterControl.setVisibility(View.GONE);
        parameterContainer.removeAllViews();
        parameterCards.clear();
        // Only the filter tab clears and rebuilds filterCards.
        filterCards.clear();
        addFilterCard(ColorFilter.ORIGINAL, "原", "原图");
        addFilterCard(ColorFilter.CLEAR, "清", "清透");
        addFilterCard(ColorFilter.WARM, "暖", "暖阳");
        addFilterCard(ColorFilter.COOL, "冷", "冷白");
        addFilterCard(ColorFilter.CINEMA, "影", "电影");
        updateFilterSelection();
    }

    private void addFilterCard(ColorFilter filter, String icon, String name) {
        CardBinding card = createCard(icon, name, 66, 44);
        card.root.setOnClickListener(v -> {
            // A filter writes its saturation and contrast pair and saves at once, without going
            // through the seek bar.
            BeautyProfileStore.applyColorAdjustments(appContext, filter.saturation, filter.contrast);
            BeautyProfileStore.saveCurrent(appContext);
            updateFilterSelection();
            updatePresetSelection();
        });
        parameterContainer.addView(card.root);
        filterCards.put(filter, card);
    }

    private void updateFilterSelection() {
        int saturation = BeautyProfileStore.getParameter(BeautyProfileStore.Parameter.SATURATION);
        int contrast = BeautyProfileStore.getParameter(BeautyProfileStore.Parameter.CONTRAST);
        // CUSTOM is the fallback when the stored pair matches no filter, and it has no card. For
        // example, saturation 8 and contrast 3 highlight WARM, while 8 and 4 highlight nothing.
        ColorFilter selectedFilter = ColorFilter.CUSTOM;
        for (ColorFilter filter : ColorFilter.values()) {
            if (filter != ColorFilter.CUSTOM
                    && filter.saturation == saturation
                    && filter.contrast == contrast) {
                selectedFilter = filter;
                break;
            }
        }
        for (Map.Entry<ColorFilter, CardBinding> entry : filterCards.entrySet()) {
            setCardSelected(entry.getValue(), entry.getKey() == selectedFilter);
        }
    }

    private void addParameterCard(BeautyProfileStore.Parameter parameter, String icon, String name) {
        CardBinding card = createCard(icon, name, 66, 44);
        card.root.setOnClickListener(v -> {
            // The first tap on a card only selects it. A second tap on the active card resets its
            // value to 0. For example, with SMOOTH active at 22, tapping SMOOTH sets 0, while
            // tapping WHITEN only switches the seek bar to WHITEN.
            if (activeParameter == parameter && BeautyProfileStore.getParameter(parameter) != 0) {
                BeautyProfileStore.updateParameter(appContext, parameter, 0);
            }
            activeParameter = parameter;
            refreshActiveParameter();
            updatePresetSelection();
        });
        parameterContainer.addView(card.root);
        parameterCards.put(parameter, card);
    }

    private void addActionCard(String icon, String name, Runnable action) {
        CardBinding card = createCard(icon, name, 66, 44);
        card.root.setOnClickListener(v -> action.run());
        parameterContainer.addView(card.root);
    }

    /**
     * Returns a vertical card that is cardWidthDp wide and fills the row height, with a circleDp
     * square icon above a 19dp label. Callers attach the click behaviour.
     */
    private CardBinding createCard(String icon, String name, int cardWidthDp, int circleDp) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(dp(cardWidthDp),
                LinearLayout.LayoutParams.MATCH_PARENT);
        rootParams.setMarginEnd(dp(2));
        root.setLayoutParams(rootParams);

        TextView circle = new TextView(getContext());
        circle.setGravity(Gravity.CENTER);
        circle.setText(icon);
        circle.setTextColor(COLOR_TEXT);
        circle.setTextSize(15);
        circle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        circle.setBackgroundResource(R.drawable.qmag_beauty_card_bg);
        root.addView(circle, new LinearLayout.LayoutParams(dp(circleDp), dp(circleDp)));

        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(name);
        label.setTextColor(COLOR_TEXT_MUTED);
        label.setTextSize(11);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(19));
        labelParams.topMargin = dp(3);
        root.addView(label, labelParams);
        return new CardBinding(root, circle, label);
    }

    private void refreshActiveParameter() {
        for (Map.Entry<BeautyProfileStore.Parameter, CardBinding> entry : parameterCards.entrySet()) {
            setCardSelected(entry.getValue(), entry.getKey() == activeParameter);
        }

        int value = BeautyProfileStore.getParameter(activeParameter);
        // Raised around setMax and setProgress so that any onProgressChanged they trigger skips
        // the store write.
        bindingSeekBar = true;
        if (isSigned(activeParameter)) {
            // The maximum is set before the progress because setProgress clamps to the current
            // maximum: 150 under an old maximum of 100 would land at 100. For example, a signed
            // value of -20 becomes progress 80 out of 200.
            parameterSeekBar.setMax(200);
            parameterSeekBar.setProgress(value + 100);
        } else {
            parameterSeekBar.setMax(100);
            parameterSeekBar.setProgress(value);
        }
        parameterValue.setText(String.valueOf(value));
        bindingSeekBar = false;
    }

    private void updatePresetSelection() {
        BeautyProfileStore.Preset selectedPreset = BeautyProfileStore.getPreset(appContext);
        for (Map.Entry<BeautyProfileStore.Preset, CardBinding> entry : presetCards.entrySet()) {
            setCardSelected(entry.getValue(), entry.getKey() == selectedPreset);
        }
    }

    private void setCardSelected(CardBinding card, boolean selected) {
        card.root.setSelected(selected);
        // Both the root and the circle get the selected state, so state-dependent backgrounds can
        // react. Only the label colour is set directly.
        card.circle.setSelected(selected);
        card.name.setTextColor(selected ? COLOR_ACCENT : COLOR_TEXT_MUTED);
    }

    private void showPanel() {
        BeautyProfileStore.applySavedOrNatural(appContext);
        panelVisible = true;
        animate().cancel();
        // The panel is made visible at alpha 0 first. The slide offset and animation are posted so
        // getHeight reflects a completed layout.
        setVisibility(View.VISIBLE);
        bringToFront();
        setAlpha(0f);
        updatePresetSelection();
        post(() -> {
            // Skips everything if hidePanel ran before this posted task.
            if (!panelVisible) {
                return;
            }
            // Starts one full panel height below its resting place, and at least 1px when the
            // height is still 0.
            setTranslationY(Math.max(getHeight(), 1));
            // Rebuilds the remembered tab's cards. For the beauty and shape tabs, the store is
            // re-applied and the seek bar re-synced before the slide-in.
            selectTab(selectedTab);
            if (selectedTab == TAB_BEAUTY || selectedTab == TAB_SHAPE) {
                BeautyProfileStore.applySavedOrNatural(appContext);
                refreshActiveParameter();
            }
            animate()
                    .translationY(0)
                    .alpha(1f)
                    .setDuration(220)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null)
                    .start();
        });
    }

    private void hidePanel() {
        // Returns early only when both the flag and the real visibility say the panel is hidden,
        // so a panel that is still animating in can still be closed.
        if (!panelVisible && getVisibility() != View.VISIBLE) {
            return;
        }
        // Saving here means closing by button, back key or toggle event all persist the current
        // values.
        BeautyProfileStore.saveCurrent(appContext);
        panelVisible = false;
        // Cancelling a running slide-in lets the slide-out start from the panel's current position
        // and alpha.
        animate().cancel();
        animate()
                .translationY(Math.max(getHeight(), 1))
                .alpha(0f)
                .setDuration(170)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If showPanel ran in the meantime, panelVisible is true again (its cancel
                        // also ends this animation), so the reset to the hidden state is skipped.
                        if (panelVisible) {
                            return;
                        }
                        setVisibility(View.GONE);
                        setTranslationY(0f);
                        setAlpha(1f);
                        // The listener is removed from the shared animator so later animations do
                        // not run this hide cleanup.
                        animate().setListener(null);
                    }
                })
                .start();
    }

    /**
     * Only saturation and contrast are signed. Their values -100..100 map onto seek bar progress
     * 0..200.
     */
    private boolean isSigned(BeautyProfileStore.Parameter parameter) {
        return parameter == BeautyProfileStore.Parameter.SATURATION
                || parameter == BeautyProfileStore.Parameter.CONTRAST;
    }

    private int dp(int value) {
        // For example, 66dp at density 2.75 is 181.5, which rounds to 182 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the three views of a card so that setCardSelected can restyle it.
     */
    private static final class CardBinding {
        final View root;
        final TextView circle;
        final TextView name;

        CardBinding(View root, TextView circle, TextView name) {
            this.root = root;
            this.circle = circle;
            this.name = name;
        }
    }

    /**
     * Each filter is a fixed signed saturation and contrast pair, matched exactly against the
     * store by updateFilterSelection.
     */
    private enum ColorFilter {
        ORIGINAL(0, 0),
        CLEAR(3, 5),
        WARM(8, 3),
        COOL(-5, 5),
        CINEMA(-8, 12),
        CUSTOM(Integer.MIN_VALUE, Integer.MIN_VALUE);

        final int saturation;
        final int contrast;

        ColorFilter(int saturation, int contrast) {
            this.saturation = saturation;
            this.contrast = contrast;
        }
    }

    /**
     * Connects the panel to the component framework. Every callback works on the outer view's
     * state.
     */
    private class Component extends BaseComponent {

        @Override
        public void onEnterRoomSuccess(LiveModel model) {
            super.onEnterRoomSuccess(model);
            // When isOwner() returns false, the panel is forced hidden at once, with no animation
            // and no save.
            if (!isOwner()) {
                panelVisible = false;
                LiveBeautyMenuComponent.this.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean interceptBackKey() {
            // Back closes the panel and reports the key as consumed while the panel is open or
            // still visible. Otherwise the base class decides.
            if (panelVisible || LiveBeautyMenuComponent.this.getVisibility() == View.VISIBLE) {
                hidePanel();
                return true;
            }
            return super.interceptBackKey();
        }

        @Override
        public void onEvent(String event, Object... args) {
            // Only "BeautyClicked" is handled, toggling on panelVisible. All other events are
            // ignored.
            if ("BeautyClicked".equals(event)) {
                if (panelVisible) {
                    hidePanel();
                } else {
                    showPanel();
                }
            }
        }
    }
}

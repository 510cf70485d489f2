/*
 * Builds a bottom-sheet dialog in code that lists gifts in a four-column grid, shows the reinvest
 * balance and the selected gift, and passes a send tap to a listener. The dialog keeps its own
 * copy of the gift list, the selected index, the balance and a sending flag. Changes to these go
 * through updateSelection or setSending, which decide the send button's text, enabled state and
 * alpha. The host drives the dialog with setReinvestBalance, replaceGifts and setSending. The send
 * button only reports the tap and changes no state itself.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auiappserver.model.LiveGift;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class GiftPanelDialog extends Dialog {
  interface OnGiftSendListener { void onSend(LiveGift gift); }

  private static final int ACCENT = Color.rgb(232, 62, 77);

  private final Activity activity;
  private final List<LiveGift> gifts = new ArrayList<>();
  private final OnGiftSendListener listener;
  private final GiftAdapter adapter;
  private final RecyclerView recyclerView;
  private final LinearLayout.LayoutParams gridParams;
  private final LinearLayout root;
  private final TextView balanceLabel;
  private final TextView selectionLabel;
  private final Button sendButton;
  /**
   * Index into gifts of the highlighted item. It starts at 0, and replaceGifts resets it to 0 when
   * it falls outside the new list.
   */
  private int selectedPosition;
  /**
   * Kept at zero or above. It is compared against gift prices as a BigDecimal, so fractional
   * balances are handled exactly.
   */
  private BigDecimal reinvestBalance = BigDecimal.ZERO;
  /**
   * True while a send is in progress. It blocks the send click and switches the button to its
   * in-progress label.
   */
  private boolean sending;

  GiftPanelDialog(Activity activity, List<LiveGift> gifts, OnGiftSendListener listener) {
    super(activity);
    this.activity = activity;
    this.listener = listener;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Copies the caller's list, so later changes to that list are not seen until replaceGifts.
    if (gifts != null) this.gifts.addAll(gifts);

    root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(14), dp(16), dp(10));
    root.setBackground(topRoundedBackground(Color.rgb(21, 22, 27), 18));

    View handle = new View(activity);
    handle.setBackground(roundedBackground(Color.rgb(91, 93, 102), 2));
    LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(4));
    handleParams.gravity = Gravity.CENTER_HORIZONTAL;
    handleParams.bottomMargin = dp(15);
    root.addView(handle, handleParams);

    LinearLayout titleRow = new LinearLayout(activity);
    titleRow.setOrientation(LinearLayout.VERTICAL);
    TextView title = text(18, Color.WHITE, true);
    title.setText("送礼物");
    balanceLabel = text(12, Color.rgb(255, 190, 99), false);
    balanceLabel.setPadding(0, dp(4), 0, 0);
    titleRow.addView(title);
    titleRow.addView(balanceLabel);
    root.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    recyclerView = new RecyclerView(activity);
    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // The four columns here match the (n + 3) / 4 row count in updateGridHeight, so change both
    // together.
    recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
    adapter = new GiftAdapter();
    recyclerView.setAdapter(adapter);
    // This height is a placeholder: updateGridHeight overwrites it at the end of the constructor
    // and on every replaceGifts.
    gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(112));
    gridParams.topMargin = dp(10);
    root.addView(recyclerView, gridParams);

    View divider = new View(activity);
    divider.setBackgroundColor(Color.rgb(48, 49, 56));
    root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

    LinearLayout bottomRow = new LinearLayout(activity);
    bottomRow.setGravity(Gravity.CENTER_VERTICAL);
    bottomRow.setPadding(0, dp(10), 0, 0);
    selectionLabel = text(13, Color.rgb(200, 201, 207), false);
    bottomRow.addView(selectionLabel, new LinearLayout.LayoutParams(0, dp(42), 1f));
    selectionLabel.setGravity(Gravity.CENTER_VERTICAL);

    sendButton = new Button(activity);
    sendButton.setAllCaps(false);
    sendButton.setTextColor(Color.WHITE);
    sendButton.setTextSize(14);
    sendButton.setText("赠送");
    sendButton.setGravity(Gravity.CENTER);
    sendButton.setPadding(dp(22), 0, dp(22), 0);
    sendButton.setMinHeight(0);
    sendButton.setMinWidth(0);
    sendButton.setBackground(roundedBackground(ACCENT, 21));
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        LiveGift gift = getSelectedGift();
        // Affordability is not checked here; it is enforced only through the button's disabled
        // state. The sending check drops taps that arrive while a send is pending.
        if (!sending && gift != null && listener != null) listener.onSend(gift);
      }
    });
    bottomRow.addView(sendButton, new LinearLayout.LayoutParams(dp(94), dp(42)));
    root.addView(bottomRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(root);
    setCanceledOnTouchOutside(true);
    // Runs after the views exist, so the grid is sized for the initial list. The button reflects a
    // zero balance until setReinvestBalance is called.
    updateGridHeight();
    updateSelection();
  }

  @Override public void show() {
    // Showing a dialog on a finishing activity can fail with a bad window token, so the call is
    // dropped.
    if (activity.isFinishing()) return;
    super.show();
    Window window = getWindow();
    if (window == null) return;
    // A transparent window background lets the rounded top corners of root show instead of the
    // default dialog frame.
    window.setBackgroundDrawableResource(android.R.color.transparent);
    window.setGravity(Gravity.BOTTOM);
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    WindowManager.LayoutParams params = window.getAttributes();
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    params.dimAmount = 0.42f;
    window.setAttributes(params);
    AppUtil.removeBottomSafeArea(window, Color.rgb(21, 22, 27));
  }

  void replaceGifts(List<LiveGift> newGifts) {
    gifts.clear();
    if (newGifts != null) gifts.addAll(newGifts);
    // Keeps the current selection when it still exists, e.g. index 2 in a new list of 5. Index 5
    // in a list of 3 goes back to 0. An empty list leaves 0, which getSelectedGift maps to null.
    if (selectedPosition >= gifts.size()) selectedPosition = 0;
    adapter.notifyDataSetChanged();
    updateGridHeight();
    updateSelection();
  }

  void setReinvestBalance(BigDecimal balance) {
    // Null becomes zero and negatives are clamped, so -3 is stored and displayed as 0.
    reinvestBalance = balance == null ? BigDecimal.ZERO : balance.max(BigDecimal.ZERO);
    balanceLabel.setText("可复投能量肽  " + money(reinvestBalance));
    updateSelection();
  }

  void setSending(boolean sending) {
    this.sending = sending;
    // Re-derives the enabled state from affordability alone. A free gift counts as affordable, so
    // its button stays enabled whenever no send is pending.
    sendButton.setEnabled(!sending && canAfford(getSelectedGift()));
    sendButton.setAlpha(sendButton.isEnabled() ? 1f : 0.55f);
    sendButton.setText(sending ? "发送中…" : canAfford(getSelectedGift()) ? "赠送" : "余额不足");
  }

  void dismissSafely() { if (isShowing()) dismiss(); }

  private LiveGift getSelectedGift() {
    // The bounds check makes an empty list yield null rather than throw.
    return selectedPosition >= 0 && selectedPosition < gifts.size() ? gifts.get(selectedPosition) : null;
  }

  private void updateSelection() {
    LiveGift gift = getSelectedGift();
    if (gift == null) {
      selectionLabel.setText("暂无可用礼物");
      sendButton.setEnabled(false);
    } else if (gift.price <= 0L) {
      selectionLabel.setText(gift.giftName + "  ·  免费");
      sendButton.setEnabled(!sending);
    } else {
      selectionLabel.setText(gift.giftName + "  ·  " + gift.price + " 可复投能量肽");
      sendButton.setEnabled(!sending && canAfford(gift));
    }
    // Label precedence is sending first, then affordability.
    sendButton.setText(sending ? "发送中…" : canAfford(gift) ? "赠送" : "余额不足");
    sendButton.setAlpha(sendButton.isEnabled() ? 1f : 0.55f);
  }

  private boolean canAfford(LiveGift gift) {
    // Price is compared as a BigDecimal. A balance of 9.5 against a price of 10 gives compareTo
    // -1, so the gift is not affordable; 10.0 against 10 gives 0, so it is.
    return gift != null && (gift.price <= 0L
        || reinvestBalance.compareTo(BigDecimal.valueOf(gift.price)) >= 0);
  }

  private String money(BigDecimal value) {
    // stripTrailingZeros then toPlainString turns 12.50 into 12.5 and keeps 100 as 100 rather than
    // 1E+2.
    return value == null ? "0" : value.stripTrailingZeros().toPlainString();
  }

  private void updateGridHeight() {
    // Rows round up, with a minimum of one. 5 gifts give 2 rows and 224dp. 9 gifts give 3 rows and
    // 336dp, which is then capped at 330dp or 38% of screen height, whichever is smaller.
    int rows = Math.max(1, (gifts.size() + 3) / 4);
    int desired = rows * dp(112);
    int maxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.38f);
    gridParams.height = Math.min(desired, Math.min(dp(330), maxHeight));
    // Reassigning the params makes the RecyclerView request a new layout with the changed height.
    recyclerView.setLayoutParams(gridParams);
  }

  private class GiftViewHolder extends RecyclerView.ViewHolder {
    final ImageView icon;
    final TextView name;
    final TextView price;
    GiftViewHolder(View itemView, ImageView icon, TextView name, TextView price) {
      super(itemView);
      this.icon = icon;
      this.name = name;
      this.price = price;
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          int position = getAdapterPosition();
          // NO_POSITION appears while adapter updates are pending. Tapping the item that is
          // already selected does nothing.
          if (position == RecyclerView.NO_POSITION || position == selectedPosition) return;
          int previous = selectedPosition;
          selectedPosition = position;
          // Both the old and the new rows are rebound, so onBindViewHolder moves the highlight
          // border.
          adapter.notifyItemChanged(previous);
          adapter.notifyItemChanged(selectedPosition);
          updateSelection();
          // Cancelling first stops a running bounce before the scale is reset, so quick repeated
          // taps restart it from 0.96.
          view.animate().cancel();
          view.setScaleX(0.96f);
          view.setScaleY(0.96f);
          view.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
        }
      });
    }
  }

  private class GiftAdapter extends RecyclerView.Adapter<GiftViewHolder> {
    @Override public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LinearLayout item = new LinearLayout(activity);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setGravity(Gravity.CENTER);
      item.setPadding(dp(3), dp(7), dp(3), dp(7));
      RecyclerView.LayoutParams itemParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(108));
      itemParams.setMargins(dp(3), dp(2), dp(3), dp(2));
      item.setLayoutParams(itemParams);

      ImageView icon = new ImageView(activity);
      icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      item.addView(icon, new LinearLayout.LayoutParams(dp(58), dp(58)));
      TextView name = text(12, Color.WHITE, false);
      name.setGravity(Gravity.CENTER);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20));
      nameParams.topMargin = dp(2);
      item.addView(name, nameParams);
      TextView price = text(10, Color.rgb(174, 176, 184), false);
      price.setGravity(Gravity.CENTER);
      price.setSingleLine(true);
      item.addView(price, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
      return new GiftViewHolder(item, icon, name, price);
    }

    @Override public void onBindViewHolder(GiftViewHolder holder, int position) {
      LiveGift gift = gifts.get(position);
      // The loader tags the icon with its URL, so a recycled holder does not receive an image from
      // an earlier binding.
      GiftImageLoader.load(holder.icon, gift.iconUrl);
      holder.name.setText(TextUtils.isEmpty(gift.giftName) ? "礼物" : gift.giftName);
      holder.price.setText(gift.price <= 0L ? "免费" : gift.price + " 可复投");
      // A new drawable is made on every bind, chosen by comparing with selectedPosition, so no
      // background carries over between positions.
      holder.itemView.setBackground(position == selectedPosition ? selectedBackground()
          : roundedBackground(Color.TRANSPARENT, 8));
    }

    @Override public int getItemCount() { return gifts.size(); }
  }

  private TextView text(int sp, int color, boolean bold) {
    TextView text = new TextView(activity);
    text.setTextSize(sp);
    text.setTextColor(color);
    if (bold) text.setTypeface(text.getTypeface(), Typeface.BOLD);
    return text;
  }

  private GradientDrawable roundedBackground(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private GradientDrawable topRoundedBackground(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    float radiusPx = dp(radius);
    // Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left. Only the first
    // four values are non-zero, which rounds just the top corners.
    drawable.setCornerRadii(new float[] {
        radiusPx, radiusPx, radiusPx, radiusPx,
        0, 0, 0, 0
    });
    return drawable;
  }

  private GradientDrawable selectedBackground() {
    GradientDrawable drawable = roundedBackground(Color.rgb(38, 29, 34), 8);
    drawable.setStroke(dp(1), ACCENT);
    return drawable;
  }

  private int dp(float value) {
    // Converts dp to pixels with rounding: at density 2.75, 16dp becomes 44px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}

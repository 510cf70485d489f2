/*
 * Returns the record of a sent gift: order and request ids, sender, gift identity, quantity and
 * prices, the split amounts, and the gift's effect settings, read from snake_case JSON with
 * unknown keys ignored.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveGiftSendResponse implements Serializable {

    /**
     * Keys here are snake_case, while LiveGift uses camelCase for the same gift fields, so neither
     * class can read the other's JSON for those fields; LiveGift would leave them at their
     * defaults.
     */
    @JsonProperty("order_no")
    public String orderNo;
    /**
     * Uses the same key as LiveGiftSendRequest, letting a caller pair this reply with the request
     * it sent.
     */
    @JsonProperty("client_request_id")
    public String clientRequestId;
    @JsonProperty("live_id")
    public String liveId;
    @JsonProperty("chat_id")
    public String chatId;
    @JsonProperty("sender_id")
    public String senderId;
    @JsonProperty("sender_nick")
    public String senderNick;
    @JsonProperty("sender_avatar")
    public String senderAvatar;
    @JsonProperty("gift_id")
    public long giftId;
    @JsonProperty("gift_code")
    public String giftCode;
    @JsonProperty("gift_name")
    public String giftName;
    @JsonProperty("quantity")
    public int quantity;
    /**
     * Prices and the score are whole longs, while the anchor, platform and reinvest amounts are
     * BigDecimal and keep their decimal digits.
     */
    @JsonProperty("unit_price")
    public long unitPrice;
    @JsonProperty("total_price")
    public long totalPrice;
    @JsonProperty("contribution_score")
    public long contributionScore;
    @JsonProperty("anchor_amount")
    public BigDecimal anchorAmount;
    @JsonProperty("platform_amount")
    public BigDecimal platformAmount;
    @JsonProperty("reinvest_balance")
    public BigDecimal reinvestBalance;
    @JsonProperty("sent_at")
    public long sentAt;
    @JsonProperty("gift_type")
    public int giftType;
    @JsonProperty("icon_url")
    public String iconUrl;
    @JsonProperty("effect_url")
    public String effectUrl;
    @JsonProperty("effect_format")
    public String effectFormat;
    @JsonProperty("effect_duration_ms")
    public int effectDurationMs;
    @JsonProperty("effect_file_size")
    public long effectFileSize;
    @JsonProperty("resource_version")
    public int resourceVersion;
    @JsonProperty("display_mode")
    public int displayMode;
    /**
     * The same int flag and double scale and offsets as in LiveGift, only under snake_case keys.
     */
    @JsonProperty("face_effect_enabled")
    public int faceEffectEnabled;
    @JsonProperty("face_effect_url")
    public String faceEffectUrl;
    @JsonProperty("face_effect_type")
    public String faceEffectType;
    @JsonProperty("face_effect_duration_ms")
    public int faceEffectDurationMs;
    @JsonProperty("face_effect_scale")
    public double faceEffectScale;
    @JsonProperty("face_effect_offset_x")
    public double faceEffectOffsetX;
    @JsonProperty("face_effect_offset_y")
    public double faceEffectOffsetY;
}

/*
 * Converts a gift-send result to a flat JSON object with snake_case keys and back again, for use
 * as message content. encode writes every field in a fixed order. decode reads the same keys and
 * leaves absent strings null. Absent numbers get defaults through three small helpers.
 */
package com.aliyun.interaction.app.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.auiappserver.model.LiveGiftSendResponse;

/** 礼物消息内容用 JSON 编解码。 */
final class GiftMessageCodec {
  private GiftMessageCodec() {}

  static String encode(LiveGiftSendResponse response) {
    // The true argument makes fastjson keep keys in insertion order, so the output lists fields
    // exactly in the order they are put below.
    JSONObject object = new JSONObject(true);
    object.put("order_no", response.orderNo);
    object.put("client_request_id", response.clientRequestId);
    object.put("live_id", response.liveId);
    object.put("chat_id", response.chatId);
    object.put("sender_id", response.senderId);
    object.put("sender_nick", response.senderNick);
    object.put("sender_avatar", response.senderAvatar);
    object.put("gift_id", response.giftId);
    object.put("gift_code", response.giftCode);
    object.put("gift_name", response.giftName);
    object.put("gift_type", response.giftType);
    object.put("unit_price", response.unitPrice);
    object.put("quantity", response.quantity);
    object.put("total_price", response.totalPrice);
    object.put("display_mode", response.displayMode);
    object.put("icon_url", response.iconUrl);
    object.put("effect_url", response.effectUrl);
    object.put("effect_format", response.effectFormat);
    object.put("effect_duration_ms", response.effectDurationMs);
    object.put("effect_file_size", response.effectFileSize);
    object.put("face_effect_enabled", response.faceEffectEnabled);
    object.put("face_effect_type", response.faceEffectType);
    object.put("face_effect_url", response.faceEffectUrl);
    object.put("face_effect_duration_ms", response.faceEffectDurationMs);
    object.put("face_effect_scale", response.faceEffectScale);
    object.put("face_effect_offset_x", response.faceEffectOffsetX);
    object.put("face_effect_offset_y", response.faceEffectOffsetY);
    object.put("resource_version", response.resourceVersion);
    object.put("contribution_score", response.contributionScore);
    object.put("sent_at", response.sentAt);
    return object.toJSONString();
  }

  /**
   * The text must parse to a JSON object. A missing key does not throw here; it falls back to
   * null, zero or a per-field default.
   */
  static LiveGiftSendResponse decode(String text) {
    JSONObject object = JSON.parseObject(text);
    LiveGiftSendResponse response = new LiveGiftSendResponse();
    response.orderNo = object.getString("order_no");
    response.clientRequestId = object.getString("client_request_id");
    response.liveId = object.getString("live_id");
    response.chatId = object.getString("chat_id");
    response.senderId = object.getString("sender_id");
    response.senderNick = object.getString("sender_nick");
    response.senderAvatar = object.getString("sender_avatar");
    response.giftId = longValue(object, "gift_id");
    response.giftCode = object.getString("gift_code");
    response.giftName = object.getString("gift_name");
    response.giftType = intValue(object, "gift_type");
    response.unitPrice = longValue(object, "unit_price");
    // Quantity is at least 1: an absent key, 0 or -2 all decode as 1, while 5 stays 5.
    response.quantity = Math.max(1, intValue(object, "quantity"));
    // totalPrice is read as sent and is not recomputed from unitPrice times quantity, so a clamped
    // quantity leaves it unchanged.
    response.totalPrice = longValue(object, "total_price");
    response.displayMode = intValue(object, "display_mode");
    response.iconUrl = object.getString("icon_url");
    response.effectUrl = object.getString("effect_url");
    response.effectFormat = object.getString("effect_format");
    response.effectDurationMs = intValue(object, "effect_duration_ms");
    response.effectFileSize = longValue(object, "effect_file_size");
    // The face effect flag is kept as a number rather than a boolean, and is 0 when absent.
    response.faceEffectEnabled = intValue(object, "face_effect_enabled");
    response.faceEffectType = object.getString("face_effect_type");
    response.faceEffectUrl = object.getString("face_effect_url");
    response.faceEffectDurationMs = intValue(object, "face_effect_duration_ms");
    // An absent scale falls back to 1.0 and absent offsets fall back to 0.0, unlike the integer
    // fields, which fall back to 0.
    response.faceEffectScale = doubleValue(object, "face_effect_scale", 1.0);
    response.faceEffectOffsetX = doubleValue(object, "face_effect_offset_x", 0.0);
    response.faceEffectOffsetY = doubleValue(object, "face_effect_offset_y", 0.0);
    response.resourceVersion = intValue(object, "resource_version");
    response.contributionScore = longValue(object, "contribution_score");
    response.sentAt = longValue(object, "sent_at");
    return response;
  }

  /**
   * Returns 0 when the key is absent or null. This turns the boxed Integer into a primitive
   * without an unboxing NullPointerException.
   */
  private static int intValue(JSONObject object, String key) {
    Integer value = object.getInteger(key);
    return value == null ? 0 : value;
  }

  /**
   * Applies the same null-to-zero rule as intValue to long fields such as prices and sizes.
   */
  private static long longValue(JSONObject object, String key) {
    Long value = object.getLong(key);
    return value == null ? 0L : value;
  }

  /**
   * Unlike the integer helpers, the caller chooses the fallback, which is how decode gives scale a
   * default of 1.0.
   */
  private static double doubleValue(JSONObject object, String key, double fallback) {
    Double value = object.getDouble(key);
    return value == null ? fallback : value;
  }
}

/*
 * Each public method only builds an ApiInvoker that holds the endpoint name, the request object
 * and the Jackson type the answer becomes; no request is sent until invoke runs it on the shared
 * cached pool. Most invokers unwrap the envelope's data field, while the two commerce-address
 * calls return the whole envelope and leave the success check to the caller. Every invoker reads
 * the static baseUrl and the token from AppServerTokenManager at send time, so setBaseUrl must
 * have run before invoke, and the token may change between calls.
 */
package com.aliyun.auiappserver;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alivc.auicommon.common.base.util.CommonUtil;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.auiappserver.model.AppResult;
import com.aliyun.auiappserver.model.CreateLiveRequest;
import com.aliyun.auiappserver.model.GetMeetingInfoRequest;
import com.aliyun.auiappserver.model.LinkMicApplyRequest;
import com.aliyun.auiappserver.model.LinkMicHandleRequest;
import com.aliyun.auiappserver.model.LinkMicInviteRequest;
import com.aliyun.auiappserver.model.LinkMicInviteRespondRequest;
import com.aliyun.auiappserver.model.LinkMicMemberRequest;
import com.aliyun.auiappserver.model.UpdateMeetingInfoRequest;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auiappserver.model.LiveAreaOption;
import com.aliyun.auiappserver.model.LiveBusinessRequest;
import com.aliyun.auiappserver.model.LiveCommerceAddressSaveRequest;
import com.aliyun.auiappserver.model.LiveCommerceBuyRequest;
import com.aliyun.auiappserver.model.LiveCommerceCatalog;
import com.aliyun.auiappserver.model.LiveCommerceExplainRequest;
import com.aliyun.auiappserver.model.LiveCommerceOrder;
import com.aliyun.auiappserver.model.LiveCommerceRequest;
import com.aliyun.auiappserver.model.LiveGift;
import com.aliyun.auiappserver.model.LiveGiftListRequest;
import com.aliyun.auiappserver.model.LiveGiftSendRequest;
import com.aliyun.auiappserver.model.LiveGiftSendResponse;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.LiveModerationActionRequest;
import com.aliyun.auiappserver.model.LiveModerationActionResponse;
import com.aliyun.auiappserver.model.LiveModerationState;
import com.aliyun.auiappserver.model.LiveModerationUser;
import com.aliyun.auiappserver.model.LiveSettlement;
import com.aliyun.auiappserver.model.LiveState;
import com.aliyun.auiappserver.model.LiveStreamStateRequest;
import com.aliyun.auiappserver.model.StartLiveRequest;
import com.aliyun.auiappserver.model.UpdateLiveRequest;
import com.aliyun.auiappserver.model.LiveWallet;
import com.aliyun.auiappserver.model.Lottery;
import com.aliyun.auiappserver.model.LotteryRequest;
import com.aliyun.auiappserver.model.LuckyBag;
import com.aliyun.auiappserver.model.LuckyBagCreateRequest;
import com.aliyun.auiappserver.model.LuckyBagRequest;
import com.aliyun.auiappserver.model.LuckyBagResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the live app server. Each call POSTs its request as JSON to {baseUrl}/api/live/{call}
 * off the main thread, with the token as a Bearer header, and answers on the main thread. The
 * server wraps results as {code, msg, data}; a failed call (HTTP status or envelope code) reaches
 * onError with that code and the server's msg.
 */
public class AppServerApi {

    /**
     * The single shared client returned by instance. It holds no per-instance state, so every
     * caller uses the same static baseUrl, mapper and pool.
     */
    private static final AppServerApi INSTANCE = new AppServerApi();

    /**
     * Shared by all calls in both directions: unknown keys in answers are ignored instead of
     * failing the parse, and null request fields are left out of the JSON body rather than sent as
     * null.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * A cached pool reuses an idle thread or starts a new one, so a slow call does not hold up
     * later ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Marked volatile because setBaseUrl writes it on one thread and execute reads it on pool
     * threads. It is read when the request is sent, not when the invoker is built.
     */
    private static volatile String baseUrl;

    public static AppServerApi instance() {
        return INSTANCE;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public ApiInvoker<LiveModel> createLive(CreateLiveRequest request) {
        return call("createLive", request, LiveModel.class);
    }

    public ApiInvoker<LiveModel> fetchLive(LiveBusinessRequest request) {
        return call("fetchLive", request, LiveModel.class);
    }

    public ApiInvoker<LiveModel> endLive(LiveBusinessRequest request) {
        return call("endLive", request, LiveModel.class);
    }

    public ApiInvoker<LiveModel> updateLive(UpdateLiveRequest request) {
        return call("updateLive", request, LiveModel.class);
    }

    /**
     * Uploads the cover image file as the request body; the answer carries its coverUrl.
     */
    public static ApiInvoker<LiveModel> uploadLiveCoverFile(String liveId, File file, String mimeType) {
        // The query string rides in the endpoint name, giving
        // {baseUrl}/api/live/uploadLiveCoverFile?id=.... Uri.encode escapes the id, so an id such
        // as "a b" is sent as "a%20b".
        ApiInvoker<LiveModel> invoker = INSTANCE.call("uploadLiveCoverFile?id=" + Uri.encode(liveId), null, LiveModel.class);
        // Setting file makes execute copy the file's bytes as the body instead of JSON, and the
        // mime type replaces the JSON Content-Type. Both must be set before invoke.
        invoker.file = file;
        invoker.contentType = mimeType;
        return invoker;
    }

    public ApiInvoker<Void> startLive(StartLiveRequest request) {
        return call("startLive", request, Void.class);
    }

    public ApiInvoker<LiveState> heartbeat(StartLiveRequest request) {
        return call("heartbeat", request, LiveState.class);
    }

    public ApiInvoker<LiveState> fetchLiveState(StartLiveRequest request) {
        return call("fetchLiveState", request, LiveState.class);
    }

    public ApiInvoker<Void> leaveLive(StartLiveRequest request) {
        return call("leaveLive", request, Void.class);
    }

    public ApiInvoker<LiveState> updateLiveStreamState(LiveStreamStateRequest request) {
        return call("updateLiveStreamState", request, LiveState.class);
    }

    public ApiInvoker<List<LiveGift>> fetchLiveGifts(LiveGiftListRequest request) {
        // The anonymous TypeReference subclass keeps the List's element type, which a plain class
        // literal would lose, so each element binds as a LiveGift rather than as a map.
        return call("fetchLiveGifts", request, new TypeReference<List<LiveGift>>() {
        }.getType());
    }

    public ApiInvoker<LiveWallet> fetchLiveWallet() {
        // A null request is sent as an empty JSON object, {}.
        return call("fetchLiveWallet", null, LiveWallet.class);
    }

    public ApiInvoker<LiveGiftSendResponse> sendLiveGift(LiveGiftSendRequest request) {
        return call("sendLiveGift", request, LiveGiftSendResponse.class);
    }

    public ApiInvoker<LiveCommerceCatalog> fetchLiveCommerce(LiveCommerceRequest request) {
        return call("fetchLiveCommerce", request, LiveCommerceCatalog.class);
    }

    public ApiInvoker<LiveCommerceCatalog> explainLiveCommerce(LiveCommerceExplainRequest request) {
        return call("explainLiveCommerce", request, LiveCommerceCatalog.class);
    }

    public ApiInvoker<LiveCommerceOrder> buyLiveCommerce(LiveCommerceBuyRequest request) {
        return call("buyLiveCommerce", request, LiveCommerceOrder.class);
    }

    /**
     * Level 1 lists provinces (parentId 0), level 2 a province's cities, level 3 a city's areas;
     * the answer is the server's whole envelope.
     */
    public ApiInvoker<AppResult<List<LiveAreaOption>>> fetchCommerceAddressAreas(long parentId, int level) {
        // A plain map serializes as {"parentId":0,"level":1} for the province list.
        Map<String, Object> request = new HashMap<>();
        request.put("parentId", parentId);
        request.put("level", level);
        // Setting envelope to true makes execute return the parsed body as a whole AppResult
        // without checking the HTTP status or the envelope code, so the caller must test success
        // itself.
        return new ApiInvoker<>("fetchCommerceAddressAreas", request,
                MAPPER.constructType(new TypeReference<AppResult<List<LiveAreaOption>>>() {
                }.getType()), true);
    }

    /**
     * The answer is the server's whole envelope.
     */
    public ApiInvoker<AppResult<Void>> saveCommerceAddress(LiveCommerceAddressSaveRequest request) {
        return new ApiInvoker<>("saveCommerceAddress", request,
                MAPPER.constructType(new TypeReference<AppResult<Void>>() {
                }.getType()), true);
    }

    public ApiInvoker<Lottery> fetchCurrentLottery(LotteryRequest request) {
        return call("fetchCurrentLottery", request, Lottery.class);
    }

    public ApiInvoker<Lottery> openLottery(LotteryRequest request) {
        return call("openLottery", request, Lottery.class);
    }

    public ApiInvoker<Lottery> joinLottery(LotteryRequest request) {
        return call("joinLottery", request, Lottery.class);
    }

    public ApiInvoker<Lottery> drawLottery(LotteryRequest request) {
        return call("drawLottery", request, Lottery.class);
    }

    public ApiInvoker<Lottery> fetchLotteryResult(LotteryRequest request) {
        return call("fetchLotteryResult", request, Lottery.class);
    }

    public ApiInvoker<LuckyBag> fetchCurrentLuckyBag(LuckyBagRequest request) {
        return call("fetchCurrentLuckyBag", request, LuckyBag.class);
    }

    public ApiInvoker<LuckyBag> createLuckyBag(LuckyBagCreateRequest request) {
        return call("createLuckyBag", request, LuckyBag.class);
    }

    public ApiInvoker<LuckyBag> joinLuckyBag(LuckyBagRequest request) {
        return call("joinLuckyBag", request, LuckyBag.class);
    }

    public ApiInvoker<LuckyBagResult> fetchLuckyBagResult(LuckyBagRequest request) {
        return call("fetchLuckyBagResult", request, LuckyBagResult.class);
    }

    public ApiInvoker<LiveModerationState> fetchModerationState(LiveBusinessRequest request) {
        return call("fetchModerationState", request, LiveModerationState.class);
    }

    public ApiInvoker<List<LiveModerationUser>> fetchModerationAudience(LiveBusinessRequest request) {
        return call("fetchModerationAudience", request, new TypeReference<List<LiveModerationUser>>() {
        }.getType());
    }

    public ApiInvoker<LiveModerationActionResponse> performModerationAction(LiveModerationActionRequest request) {
        return call("performModerationAction", request, LiveModerationActionResponse.class);
    }

    public ApiInvoker<MeetingInfo> getMeetingInfo(GetMeetingInfoRequest request) {
        return call("getMeetingInfo", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> updateMeetingInfo(UpdateMeetingInfoRequest request) {
        return call("updateMeetingInfo", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> applyLinkMic(LinkMicApplyRequest request) {
        return call("applyLinkMic", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> cancelLinkMicApplication(LinkMicMemberRequest request) {
        return call("cancelLinkMicApplication", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> leaveLinkMic(LinkMicMemberRequest request) {
        return call("leaveLinkMic", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> confirmLinkMic(LinkMicMemberRequest request) {
        return call("confirmLinkMic", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> updateLinkMicState(LinkMicMemberRequest request) {
        return call("updateLinkMicState", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> kickLinkMic(LinkMicMemberRequest request) {
        return call("kickLinkMic", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> handleLinkMicApplication(LinkMicHandleRequest request) {
        return call("handleLinkMicApplication", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> inviteLinkMic(LinkMicInviteRequest request) {
        return call("inviteLinkMic", request, MeetingInfo.class);
    }

    public ApiInvoker<MeetingInfo> respondLinkMicInvitation(LinkMicInviteRespondRequest request) {
        return call("respondLinkMicInvitation", request, MeetingInfo.class);
    }

    public ApiInvoker<LiveSettlement> fetchLiveSettlement(LiveBusinessRequest request) {
        return call("fetchLiveSettlement", request, LiveSettlement.class);
    }

    /**
     * constructType turns either a Class or a generic Type into the JavaType that execute converts
     * data into. These invokers unwrap data and fail on a bad status or code.
     */
    private <T> ApiInvoker<T> call(String name, Object request, Type type) {
        return new ApiInvoker<>(name, request, MAPPER.constructType(type), false);
    }

    /**
     * One server call; invoke may be given null when the answer is not wanted.
     */
    public static class ApiInvoker<T> {

        private final String name;
        private final Object request;
        /**
         * The target of the conversion: the data field's type, or the whole AppResult's type when
         * envelope is set.
         */
        private final JavaType type;
        private final boolean envelope;
        /**
         * Null for JSON calls. Only uploadLiveCoverFile sets it, together with contentType.
         */
        private File file;
        private String contentType = "application/json; charset=utf-8";

        ApiInvoker(String name, Object request, JavaType type, boolean envelope) {
            this.name = name;
            this.request = request;
            this.type = type;
            this.envelope = envelope;
        }

        /**
         * Each call runs execute again and so sends a new request. With a null callback the
         * request is still sent and its outcome is dropped.
         */
        public void invoke(InteractionCallback<T> callback) {
            EXECUTOR.execute(() -> {
                T result = null;
                InteractionError error = null;
                try {
                    result = execute();
                } catch (ApiException e) {
                    error = e.error;
                } catch (Exception e) {
                    // Any other failure, such as a timeout, an unreachable host or a JSON parse
                    // error, is reported with code "-1" and the exception's message, which may be
                    // null.
                    error = new InteractionError("-1", e.getMessage());
                }
                if (callback == null) {
                    return;
                }
                // Copied into effectively final locals because the lambda below cannot capture
                // result and error, which are reassigned above.
                T data = result;
                InteractionError failure = error;
                // Posting to the main looper lets callbacks touch views directly. Exactly one of
                // onSuccess or onError runs for each invoke that has a callback.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (failure == null) {
                        callback.onSuccess(data);
                    } else {
                        callback.onError(failure);
                    }
                });
            });
        }

        private T execute() throws IOException, ApiException {
            // Checked at send time, so a missing base URL surfaces as onError with code "-1"
            // rather than as an exception when the invoker is built.
            if (TextUtils.isEmpty(baseUrl)) {
                throw new ApiException(new InteractionError("-1", "baseUrl未设置"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    baseUrl.replaceAll("/+$", "") + "/api/live/" + name).openConnection();
            // Allows at most 10 s to connect and 20 s waiting for data. A timeout ends up in
            // invoke's "-1" branch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // Every request carries the device id, with or without a token.
            connection.setRequestProperty("X-Device-Id", CommonUtil.getDeviceId());
            String token = AppServerTokenManager.getAppServerToken();
            // When the token is null or empty, the request goes out with no Authorization header
            // at all.
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                if (file != null) {
                    Files.copy(file.toPath(), out);
                } else {
                    out.write(MAPPER.writeValueAsBytes(request == null ? MAPPER.createObjectNode() : request));
                }
            }
            int status = connection.getResponseCode();
            // Answers with a status of 400 or above are read from the error stream, since
            // getInputStream throws for them. The error stream may be null when there is no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            connection.disconnect();
            // An empty body is treated as {} rather than as a parse error.
            JsonNode root = body.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(body);
            if (envelope) {
                return MAPPER.convertValue(root, type);
            }
            // Converted without a data type, only to get the code, the message and the success
            // test; data is converted separately below.
            AppResult<?> result = MAPPER.convertValue(root, AppResult.class);
            if (status >= 400 || !result.isSuccess()) {
                // The HTTP status wins over the envelope code: a 401 gives the code "401", while a
                // 200 whose envelope code is 1003 gives "1003".
                int code = status >= 400 ? status : result.code;
                // When the server sends no message, the error for the 401 example reads
                // "请求失败(401)".
                throw new ApiException(new InteractionError(String.valueOf(code),
                        TextUtils.isEmpty(result.message) ? "请求失败(" + code + ")" : result.message));
            }
            JsonNode data = root.get("data");
            // A missing data field or a JSON null yields null, so Void calls such as startLive
            // succeed with null.
            return data == null || data.isNull() ? null : MAPPER.convertValue(data, type);
        }
    }

    /**
     * Drains the stream in 8 KB chunks and decodes the bytes as UTF-8. Try-with-resources closes
     * the stream even when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. It cannot return 0
            // here because the buffer is not empty.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Carries an InteractionError out of execute, so invoke can tell server-reported failures,
     * which keep their code, from other exceptions, which become "-1".
     */
    private static class ApiException extends Exception {

        final InteractionError error;

        ApiException(InteractionError error) {
            this.error = error;
        }
    }
}

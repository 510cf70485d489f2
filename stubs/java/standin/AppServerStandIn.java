// Stand-in for the live app server behind AppServerApi, which can't be had here: a small HTTP
// server on 127.0.0.1 (JDK httpserver + Jackson), its state in memory, seeded from
// stubs/appserver-data.json; every answer is computed from that state.
// It also serves its placeholder assets (stubs/assets: gift icons, effects, face-gift images) over
// https on 127.0.0.1 with the self-signed certificate in stubs/appserver.p12 (password "standin"),
// which the example and the tests trust; the data file's asset URLs name that server as {assets}.
// Start: mvn -q compile exec:java -Dexec.mainClass=standin.AppServerStandIn
//        [-Dappserver.port=N] [-Dappserver.httpsPort=N]
package standin;

import com.aliyun.aliinteraction.roompaas.message.AUIMessageService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServerStandIn {

    static final ObjectMapper JSON = new ObjectMapper();

    /** A refused call: its HTTP status and message. */
    static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Handler {
        Object handle(ObjectNode body, ObjectNode caller);
    }

    private final HttpServer server;
    private final HttpsServer assets;
    private final Map<String, Handler> handlers = new HashMap<>();
    final ObjectNode settings;
    public final Map<String, ObjectNode> users = new LinkedHashMap<>();
    public final List<ObjectNode> gifts = new ArrayList<>();
    public final ObjectNode commerce;
    public final List<ObjectNode> lotteries = new ArrayList<>();
    final List<ObjectNode> bags = new ArrayList<>();
    final ArrayNode areas;
    public final Map<String, ObjectNode> lives = new LinkedHashMap<>();

    public AppServerStandIn(int port, int httpsPort, File data) throws IOException {
        ObjectNode seed = (ObjectNode) JSON.readTree(data);
        settings = (ObjectNode) seed.get("settings");
        for (JsonNode user : seed.withArray("users")) {
            users.put(user.get("id").asText(), (ObjectNode) user);
        }
        for (JsonNode live : seed.withArray("lives")) {
            lives.put(live.get("id").asText(), (ObjectNode) live);
        }
        for (JsonNode gift : seed.withArray("gifts")) {
            gifts.add((ObjectNode) gift);
        }
        commerce = seed.with("commerce");
        for (JsonNode lottery : seed.withArray("lotteries")) {
            lotteries.add((ObjectNode) lottery);
        }
        areas = seed.withArray("areas");
        handlers.put("createLive", this::createLive);
        handlers.put("fetchLive", (body, caller) -> withLinkInfo(liveView(admitted(live(body.get("id")), caller)), caller));
        handlers.put("endLive", this::endLive);
        handlers.put("updateLive", this::updateLive);
        handlers.put("uploadLiveCoverFile", this::uploadLiveCover);
        handlers.put("startLive", this::startLive);
        handlers.put("heartbeat", this::heartbeat);
        handlers.put("fetchLiveState", (body, caller) -> liveState(live(body.get("id"))));
        handlers.put("leaveLive", (body, caller) -> null);
        handlers.put("updateLiveStreamState", this::updateLiveStreamState);
        handlers.put("fetchLiveSettlement", this::fetchLiveSettlement);
        handlers.put("fetchLiveGifts", (body, caller) -> giftList());
        handlers.put("fetchLiveWallet", (body, caller) -> JSON.createObjectNode()
                .put("reinvest_balance", signedIn(caller).path("reinvest_balance").decimalValue())
                .put("live_income_balance", caller.path("live_income_balance").decimalValue()));
        handlers.put("sendLiveGift", this::sendLiveGift);
        handlers.put("fetchLiveCommerce", (body, caller) -> catalog(body.path("liveId").asText(), signedIn(caller)));
        handlers.put("explainLiveCommerce", this::explainLiveCommerce);
        handlers.put("buyLiveCommerce", this::buyLiveCommerce);
        handlers.put("fetchCommerceAddressAreas", this::fetchAreas);
        handlers.put("saveCommerceAddress", this::saveAddress);
        handlers.put("fetchCurrentLottery", this::fetchCurrentLottery);
        handlers.put("openLottery", (body, caller) -> lotteryStep(body, caller, 0, 1));
        handlers.put("joinLottery", this::joinLottery);
        handlers.put("drawLottery", (body, caller) -> lotteryStep(body, caller, 1, 2));
        handlers.put("fetchLotteryResult", (body, caller) -> lotteryView(lottery(body), signedIn(caller)));
        handlers.put("fetchCurrentLuckyBag", this::fetchCurrentLuckyBag);
        handlers.put("createLuckyBag", this::createLuckyBag);
        handlers.put("joinLuckyBag", this::joinLuckyBag);
        handlers.put("fetchLuckyBagResult", this::fetchLuckyBagResult);
        handlers.put("fetchModerationState", (body, caller) -> moderationState(live(body.get("id")), signedIn(caller)));
        handlers.put("fetchModerationAudience", this::fetchModerationAudience);
        handlers.put("performModerationAction", this::performModerationAction);
        handlers.put("getMeetingInfo", (body, caller) -> meeting(live(body.get("id"))));
        handlers.put("updateMeetingInfo", this::updateMeetingInfo);
        handlers.put("applyLinkMic", this::applyLinkMic);
        handlers.put("cancelLinkMicApplication", (body, caller) -> dropApplication(body, caller, false));
        handlers.put("handleLinkMicApplication", (body, caller) -> dropApplication(body, anchorOf(live(body.get("id")), caller), true));
        handlers.put("inviteLinkMic", this::inviteLinkMic);
        handlers.put("respondLinkMicInvitation", (body, caller) -> dropApplication(body, caller, true));
        handlers.put("confirmLinkMic", this::confirmLinkMic);
        handlers.put("updateLinkMicState", this::updateLinkMicState);
        handlers.put("leaveLinkMic", (body, caller) -> removeMember(live(body.get("id")), signedIn(caller).get("id").asText()));
        handlers.put("kickLinkMic", (body, caller) -> removeMember(anchorOf(live(body.get("id")), caller), body.path("target_user_id").asText()));
        handlers.put("im/join", this::joinGroup);
        handlers.put("im/leave", this::leaveGroup);
        handlers.put("im/send", this::sendToGroup);
        handlers.put("im/poll", this::pollGroup);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        assets = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        try (InputStream in = new FileInputStream(new File(data.getParentFile(), "appserver.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "standin".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            assets.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        File assetDir = new File(data.getParentFile(), "assets");
        assets.createContext("/", exchange -> {
            File file = new File(assetDir, exchange.getRequestURI().getPath().replaceFirst("^/", ""));
            byte[] bytes = file.isFile() && file.getParentFile().equals(assetDir) ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (bytes != null) {
                    out.write(bytes);
                }
            }
        });
        assets.setExecutor(Executors.newCachedThreadPool());
    }

    public static AppServerStandIn start(int port, int httpsPort) throws IOException {
        AppServerStandIn standIn = new AppServerStandIn(port, httpsPort,
                new File(System.getProperty("appserver.data", "stubs/appserver-data.json")));
        standIn.server.start();
        standIn.assets.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        assets.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServerStandIn standIn = start(Integer.getInteger("appserver.port", 18080),
                Integer.getInteger("appserver.httpsPort", 18443));
        System.out.println("app-server stand-in on " + standIn.baseUrl());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/(api/live/)?", "");
        if (name.startsWith("covers/")) {
            byte[] cover = covers.get(name);
            exchange.sendResponseHeaders(cover == null ? 404 : 200, cover == null ? -1 : cover.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (cover != null) {
                    out.write(cover);
                }
            }
            return;
        }
        int status = 200;
        ObjectNode answer = JSON.createObjectNode();
        try {
            Handler handler = handlers.get(name);
            if (handler == null) {
                throw new Refusal(404, "未知接口 " + name);
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonNode body;
            if (name.equals("uploadLiveCoverFile")) {
                String query = exchange.getRequestURI().getQuery();
                body = JSON.createObjectNode().put("id", query == null ? "" : query.replaceFirst("^id=", ""))
                        .put("mime", exchange.getRequestHeaders().getFirst("Content-Type")).put("file", raw);
            } else {
                body = raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
            }
            Object data;
            synchronized (this) {
                ObjectNode caller = caller(exchange);
                if (caller != null) {
                    caller = caller.deepCopy().put("device", exchange.getRequestHeaders().getFirst("X-Device-Id"));
                }
                data = handler.handle((ObjectNode) body, caller);
            }
            answer.put("code", 200).put("msg", "ok").set("data", JSON.valueToTree(data));
        } catch (Refusal refusal) {
            status = refusal.status;
            answer.put("code", status).put("msg", refusal.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer.put("code", status).put("msg", String.valueOf(e));
        }
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user whose token the Bearer header carries, or null. */
    private ObjectNode caller(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String token = header.substring(7);
        for (ObjectNode user : users.values()) {
            if (token.equals(user.path("token").asText())) {
                return user;
            }
        }
        return null;
    }

    static ObjectNode signedIn(ObjectNode caller) {
        if (caller == null) {
            throw new Refusal(401, "登录已失效，请重新登录");
        }
        return caller;
    }

    ObjectNode live(JsonNode id) {
        ObjectNode live = id == null ? null : lives.get(id.asText());
        if (live == null) {
            throw new Refusal(404, "直播间不存在");
        }
        return live;
    }

    // The IM relay: each group's members and messages; every member gets every message, its own
    // included, by long polling for the messages after the last sequence number it saw.

    private static class Group {
        final Map<String, ObjectNode> members = new LinkedHashMap<>();
        final List<ObjectNode> messages = new ArrayList<>();
    }

    private final Map<String, Group> groups = new HashMap<>();
    private long seq;

    Group group(JsonNode id) {
        if (id == null || id.asText().isEmpty()) {
            throw new Refusal(400, "缺少群组");
        }
        return groups.computeIfAbsent(id.asText(), key -> new Group());
    }

    /** Sends a message to a group's members; sender holds user_id, user_nick and user_avatar. */
    void publish(String groupId, int type, String data, ObjectNode sender) {
        ObjectNode message = JSON.createObjectNode();
        message.put("seq", ++seq).put("type", type).put("data", data).set("sender", sender);
        group(new TextNode(groupId)).messages.add(message);
        notifyAll();
    }

    ObjectNode liveOfGroup(String groupId) {
        for (ObjectNode live : lives.values()) {
            if (groupId.equals(live.path("chat_id").asText())) {
                return live;
            }
        }
        return null;
    }

    ObjectNode memberOf(ObjectNode user, JsonNode body) {
        ObjectNode member = JSON.createObjectNode();
        member.put("user_id", user.get("id").asText());
        member.put("user_nick", body.path("user_nick").asText(user.path("nick").asText()));
        member.put("user_avatar", body.path("user_avatar").asText(user.path("avatar").asText()));
        return member;
    }

    private Object joinGroup(ObjectNode body, ObjectNode caller) {
        Group group = group(body.get("group_id"));
        ObjectNode member = memberOf(signedIn(caller), body);
        group.members.put(member.get("user_id").asText(), member);
        ObjectNode live = liveOfGroup(body.get("group_id").asText());
        ArrayNode viewers = live == null ? null : live.withArray("viewers");
        if (viewers != null && !live.path("anchor_id").asText().equals(caller.get("id").asText())
                && !contains(viewers, caller.get("id").asText())) {
            viewers.add(caller.get("id").asText());
        }
        long joinedAt = seq;
        publish(body.get("group_id").asText(), AUIMessageService.TYPE_JOIN_GROUP,
                "{\"groupId\":\"" + body.get("group_id").asText() + "\"}", member);
        publishOnlineCount(live, member);
        return JSON.createObjectNode().put("seq", joinedAt);
    }

    private static boolean contains(ArrayNode values, String value) {
        for (JsonNode item : values) {
            if (item.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private Object leaveGroup(ObjectNode body, ObjectNode caller) {
        ObjectNode member = group(body.get("group_id")).members.remove(signedIn(caller).get("id").asText());
        if (member != null) {
            publish(body.get("group_id").asText(), AUIMessageService.TYPE_LEAVE_GROUP,
                    "{\"groupId\":\"" + body.get("group_id").asText() + "\"}", member);
            publishOnlineCount(liveOfGroup(body.get("group_id").asText()), member);
        }
        return null;
    }

    /** Message 10016: the live's online count. */
    void publishOnlineCount(ObjectNode live, ObjectNode sender) {
        if (live != null) {
            publish(live.path("chat_id").asText(), 10016, JSON.createObjectNode().put("liveId", live.get("id").asText())
                    .put("onlineCount", audience(live).size()).toString(), sender);
        }
    }

    private Object sendToGroup(ObjectNode body, ObjectNode caller) {
        ObjectNode member = group(body.get("group_id")).members.get(signedIn(caller).get("id").asText());
        if (member == null) {
            throw new Refusal(403, "尚未加入直播间");
        }
        ObjectNode live = liveOfGroup(body.get("group_id").asText());
        if (live != null && !body.path("skip_mute_check").asBoolean()
                && moderation(live).withArray("muted").findValuesAsText("id").contains(caller.get("id").asText())) {
            throw new Refusal(403, "你已被禁言，暂时无法发言");
        }
        publish(body.get("group_id").asText(), body.path("type").asInt(), body.path("data").asText(), member);
        return JSON.createObjectNode().put("message_id", "m" + seq);
    }

    private Object pollGroup(ObjectNode body, ObjectNode caller) {
        signedIn(caller);
        Group group = group(body.get("group_id"));
        long after = body.path("after").asLong();
        ArrayNode found = JSON.createArrayNode();
        for (long end = System.currentTimeMillis() + 15000; ; ) {
            for (ObjectNode message : group.messages) {
                if (message.get("seq").asLong() > after) {
                    found.add(message);
                }
            }
            long left = end - System.currentTimeMillis();
            if (found.size() > 0 || left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        return JSON.createObjectNode().set("messages", found);
    }

    /** The gifts, their asset URLs naming the https server. */
    private ArrayNode giftList() {
        ArrayNode list = JSON.createArrayNode();
        String host = "127.0.0.1:" + assets.getAddress().getPort();
        for (ObjectNode gift : gifts) {
            ObjectNode copy = list.addObject();
            gift.fields().forEachRemaining(field -> copy.set(field.getKey(), field.getValue().isTextual()
                    ? new TextNode(field.getValue().asText().replace("{assets}", host)) : field.getValue()));
        }
        return list;
    }

    private final Map<String, ObjectNode> giftOrders = new HashMap<>();

    /** Debits the sender's reinvest balance by the gift's price; the answer is re-broadcast to the room. */
    private Object sendLiveGift(ObjectNode body, ObjectNode caller) {
        ObjectNode user = users.get(signedIn(caller).get("id").asText());
        String requestId = body.path("client_request_id").asText();
        if (giftOrders.containsKey(requestId)) {
            return giftOrders.get(requestId);
        }
        ObjectNode live = live(body.get("live_id"));
        if (live.path("status").asInt() == 2) {
            throw new Refusal(409, "直播已结束");
        }
        ObjectNode gift = null;
        for (JsonNode item : giftList()) {
            if (item.path("id").asLong() == body.path("gift_id").asLong()) {
                gift = (ObjectNode) item;
            }
        }
        if (gift == null) {
            throw new Refusal(404, "礼物不存在");
        }
        int quantity = Math.max(1, body.path("quantity").asInt(1));
        BigDecimal total = gift.path("price").decimalValue().multiply(BigDecimal.valueOf(quantity));
        BigDecimal balance = user.path("reinvest_balance").decimalValue();
        if (balance.compareTo(total) < 0) {
            throw new Refusal(400, "余额不足");
        }
        user.put("reinvest_balance", balance.subtract(total));
        live.withArray("gift_orders").addObject().put("user_id", user.get("id").asText())
                .put("gift_id", gift.path("id").asLong()).put("quantity", quantity).put("price", gift.path("price").decimalValue());
        BigDecimal anchorAmount = total.multiply(settings.path("anchor_share").decimalValue()).setScale(2, RoundingMode.DOWN);
        ObjectNode order = JSON.createObjectNode();
        gift.fields().forEachRemaining(field -> order.set(
                field.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(), field.getValue()));
        order.remove(Arrays.asList("id", "price", "sort_order"));
        order.put("order_no", "G" + (++seq)).put("client_request_id", requestId)
                .put("live_id", live.get("id").asText()).put("chat_id", live.path("chat_id").asText())
                .put("sender_id", user.get("id").asText())
                .put("sender_nick", body.path("sender_nick").asText(user.path("nick").asText()))
                .put("sender_avatar", body.path("sender_avatar").asText(user.path("avatar").asText()))
                .put("gift_id", gift.path("id").asLong()).put("quantity", quantity)
                .put("unit_price", gift.path("price").asLong()).put("total_price", total.longValue())
                .put("contribution_score", total.longValue()).put("anchor_amount", anchorAmount)
                .put("platform_amount", total.subtract(anchorAmount)).put("reinvest_balance", user.path("reinvest_balance").decimalValue())
                .put("sent_at", System.currentTimeMillis());
        giftOrders.put(requestId, order);
        return order;
    }

    // Commerce: each live's goods, sold for the user's voucher or fuel balance.

    ObjectNode shop(String liveId) {
        ObjectNode shop = (ObjectNode) commerce.get(liveId);
        if (shop == null) {
            shop = commerce.putObject(liveId).put("activityId", "").put("status", 0);
            shop.putArray("goods");
        }
        return shop;
    }

    private ObjectNode catalog(String liveId, ObjectNode caller) {
        ObjectNode shop = shop(liveId);
        ObjectNode catalog = JSON.createObjectNode().put("liveId", liveId)
                .put("activityId", shop.path("activityId").asText()).put("status", shop.path("status").asInt());
        catalog.set("currentGoodsId", shop.get("currentGoodsId"));
        String host = "127.0.0.1:" + assets.getAddress().getPort();
        ArrayNode goods = catalog.putArray("goods");
        for (JsonNode item : shop.withArray("goods")) {
            ObjectNode copy = goods.addObject();
            item.fields().forEachRemaining(field -> copy.set(field.getKey(), field.getValue().isTextual()
                    ? new TextNode(field.getValue().asText().replace("{assets}", host)) : field.getValue()));
            int bought = shop.with("purchased").path(caller.get("id").asText() + ":" + item.get("id").asInt()).asInt();
            copy.put("purchasedNum", bought);
            copy.put("remainingLimit", item.path("limitPerUser").asInt() > 0 ? item.path("limitPerUser").asInt() - bought : -1);
        }
        catalog.set("addresses", users.get(caller.get("id").asText()).withArray("addresses"));
        return catalog;
    }

    private ObjectNode goodsOf(ObjectNode shop, int goodsId) {
        for (JsonNode item : shop.withArray("goods")) {
            if (item.path("id").asInt() == goodsId) {
                return (ObjectNode) item;
            }
        }
        throw new Refusal(404, "商品不存在");
    }

    /** The anchor starts (goodsId) or stops (no goodsId) explaining; the room hears message 10014. */
    private Object explainLiveCommerce(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("liveId")), caller);
        ObjectNode shop = shop(live.get("id").asText());
        ObjectNode message = JSON.createObjectNode().put("liveId", live.get("id").asText());
        if (body.hasNonNull("goodsId")) {
            shop.put("currentGoodsId", goodsOf(shop, body.get("goodsId").asInt()).get("id").asInt());
            message.put("action", "EXPLAIN").put("goodsId", body.get("goodsId").asInt());
        } else {
            shop.putNull("currentGoodsId");
            message.put("action", "STOP");
        }
        publish(live.path("chat_id").asText(), 10014, message.toString(), memberOf(caller, body));
        return catalog(live.get("id").asText(), caller);
    }

    private final Map<String, ObjectNode> commerceOrders = new HashMap<>();

    /** Checks the trade password, stock and the per-user limit, then debits the balance; the room hears message 10015. */
    private Object buyLiveCommerce(ObjectNode body, ObjectNode caller) {
        ObjectNode user = users.get(signedIn(caller).get("id").asText());
        String requestId = body.path("clientRequestId").asText();
        if (commerceOrders.containsKey(requestId)) {
            return commerceOrders.get(requestId);
        }
        ObjectNode live = live(body.get("liveId"));
        ObjectNode shop = shop(live.get("id").asText());
        if (!user.path("trade_password").asText().equals(body.path("tradePassword").asText())) {
            throw new Refusal(400, "交易密码错误");
        }
        if (shop.path("status").asInt() != 1) {
            throw new Refusal(400, "商品已下架");
        }
        ObjectNode goods = goodsOf(shop, body.path("goodsId").asInt());
        int count = body.path("buyNum").asInt();
        String purchasedKey = user.get("id").asText() + ":" + goods.get("id").asInt();
        int bought = shop.with("purchased").path(purchasedKey).asInt();
        if (count < 1 || count > 99) {
            throw new Refusal(400, "购买数量不正确");
        }
        if (count > goods.path("inventoryNum").asInt()) {
            throw new Refusal(400, "库存不足");
        }
        if (goods.path("limitPerUser").asInt() > 0 && bought + count > goods.path("limitPerUser").asInt()) {
            throw new Refusal(400, "超出每人限购数量");
        }
        boolean found = false;
        for (JsonNode address : user.withArray("addresses")) {
            found |= address.path("id").asInt() == body.path("addressId").asInt();
        }
        if (!found) {
            throw new Refusal(400, "请选择收货地址");
        }
        // voucherPrice is in the payMode's currency (1 商城券, else 可复投能量肽); fuelPrice is 燃料值.
        boolean voucher = goods.path("payMode").asInt() == 1;
        String balanceKey = voucher ? "voucher_balance" : "reinvest_balance";
        BigDecimal amount = goods.path("voucherPrice").decimalValue().multiply(BigDecimal.valueOf(count));
        BigDecimal fuel = goods.path("fuelPrice").decimalValue().multiply(BigDecimal.valueOf(count));
        if (user.path(balanceKey).decimalValue().compareTo(amount) < 0) {
            throw new Refusal(400, voucher ? "商城券余额不足" : "可复投能量肽余额不足");
        }
        if (user.path("fuel_balance").decimalValue().compareTo(fuel) < 0) {
            throw new Refusal(400, "燃料值余额不足");
        }
        user.put(balanceKey, user.path(balanceKey).decimalValue().subtract(amount));
        user.put("fuel_balance", user.path("fuel_balance").decimalValue().subtract(fuel));
        goods.put("inventoryNum", goods.path("inventoryNum").asInt() - count)
                .put("soldNum", goods.path("soldNum").asInt() + count)
                .put("hotOrderCount", goods.path("hotOrderCount").asLong() + 1);
        shop.with("purchased").put(purchasedKey, bought + count);
        ObjectNode order = JSON.createObjectNode().put("orderId", commerceOrders.size() + 1)
                .put("orderSn", 202612160000L + ++seq).put("status", 1)
                .put("goodsId", goods.get("id").asInt()).put("itemNo", goods.path("itemNo").asInt())
                .put("voucherAmount", amount).put("fuelAmount", fuel)
                .put("voucherBalance", user.path(balanceKey).decimalValue())
                .put("fuelBalance", user.path("fuel_balance").decimalValue())
                .put("hotOrderCount", goods.path("hotOrderCount").asLong());
        commerceOrders.put(requestId, order);
        publish(live.path("chat_id").asText(), 10015, JSON.createObjectNode().put("liveId", live.get("id").asText())
                .put("goodsId", goods.get("id").asInt()).put("itemNo", goods.path("itemNo").asInt())
                .put("hotOrderCount", goods.path("hotOrderCount").asLong()).put("soldNum", goods.path("soldNum").asInt())
                .put("inventoryNum", goods.path("inventoryNum").asInt()).toString(), memberOf(caller, body));
        return order;
    }

    /** Answered as the whole envelope: the areas under parentId at level. */
    private Object fetchAreas(ObjectNode body, ObjectNode caller) {
        ArrayNode found = JSON.createArrayNode();
        for (JsonNode area : areas) {
            if (area.path("level").asInt() == body.path("level").asInt()
                    && area.path("pcode").asLong() == body.path("parentId").asLong()) {
                found.add(area);
            }
        }
        return found;
    }

    private Object saveAddress(ObjectNode body, ObjectNode caller) {
        ObjectNode user = users.get(signedIn(caller).get("id").asText());
        for (String field : new String[]{"receiver", "telephone", "province", "city", "area", "details"}) {
            if (body.path(field).asText().trim().isEmpty()) {
                throw new Refusal(400, "收货信息不完整");
            }
        }
        ArrayNode addresses = user.withArray("addresses");
        if (body.path("defaultNot").asInt() == 1) {
            addresses.forEach(address -> ((ObjectNode) address).put("defaultNot", 2));
        }
        ObjectNode address = addresses.addObject().put("id", addresses.size() + 100);
        for (String field : new String[]{"receiver", "telephone", "province", "city", "area", "details"}) {
            address.put(field, body.path(field).asText());
        }
        address.put("defaultNot", body.path("defaultNot").asInt(2));
        return null;
    }

    // Lotteries: configured for an anchor in the data file (status 0 ready); the anchor opens one in
    // a live (1 open), viewers join, the draw (2 drawn) gives each prize's quantity to participants
    // drawn at random.

    private ObjectNode lottery(ObjectNode body) {
        for (ObjectNode lottery : lotteries) {
            if (lottery.get("id").asText().equals(body.path("lottery_id").asText())) {
                return lottery;
            }
        }
        throw new Refusal(404, "抽奖不存在");
    }

    private ObjectNode lotteryView(ObjectNode lottery, ObjectNode caller) {
        ObjectNode view = lottery.deepCopy();
        view.remove("anchor_id");
        String host = "127.0.0.1:" + assets.getAddress().getPort();
        for (JsonNode prize : view.withArray("prizes")) {
            ((ObjectNode) prize).put("goods_image", prize.path("goods_image").asText().replace("{assets}", host));
        }
        String me = caller.get("id").asText();
        ArrayNode participants = view.withArray("participants");
        view.put("owner", me.equals(lottery.path("anchor_id").asText()));
        view.put("participant_count", participants.size()).put("eligible_count", participants.size());
        view.put("joined", participants.findValuesAsText("user_id").contains(me));
        view.put("eligible", true).put("winner_eligible", true).put("drawn", lottery.path("status").asInt() == 2);
        view.put("server_time", System.currentTimeMillis());
        for (JsonNode winner : view.withArray("winners")) {
            if (winner.path("user_id").asText().equals(me)) {
                view.set("my_prize", winner);
            }
        }
        return view;
    }

    private Object fetchCurrentLottery(ObjectNode body, ObjectNode caller) {
        ObjectNode live = live(body.get("live_id"));
        ObjectNode found = null;
        for (ObjectNode lottery : lotteries) {
            boolean here = lottery.path("live_id").asText().equals(live.get("id").asText());
            boolean ready = lottery.path("status").asInt() == 0
                    && lottery.path("anchor_id").asText().equals(signedIn(caller).get("id").asText());
            if (here || (ready && found == null)) {
                found = lottery;
            }
        }
        return found == null ? null : lotteryView(found, caller);
    }

    /** The anchor moves its lottery from status from to status to: open (0 to 1) or draw (1 to 2). */
    private Object lotteryStep(ObjectNode body, ObjectNode caller, int from, int to) {
        ObjectNode lottery = lottery(body);
        ObjectNode live = live(body.get("live_id"));
        if (!lottery.path("anchor_id").asText().equals(signedIn(caller).get("id").asText())) {
            throw new Refusal(403, "只有主播可以操作抽奖");
        }
        if (lottery.path("status").asInt() != from) {
            throw new Refusal(409, from == 0 ? "抽奖已发起" : "抽奖未在进行中");
        }
        if (to == 1) {
            lottery.put("live_id", live.get("id").asText());
            lottery.putArray("participants");
        } else {
            List<JsonNode> pool = new ArrayList<>();
            lottery.withArray("participants").forEach(pool::add);
            if (pool.isEmpty()) {
                throw new Refusal(400, "暂无参与用户，无法开奖");
            }
            Collections.shuffle(pool, random);
            ArrayNode winners = lottery.putArray("winners");
            for (JsonNode prize : lottery.withArray("prizes")) {
                for (int i = 0; i < prize.path("quantity").asInt() && !pool.isEmpty(); i++) {
                    JsonNode user = pool.remove(0);
                    ObjectNode winner = winners.addObject().put("id", winners.size()).put("user_id", user.get("user_id").asText())
                            .put("nick", user.path("nick").asText()).put("avatar", user.path("avatar").asText())
                            .put("claim_status", 0);
                    for (String field : new String[]{"prize_level", "prize_name", "goods_id", "goods_name", "goods_spec", "goods_image"}) {
                        winner.set(field, prize.get(field));
                    }
                }
            }
        }
        lottery.put("status", to);
        return lotteryView(lottery, caller);
    }

    private Object joinLottery(ObjectNode body, ObjectNode caller) {
        ObjectNode lottery = lottery(body);
        ObjectNode user = users.get(signedIn(caller).get("id").asText());
        if (lottery.path("status").asInt() != 1) {
            throw new Refusal(409, "抽奖未在进行中");
        }
        if (user.get("id").asText().equals(lottery.path("anchor_id").asText())) {
            throw new Refusal(403, "主播不能参与自己的抽奖");
        }
        ArrayNode participants = lottery.withArray("participants");
        if (!participants.findValuesAsText("user_id").contains(user.get("id").asText())) {
            participants.addObject().put("user_id", user.get("id").asText()).put("nick", user.path("nick").asText())
                    .put("avatar", user.path("avatar").asText()).put("joined_at", System.currentTimeMillis());
        }
        return lotteryView(lottery, caller);
    }

    // Lucky bags: the anchor pays the amount from its reinvest balance; at the draw time the
    // amount is split among winners drawn from the participants and credited to them.

    final Random random = new Random();

    private ObjectNode bag(ObjectNode body) {
        for (ObjectNode bag : bags) {
            if (bag.get("id").asText().equals(body.path("bag_id").asText())) {
                return bag;
            }
        }
        throw new Refusal(404, "福袋不存在");
    }

    private ObjectNode bagView(ObjectNode bag, ObjectNode caller) {
        ObjectNode view = bag.deepCopy();
        view.remove(Arrays.asList("participants", "winners"));
        view.put("participant_count", bag.withArray("participants").size());
        view.put("joined", bag.withArray("participants").findValuesAsText("user_id").contains(caller.get("id").asText()));
        view.put("reinvest_balance", users.get(caller.get("id").asText()).path("reinvest_balance").decimalValue());
        view.put("server_time", System.currentTimeMillis());
        return view;
    }

    private Object fetchCurrentLuckyBag(ObjectNode body, ObjectNode caller) {
        signedIn(caller);
        for (int i = bags.size() - 1; i >= 0; i--) {
            ObjectNode bag = bags.get(i);
            if (bag.path("live_id").asText().equals(body.path("live_id").asText()) && !bag.path("settled").asBoolean()) {
                return bagView(bag, caller);
            }
        }
        return null;
    }

    private Object createLuckyBag(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("live_id")), caller);
        if (fetchCurrentLuckyBag(body, caller) != null) {
            throw new Refusal(409, "当前福袋尚未开奖");
        }
        ObjectNode anchor = users.get(caller.get("id").asText());
        BigDecimal amount = body.path("total_amount").decimalValue();
        int winners = body.path("winner_count").asInt();
        if (amount.signum() <= 0 || winners < 1 || body.path("duration_seconds").asInt() < 1) {
            throw new Refusal(400, "福袋参数不正确");
        }
        if (anchor.path("reinvest_balance").decimalValue().compareTo(amount) < 0) {
            throw new Refusal(400, "余额不足");
        }
        anchor.put("reinvest_balance", anchor.path("reinvest_balance").decimalValue().subtract(amount));
        ObjectNode bag = JSON.createObjectNode().put("id", "B" + (++seq)).put("live_id", live.get("id").asText())
                .put("title", body.path("title").asText()).put("total_amount", amount).put("winner_count", winners)
                .put("status", 0).put("required_comment", body.path("required_comment").asText())
                .put("draw_at", System.currentTimeMillis() + body.path("duration_seconds").asLong() * 1000);
        bag.putArray("participants");
        bags.add(bag);
        return bagView(bag, caller);
    }

    private Object joinLuckyBag(ObjectNode body, ObjectNode caller) {
        ObjectNode bag = bag(body);
        ObjectNode user = users.get(signedIn(caller).get("id").asText());
        if (bag.path("settled").asBoolean() || System.currentTimeMillis() >= bag.path("draw_at").asLong()) {
            throw new Refusal(409, "福袋已开奖");
        }
        ArrayNode participants = bag.withArray("participants");
        if (!participants.findValuesAsText("user_id").contains(user.get("id").asText())) {
            participants.addObject().put("user_id", user.get("id").asText())
                    .put("nick", user.path("nick").asText()).put("avatar", user.path("avatar").asText());
        }
        return bagView(bag, caller);
    }

    /** Settles the bag once its draw time has come; until then it is not settled. */
    private Object fetchLuckyBagResult(ObjectNode body, ObjectNode caller) {
        ObjectNode bag = bag(body);
        String me = signedIn(caller).get("id").asText();
        if (!bag.path("settled").asBoolean() && System.currentTimeMillis() >= bag.path("draw_at").asLong()) {
            List<JsonNode> pool = new ArrayList<>();
            bag.withArray("participants").forEach(pool::add);
            Collections.shuffle(pool, random);
            int count = Math.min(bag.path("winner_count").asInt(), pool.size());
            ArrayNode winners = bag.putArray("winners");
            BigDecimal total = bag.path("total_amount").decimalValue();
            BigDecimal share = count == 0 ? BigDecimal.ZERO : total.divide(BigDecimal.valueOf(count), 2, RoundingMode.DOWN);
            for (int i = 0; i < count; i++) {
                BigDecimal amount = i == count - 1 ? total.subtract(share.multiply(BigDecimal.valueOf(count - 1))) : share;
                ObjectNode winner = users.get(pool.get(i).get("user_id").asText());
                winner.put("reinvest_balance", winner.path("reinvest_balance").decimalValue().add(amount));
                winners.addObject().put("user_id", winner.get("id").asText()).put("nick", winner.path("nick").asText())
                        .put("avatar", winner.path("avatar").asText()).put("amount", amount);
            }
            bag.put("settled", true).put("status", 2);
        }
        ObjectNode result = JSON.createObjectNode().put("bag_id", bag.get("id").asText())
                .put("live_id", bag.path("live_id").asText()).put("title", bag.path("title").asText())
                .put("status", bag.path("status").asInt()).put("settled", bag.path("settled").asBoolean())
                .put("joined", bag.withArray("participants").findValuesAsText("user_id").contains(me));
        BigDecimal prize = null;
        for (JsonNode winner : bag.withArray("winners")) {
            if (winner.path("user_id").asText().equals(me)) {
                prize = winner.path("amount").decimalValue();
            }
        }
        result.put("won", prize != null).put("prize_amount", prize);
        result.set("winners", bag.withArray("winners"));
        return result;
    }

    // Moderation: per live, its admins, muted and blacklisted users and the last kick of each user.
    // The owner and admins manage; only the owner changes admins; an admin cannot act on an admin.

    ObjectNode moderation(ObjectNode live) {
        ObjectNode moderation = live.with("moderation");
        for (String list : new String[]{"admins", "muted", "blacklist"}) {
            moderation.withArray(list);
        }
        moderation.with("kicked");
        return moderation;
    }

    private static boolean listed(ObjectNode moderation, String list, String userId) {
        return moderation.withArray(list).findValuesAsText("id").contains(userId);
    }

    /** A kicked user comes back only after kick_ban_seconds; a blacklisted one not until removed. */
    ObjectNode admitted(ObjectNode live, ObjectNode caller) {
        if (caller == null) {
            return live;
        }
        ObjectNode moderation = moderation(live);
        String me = caller.get("id").asText();
        if (listed(moderation, "blacklist", me)) {
            throw new Refusal(403, "你已被主播拉黑，无法进入直播间");
        }
        long kickedAt = moderation.with("kicked").path(me).asLong();
        if (kickedAt > 0 && System.currentTimeMillis() - kickedAt < settings.path("kick_ban_seconds").asLong() * 1000) {
            throw new Refusal(403, "你已被移出直播间，请稍后再进入");
        }
        return live;
    }

    private ObjectNode moderationState(ObjectNode live, ObjectNode caller) {
        ObjectNode moderation = moderation(live);
        String me = caller.get("id").asText();
        boolean owner = me.equals(live.path("anchor_id").asText());
        ObjectNode state = JSON.createObjectNode().put("live_id", live.get("id").asText()).put("user_id", me)
                .put("is_admin", listed(moderation, "admins", me)).put("is_muted", listed(moderation, "muted", me))
                .put("is_blacklisted", listed(moderation, "blacklist", me))
                .put("can_manage", owner || listed(moderation, "admins", me)).put("is_owner", owner);
        state.set("kicked_at", moderation.with("kicked").get(me));
        return state;
    }

    private ObjectNode moderationUser(ObjectNode live, String userId) {
        ObjectNode moderation = moderation(live);
        ObjectNode user = users.get(userId);
        boolean online = group(live.get("chat_id")).members.containsKey(userId);
        BigDecimal score = BigDecimal.ZERO;
        for (JsonNode order : live.withArray("gift_orders")) {
            if (order.path("user_id").asText().equals(userId)) {
                score = score.add(order.path("price").decimalValue().multiply(BigDecimal.valueOf(order.path("quantity").asLong())));
            }
        }
        return JSON.createObjectNode().put("user_id", userId).put("nick", user == null ? userId : user.path("nick").asText())
                .put("avatar", user == null ? "" : user.path("avatar").asText()).put("client_type", "android-app")
                .put("is_admin", listed(moderation, "admins", userId)).put("is_muted", listed(moderation, "muted", userId))
                .put("is_blacklisted", listed(moderation, "blacklist", userId)).put("online", online)
                .put("contribution_score", score.longValue());
    }

    /** Everyone who came to the live, online ones first. */
    private Object fetchModerationAudience(ObjectNode body, ObjectNode caller) {
        ObjectNode live = live(body.get("id"));
        if (!moderationState(live, signedIn(caller)).path("can_manage").asBoolean()) {
            throw new Refusal(403, "没有管理权限");
        }
        ArrayNode audience = JSON.createArrayNode();
        List<String> ids = new ArrayList<>();
        live.withArray("viewers").forEach(id -> ids.add(id.asText()));
        ids.stream().distinct().map(id -> moderationUser(live, id))
                .sorted((a, b) -> Boolean.compare(b.path("online").asBoolean(), a.path("online").asBoolean()))
                .forEach(audience::add);
        return audience;
    }

    private Object performModerationAction(ObjectNode body, ObjectNode caller) {
        ObjectNode live = live(body.get("live_id"));
        ObjectNode moderation = moderation(live);
        String me = signedIn(caller).get("id").asText();
        String target = body.path("target_user_id").asText();
        String action = body.path("action").asText();
        boolean owner = me.equals(live.path("anchor_id").asText());
        if (!owner && !listed(moderation, "admins", me)) {
            throw new Refusal(403, "没有管理权限");
        }
        if (target.equals(me) || target.equals(live.path("anchor_id").asText()) || !users.containsKey(target)) {
            throw new Refusal(400, "不能对该用户操作");
        }
        if (!owner && (listed(moderation, "admins", target) || action.endsWith("_ADMIN"))) {
            throw new Refusal(403, "管理员不能操作其他管理员");
        }
        switch (action) {
            case "MUTE": case "UNMUTE": setListed(moderation, "muted", target, action.equals("MUTE")); break;
            case "BLACKLIST": case "UNBLACKLIST": setListed(moderation, "blacklist", target, action.equals("BLACKLIST")); break;
            case "GRANT_ADMIN": case "REVOKE_ADMIN": setListed(moderation, "admins", target, action.equals("GRANT_ADMIN")); break;
            case "KICK": moderation.with("kicked").put(target, System.currentTimeMillis()); break;
            default: throw new Refusal(400, "未知操作");
        }
        ObjectNode response = JSON.createObjectNode().put("live_id", live.get("id").asText()).put("action", action)
                .put("operator_user_id", me).put("target_user_id", target);
        response.set("target_state", moderationUser(live, target));
        return response;
    }

    private static void setListed(ObjectNode moderation, String list, String userId, boolean on) {
        ArrayNode ids = moderation.withArray(list);
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (ids.get(i).path("id").asText().equals(userId)) {
                ids.remove(i);
            }
        }
        if (on) {
            ids.addObject().put("id", userId);
        }
    }

    // Link-mic: one meeting per live, with a revision raised by every change, its members (each
    // with the pull address of its RTC stream) and the pending applications and invitations.

    /** The caller's RTC addresses in the live. */
    static ObjectNode withLinkInfo(ObjectNode view, ObjectNode caller) {
        if (caller != null) {
            String base = "artc://127.0.0.1/" + view.get("id").asText() + "/" + caller.get("id").asText();
            view.putObject("link_info").put("rtc_push_url", base + "/push").put("rtc_pull_url", base + "/pull");
        }
        return view;
    }

    ObjectNode meeting(ObjectNode live) {
        ObjectNode meeting = live.with("meeting");
        if (!meeting.has("revision")) {
            meeting.put("enabled", false).put("layout", "FLOATING").put("main_user_id", live.path("anchor_id").asText())
                    .put("revision", 0);
            meeting.putArray("members");
            meeting.putArray("applications");
        }
        return meeting;
    }

    private static ObjectNode changed(ObjectNode meeting) {
        return meeting.put("revision", meeting.path("revision").asLong() + 1);
    }

    private ObjectNode member(ObjectNode live, String userId, String requestId, boolean mic, boolean camera, String state) {
        ObjectNode user = users.get(userId);
        String pull = "artc://127.0.0.1/" + live.get("id").asText() + "/" + userId + "/pull";
        return JSON.createObjectNode().put("user_id", userId).put("user_nick", user == null ? userId : user.path("nick").asText())
                .put("user_avatar", user == null ? "" : user.path("avatar").asText()).put("request_id", requestId)
                .put("rtc_pull_url", pull).put("state", state).put("network_state", "NORMAL")
                .put("mic_opened", mic).put("camera_opened", camera);
    }

    private Object updateMeetingInfo(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        ObjectNode meeting = meeting(live);
        if (body.hasNonNull("expected_revision") && body.get("expected_revision").asLong() != meeting.path("revision").asLong()) {
            throw new Refusal(409, "连线状态已变化，请重试");
        }
        if (body.hasNonNull("enabled")) {
            meeting.put("enabled", body.get("enabled").asBoolean());
            ArrayNode members = meeting.putArray("members");
            meeting.putArray("applications");
            if (body.get("enabled").asBoolean()) {
                members.add(member(live, live.path("anchor_id").asText(), "", true, true, "CONNECTED"));
            }
        }
        if (body.hasNonNull("layout")) {
            meeting.put("layout", body.get("layout").asText());
        }
        if (body.hasNonNull("main_user_id")) {
            meeting.put("main_user_id", body.get("main_user_id").asText());
        }
        if (body.hasNonNull("members")) {
            meeting.set("members", body.get("members"));
        }
        return changed(meeting);
    }

    private ObjectNode application(ObjectNode caller, String requestId, String source, boolean mic, boolean camera) {
        long now = System.currentTimeMillis();
        return JSON.createObjectNode().put("request_id", requestId).put("source", source)
                .put("user_id", caller.get("id").asText()).put("user_nick", caller.path("nick").asText())
                .put("user_avatar", caller.path("avatar").asText()).put("mic_opened", mic).put("camera_opened", camera)
                .put("applied_at", now).put("expires_at", now + 60000);
    }

    private Object applyLinkMic(ObjectNode body, ObjectNode caller) {
        ObjectNode live = live(body.get("id"));
        ObjectNode meeting = meeting(live);
        if (!meeting.path("enabled").asBoolean()) {
            throw new Refusal(403, "主播暂未开启连线");
        }
        meeting.withArray("applications").add(application(signedIn(caller), body.path("request_id").asText(),
                "AUDIENCE_APPLICATION", body.path("mic_opened").asBoolean(true), body.path("camera_opened").asBoolean()));
        return changed(meeting);
    }

    private Object inviteLinkMic(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        ObjectNode target = users.get(body.path("target_user_id").asText());
        if (target == null) {
            throw new Refusal(404, "用户不存在");
        }
        meeting(live).withArray("applications").add(application(target, body.path("request_id").asText(),
                "ANCHOR_INVITATION", true, true));
        return changed(meeting(live));
    }

    /** Removes an application or invitation by its request id; on agree its user joins as CONNECTING. */
    private Object dropApplication(ObjectNode body, ObjectNode caller, boolean answer) {
        ObjectNode live = live(body.get("id"));
        ObjectNode meeting = meeting(live);
        ArrayNode applications = meeting.withArray("applications");
        for (int i = 0; i < applications.size(); i++) {
            JsonNode application = applications.get(i);
            if (application.path("request_id").asText().equals(body.path("request_id").asText())) {
                applications.remove(i);
                if (answer && body.path("agree").asBoolean()) {
                    meeting.withArray("members").add(member(live, application.path("user_id").asText(),
                            application.path("request_id").asText(), application.path("mic_opened").asBoolean(),
                            application.path("camera_opened").asBoolean(), "CONNECTING"));
                }
                return changed(meeting);
            }
        }
        throw new Refusal(404, "连线申请已失效");
    }

    private ObjectNode findMember(ObjectNode live, String userId) {
        for (JsonNode member : meeting(live).withArray("members")) {
            if (member.path("user_id").asText().equals(userId)) {
                return (ObjectNode) member;
            }
        }
        throw new Refusal(404, "不在连线中");
    }

    private Object confirmLinkMic(ObjectNode body, ObjectNode caller) {
        ObjectNode live = live(body.get("id"));
        findMember(live, signedIn(caller).get("id").asText()).put("state", "CONNECTED");
        return changed(meeting(live));
    }

    /** A guest's own network, mic or camera state, or the anchor turning a guest's mic or camera off. */
    private Object updateLinkMicState(ObjectNode body, ObjectNode caller) {
        ObjectNode live = live(body.get("id"));
        ObjectNode member = body.hasNonNull("target_user_id")
                ? findMember(anchorOf(live, caller), body.get("target_user_id").asText())
                : findMember(live, signedIn(caller).get("id").asText());
        if (body.hasNonNull("network_state")) {
            member.put("network_state", body.get("network_state").asText());
        }
        for (String field : new String[]{"mic_opened", "camera_opened"}) {
            if (body.hasNonNull(field)) {
                member.put(field, body.get(field).asBoolean());
            }
        }
        return changed(meeting(live));
    }

    private Object removeMember(ObjectNode live, String userId) {
        ArrayNode members = meeting(live).withArray("members");
        for (int i = members.size() - 1; i >= 0; i--) {
            if (members.get(i).path("user_id").asText().equals(userId)) {
                members.remove(i);
            }
        }
        return changed(meeting(live));
    }

    private long nextLiveId = 1000;
    private final Map<String, byte[]> covers = new HashMap<>();

    private Object updateLive(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        for (String field : new String[]{"title", "notice", "extend"}) {
            if (body.hasNonNull(field)) {
                live.put(field, body.get(field).asText());
            }
        }
        return liveView(live);
    }

    private Object uploadLiveCover(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        String mime = body.path("mime").asText();
        if (!mime.matches("image/(jpeg|png|webp)")) {
            throw new Refusal(415, "封面仅支持JPG、PNG或WebP图片");
        }
        byte[] file;
        try {
            file = body.get("file").binaryValue();
        } catch (IOException e) {
            throw new Refusal(400, "封面读取失败");
        }
        String name = "covers/" + live.get("id").asText() + "-" + (covers.size() + 1) + "." + mime.substring(6);
        covers.put(name, file);
        live.put("cover_url", baseUrl() + "/" + name);
        return liveView(live);
    }

    private Object startLive(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        if (live.path("status").asInt() == 2) {
            throw new Refusal(409, "本场直播已结束");
        }
        if (live.path("status").asInt() == 0) {
            live.put("status", 1).put("started_at", System.currentTimeMillis());
        }
        live.put("stream_state", "ACTIVE");
        live.put("anchor_device", caller.path("device").asText());
        return null;
    }

    /** The anchor's heartbeat: refused with 409 once another device of the anchor started the live. */
    private Object heartbeat(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        if (live.has("anchor_device") && !live.get("anchor_device").asText().equals(caller.path("device").asText())) {
            throw new Refusal(409, "该账号正在其他设备使用直播");
        }
        live.put("heartbeat_at", System.currentTimeMillis());
        return liveState(live);
    }

    private Object updateLiveStreamState(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        String state = body.path("stream_state").asText();
        if (!state.equals("ACTIVE") && !state.equals("PAUSED")) {
            throw new Refusal(400, "未知的推流状态");
        }
        live.put("stream_state", state);
        return liveState(live);
    }

    /** Audience members in the live's group now. */
    List<ObjectNode> audience(ObjectNode live) {
        List<ObjectNode> audience = new ArrayList<>();
        for (ObjectNode member : group(live.get("chat_id")).members.values()) {
            if (!member.get("user_id").asText().equals(live.path("anchor_id").asText())) {
                audience.add(member);
            }
        }
        return audience;
    }

    ObjectNode liveState(ObjectNode live) {
        ObjectNode state = JSON.createObjectNode();
        state.put("id", live.get("id").asText());
        state.put("status", live.path("status").asInt());
        state.put("online_count", audience(live).size());
        state.put("stream_state", live.path("stream_state").asText("ACTIVE"));
        Map<String, BigDecimal> scores = new LinkedHashMap<>();
        for (JsonNode order : live.withArray("gift_orders")) {
            scores.merge(order.path("user_id").asText(), order.path("price").decimalValue()
                    .multiply(BigDecimal.valueOf(order.path("quantity").asLong())), BigDecimal::add);
        }
        ArrayNode top = state.putArray("top_users");
        scores.entrySet().stream().sorted((a, b) -> b.getValue().compareTo(a.getValue())).limit(3).forEach(entry -> {
            ObjectNode user = users.get(entry.getKey());
            top.addObject().put("user_id", entry.getKey())
                    .put("nick", user == null ? entry.getKey() : user.path("nick").asText())
                    .put("avatar", user == null ? "" : user.path("avatar").asText())
                    .put("gift_score", entry.getValue().longValue())
                    .put("score", entry.getValue().longValue());
        });
        return state;
    }

    /** A live as the client reads it. */
    static ObjectNode liveView(ObjectNode live) {
        ObjectNode view = live.deepCopy();
        view.remove(Arrays.asList("gift_orders", "viewers"));
        view.putObject("metrics").put("like_count", live.path("like_count").asLong());
        return view;
    }

    ObjectNode anchorOf(ObjectNode live, ObjectNode caller) {
        if (!signedIn(caller).get("id").asText().equals(live.path("anchor_id").asText())) {
            throw new Refusal(403, "只有主播可以操作本场直播");
        }
        return live;
    }

    private Object createLive(ObjectNode body, ObjectNode caller) {
        signedIn(caller);
        ObjectNode live = JSON.createObjectNode();
        String id = "L" + (++nextLiveId);
        live.put("id", id);
        live.put("title", body.path("title").asText());
        live.put("notice", body.path("notice").asText(""));
        live.put("anchor_id", caller.get("id").asText());
        live.put("anchor_nick", body.path("anchor_nick").asText(caller.path("nick").asText()));
        live.put("extend", body.path("extend").asText("{}"));
        live.put("chat_id", "group_" + id);
        live.put("status", 0);
        live.put("stream_state", "ACTIVE");
        live.put("like_count", 0);
        live.putArray("viewers");
        live.putArray("gift_orders");
        lives.put(id, live);
        return withLinkInfo(liveView(live), caller);
    }

    private Object endLive(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        if (live.path("status").asInt() != 2) {
            long now = System.currentTimeMillis();
            live.put("status", 2);
            live.put("ended_at", now);
            if (!live.has("started_at")) {
                live.put("started_at", now);
            }
            publish(live.path("chat_id").asText(), AUIMessageService.TYPE_STOP_LIVE,
                    "{\"liveId\":\"" + live.get("id").asText() + "\"}", memberOf(caller, body));
        }
        return liveView(live);
    }

    private Object fetchLiveSettlement(ObjectNode body, ObjectNode caller) {
        ObjectNode live = anchorOf(live(body.get("id")), caller);
        long end = live.path("ended_at").asLong(System.currentTimeMillis());
        BigDecimal gross = BigDecimal.ZERO;
        long quantity = 0;
        ArrayNode gifts = live.withArray("gift_orders");
        for (JsonNode order : gifts) {
            quantity += order.path("quantity").asLong();
            gross = gross.add(order.path("price").decimalValue()
                    .multiply(BigDecimal.valueOf(order.path("quantity").asLong())));
        }
        ObjectNode settlement = JSON.createObjectNode();
        settlement.put("live_id", live.get("id").asText());
        settlement.put("title", live.path("title").asText());
        settlement.put("duration_seconds", Math.max(0, (end - live.path("started_at").asLong(end)) / 1000));
        settlement.put("viewer_count", live.withArray("viewers").size());
        settlement.put("like_count", live.path("like_count").asLong());
        settlement.put("gift_order_count", gifts.size());
        settlement.put("gift_quantity", quantity);
        settlement.put("gross_gift_amount", gross);
        settlement.put("live_income_amount", gross.multiply(settings.path("anchor_share").decimalValue())
                .setScale(2, RoundingMode.DOWN));
        return settlement;
    }
}

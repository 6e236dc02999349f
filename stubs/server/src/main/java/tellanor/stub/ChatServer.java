package tellanor.stub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Replacement chat server: socket.io events and the chat REST API under /apis/, on one port.
 * Chat users are pets (sender_id, receiver_id); a socket registers for its pet owner (register_user), and a
 * message goes to every socket of the receiver pet's owner. Messages are kept in table "chat_messages" (ChatMessage
 * keys), blocks made with friend_unfriend in "chat_blocks" {pet_id, by}; chat partners are the matched pets
 * (MateMaking's accepted requests).
 */
public class ChatServer {
    private static SocketIOServer server;

    static void start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // Restarting on the port while closed connections still wait out TIME_WAIT.
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                // After the HTTP codec, before the socket.io handlers: answers /apis/ and passes the rest on.
                pipeline.addBefore(PACKET_HANDLER, "chatApi", new ApiHandler());
            }
        });
        on("register_user", (client, data, ack) -> {
            if (s(data, "user_id").isEmpty()) {
                return;
            }
            client.joinRoom(room(s(data, "user_id")));
            onlineStatus(s(data, "user_id"), true);
        });
        on("unregister_user", (client, data, ack) -> {
            client.leaveRoom(room(s(data, "user_id")));
            onlineStatus(s(data, "user_id"), isOnline(s(data, "user_id")));
        });
        on("message", ChatServer::message);
        on("typing", (client, data, ack) -> toOwnerOfPet(s(data, "receiver_id"), "typing", data));
        on("stop_typing", (client, data, ack) -> toOwnerOfPet(s(data, "receiver_id"), "stop_typing", data));
        on("read_message", ChatServer::readMessage);
        on("get_user_online_status", (client, data, ack) -> ack.sendAckData(map("friend_id", s(data, "user_id"),
                "is_online", isOnline(MateMaking.ownerOf(s(data, "user_id"))) ? "1" : "0")));
        on("get_chatting_user_list", (client, data, ack) -> ack.sendAckData(map("friend_list", friends(s(data, "user_id")))));
        on("friend_unfriend", ChatServer::friendUnfriend);
        server.addDisconnectListener(client -> {
            for (String room : client.getAllRooms()) {
                if (room.startsWith("owner:")) {
                    onlineStatus(room.substring(6), isOnline(room.substring(6)));
                }
            }
        });
        try {
            server.start();
        } catch (RuntimeException e) {
            // Netty's threads would keep a server that failed to bind alive.
            server.stop();
            throw e;
        }
    }

    private interface Event {
        void handle(SocketIOClient client, Map<String, Object> data, AckRequest ack) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static void on(String event, Event handler) {
        server.addEventListener(event, Map.class, (DataListener<Map>) (client, data, ack) -> {
            synchronized (Db.class) {
                handler.handle(client, data == null ? new HashMap<>() : data, ack);
            }
        });
    }

    private static String room(String ownerId) {
        return "owner:" + ownerId;
    }

    private static boolean isOnline(String ownerId) {
        return !server.getRoomOperations(room(ownerId)).getClients().isEmpty();
    }

    /** Tells every socket that a pet of this owner went on- or offline (friend_online_status). */
    private static void onlineStatus(String ownerId, boolean online) {
        for (JsonObject pet : Db.where("pets", "pet_owner_id", ownerId)) {
            server.getBroadcastOperations().sendEvent("friend_online_status",
                    map("friend_id", MateMaking.petId(pet), "is_online", online ? "1" : "0"));
        }
    }

    private static void toOwnerOfPet(String petId, String event, Object data) {
        String owner = MateMaking.ownerOf(petId);
        if (!owner.isEmpty()) {
            server.getRoomOperations(room(owner)).sendEvent(event, data);
        }
    }

    /** Keeps the message, acks it with its server id and delivers it to the receiver pet's owner. */
    private static void message(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        JsonObject m = new JsonObject();
        m.addProperty("message_id", Db.id());
        m.addProperty("message", s(data, "message"));
        m.addProperty("type", s(data, "message_type"));
        m.addProperty("sender_id", s(data, "sender_id"));
        m.addProperty("receiver_id", s(data, "receiver_id"));
        m.addProperty("sender_name", s(data, "sender_name"));
        m.addProperty("created_date", now());
        m.addProperty("is_seen", "0");
        m.addProperty("attachment_url", "");
        m.addProperty("thumbnail_url", "");
        Db.insert("chat_messages", m);
        ack.sendAckData(map("message_id", s(m, "message_id"), "message", s(m, "message"),
                "receiver_id", s(m, "receiver_id"), "sender_id", s(m, "sender_id"), "message_type", s(m, "type"),
                "time_interval", s(data, "time_interval")));
        // The receiver's owner is the one the pet belongs to, whatever owner id the sending screen put in.
        String owner = MateMaking.ownerOf(s(m, "receiver_id"));
        toOwnerOfPet(s(m, "receiver_id"), "message", map("message_id", s(m, "message_id"),
                "message", s(m, "message"), "receiver_id", s(m, "receiver_id"), "sender_id", s(m, "sender_id"),
                "pet_owner_id", owner, "sender_name", s(m, "sender_name"), "message_type", s(m, "type"),
                "created_date", s(m, "created_date")));
    }

    /** The receiver has seen the sender's messages up to message_id; the sender's owner is told. */
    private static void readMessage(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        long upTo = num(s(data, "message_id"));
        for (JsonObject m : Db.where("chat_messages", o -> Db.s(o, "sender_id").equals(s(data, "sender_id"))
                && Db.s(o, "receiver_id").equals(s(data, "receiver_id")) && num(Db.s(o, "message_id")) <= upTo)) {
            m.addProperty("is_seen", "1");
        }
        toOwnerOfPet(s(data, "sender_id"), "read_message", data);
    }

    /** The owner (sender_id) blocks (is_friend 0) or unblocks (1) a chat partner pet (user_id). */
    private static void friendUnfriend(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String pet = s(data, "user_id");
        String by = s(data, "sender_id");
        Db.where("chat_blocks", o -> Db.s(o, "pet_id").equals(pet) && Db.s(o, "by").equals(by))
                .forEach(o -> Db.remove("chat_blocks", o));
        if ("0".equals(s(data, "is_friend"))) {
            JsonObject b = new JsonObject();
            b.addProperty("pet_id", pet);
            b.addProperty("by", by);
            Db.insert("chat_blocks", b);
        }
        Map<String, Object> answer = map("user_id", pet, "sender_id", by, "is_friend", s(data, "is_friend"));
        ack.sendAckData(answer);
        toOwnerOfPet(pet, "friend_unfriend", answer);
    }

    /** The chat partners of an owner's pets, as the friend list (user_id, name, image_url, is_friend, block_by). */
    static List<Map<String, Object>> friends(String ownerId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject own : Db.where("pets", "pet_owner_id", ownerId)) {
            for (JsonObject pet : MateMaking.matches(MateMaking.petId(own))) {
                String id = MateMaking.petId(pet);
                JsonObject block = null;
                for (JsonObject b : Db.where("chat_blocks", "pet_id", id)) {
                    block = Db.s(b, "by").equals(ownerId) ? b : block;
                }
                out.add(map("user_id", id, "name", Db.s(pet, "name"), "image_url", Db.s(pet, "profile_image"),
                        "is_friend", block == null ? 1 : 0, "block_by", block == null ? 0 : num(ownerId)));
            }
        }
        return out;
    }

    /** The chat REST API: POST /apis/<name>, form fields in, ApiResponse out (status_code 200 on success). */
    private static JsonObject api(String name, Map<String, String> f) {
        JsonObject payload = new JsonObject();
        switch (name) {
            case "tellanor-message-synch": {
                // The owner's messages (sent or received by the owner's pets) after last_message_id.
                String owner = f.getOrDefault("user_id", "");
                long after = num(f.getOrDefault("last_message_id", "0"));
                JsonArray list = new JsonArray();
                long last = after;
                for (JsonObject m : Db.all("chat_messages")) {
                    long id = num(Db.s(m, "message_id"));
                    boolean sent = MateMaking.ownerOf(Db.s(m, "sender_id")).equals(owner);
                    if (id > after && !owner.isEmpty() && (sent || MateMaking.ownerOf(Db.s(m, "receiver_id")).equals(owner))) {
                        JsonObject o = Db.copy(m);
                        o.addProperty("source", sent ? "sent" : "received");
                        list.add(o);
                        last = Math.max(last, id);
                    }
                }
                payload.add("message_list", list);
                payload.addProperty("last_message_id", String.valueOf(last));
                payload.addProperty("restore_media", "0");
                break;
            }
            case "last_seen_message": {
                // The newest message sender_id sent to receiver_id that the receiver has seen.
                long last = 0;
                for (JsonObject m : Db.where("chat_messages", o -> Db.s(o, "sender_id").equals(f.get("sender_id"))
                        && Db.s(o, "receiver_id").equals(f.get("receiver_id")) && "1".equals(Db.s(o, "is_seen")))) {
                    last = Math.max(last, num(Db.s(m, "message_id")));
                }
                JsonObject message = new JsonObject();
                message.addProperty("last_message_id", String.valueOf(last));
                payload.add("message", message);
                break;
            }
            case "user-list":
                payload.add("friend_list", Db.GSON.toJsonTree(friends(f.getOrDefault("user_id", ""))));
                break;
            default:
                JsonObject o = new JsonObject();
                o.addProperty("status_code", 404);
                o.addProperty("title", "Not found");
                o.addProperty("detail", "Unknown chat API " + name);
                return o;
        }
        JsonObject o = new JsonObject();
        o.addProperty("status_code", 200);
        o.add("payload", payload);
        return o;
    }

    private static class ApiHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest) || !((FullHttpRequest) msg).uri().startsWith("/apis/")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            String json;
            try {
                QueryStringDecoder path = new QueryStringDecoder(req.uri());
                Map<String, String> f = new HashMap<>();
                QueryStringDecoder form = new QueryStringDecoder(req.content().toString(StandardCharsets.UTF_8), false);
                path.parameters().forEach((k, v) -> f.put(k, v.get(0)));
                form.parameters().forEach((k, v) -> f.put(k, v.get(0).trim()));
                synchronized (Db.class) {
                    json = Db.GSON.toJson(api(path.path().substring("/apis/".length()), f));
                }
            } finally {
                ReferenceCountUtil.release(req);
            }
            FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.copiedBuffer(json, StandardCharsets.UTF_8));
            resp.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            resp.headers().set(HttpHeaderNames.CONTENT_LENGTH, resp.content().readableBytes());
            ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** Now in UTC, as the app stores message dates. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String s(Map<String, Object> data, String key) {
        Object v = data.get(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    private static String s(JsonObject o, String key) {
        return Db.s(o, key);
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}

// Part of the stand-in for the app's server: private messages and conversations.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Fail;
import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Messages {

    static class Msg {
        int id;
        String identifier;
        int sender;
        int recipient;
        String text;
        String displayUnique;
        long ts;
    }

    /** All messages, oldest first. */
    static final List<Msg> messages = new ArrayList<>();
    static final Map<String, Integer> conversationIds = new HashMap<>();
    /** identifier + ":" + user id -> how many of the conversation's messages the user has read. */
    static final Map<String, Integer> readCounts = new HashMap<>();
    static int nextId = 1;

    static void reset() {
        messages.clear();
        conversationIds.clear();
        readCounts.clear();
        nextId = 1;
    }

    static String identifier(int a, int b) {
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    /** A ChatMessage as the viewer sees it (opposite = the other user). */
    static Map<String, Object> json(Req r, Msg m, int viewer) {
        User from = Backend.users.get(m.sender);
        User to = Backend.users.get(m.recipient);
        return Json.obj("id", m.id, "identifier", m.identifier, "sender", m.sender, "recipient", m.recipient,
                "opposite", viewer == m.sender ? m.recipient : m.sender, "username", from.username,
                "rusername", to.username, "message", Backend.html(m.text), "image", r.avatar(from.username),
                "link", "profile/" + from.username, "status", "sent", "datetime", Backend.datetime(m.ts),
                "timestamp", m.ts, "display_unique", m.displayUnique);
    }

    private static List<Msg> conversation(String identifier) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.identifier.equals(identifier)) {
                list.add(m);
            }
        }
        return list;
    }

    /** The message arrives URL-encoded inside the form: it is decoded once more here. */
    static Object sendMessage(Req r) {
        User to = Backend.userByIdOrName(r.p("user"));
        if (to.id == r.user.id) {
            throw new Fail(400, "You cannot message yourself");
        }
        String text = Backend.decode(r.p("message"), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            throw new Fail(400, "Empty message");
        }
        Msg m = new Msg();
        m.id = nextId++;
        m.identifier = identifier(r.user.id, to.id);
        m.sender = r.user.id;
        m.recipient = to.id;
        m.text = text;
        m.displayUnique = r.p("display_unique");
        m.ts = Backend.now();
        messages.add(m);
        conversationIds.putIfAbsent(m.identifier, conversationIds.size() + 1);
        // The sender has read their own message
        readCounts.merge(m.identifier + ":" + r.user.id, 1, Integer::sum);
        Backend.push(to, "messaging", "message", json(r, m, to.id));
        return json(r, m, r.user.id);
    }

    /** All of the user's conversations, keyed by identifier, newest first. */
    static Object getConversations(Req r) {
        Map<String, Msg> last = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if ((m.sender == r.user.id || m.recipient == r.user.id) && !last.containsKey(m.identifier)) {
                last.put(m.identifier, m);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (Msg m : last.values()) {
            User other = Backend.users.get(m.sender == r.user.id ? m.recipient : m.sender);
            data.put(m.identifier, Json.obj("id", conversationIds.get(m.identifier), "identifier", m.identifier,
                    "opposite", other.id, "sender", m.sender, "username", other.username,
                    "message_count", conversation(m.identifier).size(),
                    "read_count", readCounts.getOrDefault(m.identifier + ":" + r.user.id, 0),
                    "image", r.avatar(other.username), "display", other.username,
                    "link", "messaging/conversations/" + other.username, "preview", Backend.html(m.text),
                    "timestamp", m.ts, "sent", m.ts, "last_message_id", m.id));
        }
        return data;
    }

    /**
     * The conversation with uid (or username), oldest first: messages from `last` on (the newest 20
     * when last is 500 or less), or with getMore=true the 20 before `last`. Reading marks them all
     * read.
     */
    static Object getMessages(Req r) {
        User other = Backend.userByIdOrName(r.p.containsKey("uid") ? r.p("uid") : r.p("username"));
        if (other.id == r.user.id) {
            throw new Fail(400, "You cannot message yourself");
        }
        String identifier = identifier(r.user.id, other.id);
        List<Msg> all = conversation(identifier);
        long since;
        try {
            since = Long.parseLong(r.p("last").trim());
        } catch (NumberFormatException e) {
            since = 0;
        }
        List<Msg> picked = new ArrayList<>();
        boolean more = "true".equals(r.p("getMore"));
        for (Msg m : all) {
            if (more ? m.ts < since : since <= 500 || m.ts >= since) {
                picked.add(m);
            }
        }
        if (more || since <= 500) {
            picked = new ArrayList<>(picked.subList(Math.max(0, picked.size() - 20), picked.size()));
        }
        readCounts.put(identifier + ":" + r.user.id, all.size());
        List<Object> data = new ArrayList<>();
        for (Msg m : picked) {
            data.add(json(r, m, r.user.id));
        }
        return data;
    }
}

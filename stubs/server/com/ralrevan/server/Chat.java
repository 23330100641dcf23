// Part of the stand-in for the app's server: the HTTP side of the public chat.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Fail;
import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.User;

import org.jivesoftware.smack.InProcessChatServer;

import java.util.LinkedHashMap;
import java.util.Map;

class Chat {

    /** A new chat password for the user's chat account (login name = username). */
    static Object initiateChat(Req r) {
        String password = Backend.token(12);
        InProcessChatServer.setAccount(r.user.username, password);
        return Json.obj("password", password, "room", "");
    }

    /** Subscribers and users with a chat colour, keyed by user id. */
    static Object getSubscriberUsernames(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (User u : Backend.users.values()) {
            if (!u.features.isEmpty() || !u.color.isEmpty()) {
                data.put(String.valueOf(u.id), Json.obj("type", Credits.subscriptionType(u),
                        "color", u.color.isEmpty() ? null : u.color, "username", u.username));
            }
        }
        return data;
    }

    /** Needs a colour feature; the change is pushed to every registered device. */
    static Object setChatColor(Req r) {
        if (!r.user.features.contains("basic_colors") && !r.user.features.contains("rainbow_colors")) {
            throw new Fail(403, "This is a subscriber only feature");
        }
        String color = r.p("color").trim();
        if (!color.matches("#[0-9A-Fa-f]{6}")) {
            throw new Fail(400, "Colours look like #RRGGBB");
        }
        r.user.color = color;
        for (User u : Backend.users.values()) {
            Backend.push(u, "chat", "change-color", Json.obj("username", r.user.username, "color", color));
        }
        return Json.obj("color", color);
    }
}

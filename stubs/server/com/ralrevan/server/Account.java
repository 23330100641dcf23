// Part of the stand-in for the app's server: account, session and device calls.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Fail;
import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.User;

import java.util.Map;

class Account {

    /** The account object of doLogin (read by User.fromJson). */
    static Map<String, Object> json(Req r, User u) {
        return Json.obj("id", String.valueOf(u.id), "username", u.username, "credits", u.credits,
                "subscriber", !u.features.isEmpty(), "subscription_type", Credits.subscriptionType(u),
                "welcomed", u.welcomed, "image", r.avatar(u.username), "color", u.color);
    }

    /** Records the device's push token (device_data.session_unique) on the session. */
    static Object syncPushService(Req r) {
        Map<String, Object> device = Json.parseObject(r.p("device_data"));
        Object token = device.get("session_unique");
        if (token instanceof String && !((String) token).isEmpty()) {
            // A token belongs to the device's current session only
            for (Backend.Session s : Backend.sessions.values()) {
                if (s.pushToken.equals(token)) {
                    s.pushToken = "";
                }
            }
            r.session.pushToken = (String) token;
        }
        return true;
    }

    /** The signed-in account, or an empty one (no uid in the session) for a session that is not signed in. */
    static Object doLogin(Req r) {
        return r.user == null ? Json.obj() : json(r, r.user);
    }

    /** Ends the session; later calls with it answer loggedIn false. */
    static Object disconnect(Req r) {
        if (r.session != null) {
            Backend.sessions.remove(r.session.id);
        }
        return true;
    }

    /** Two-step verification: the account's password verifies this session and its device. */
    static Object authenticateSession(Req r) {
        User u = Backend.requireUser(r);
        if (!u.password.equals(r.p("password"))) {
            throw new Fail(403, "Wrong password");
        }
        r.session.verified = true;
        if (!r.imei.isEmpty()) {
            u.verifiedDevices.add(r.imei);
        }
        return true;
    }

    /** Ends the welcome: the account is no longer new. Profile fields sent along are saved. */
    static Object saveWelcome(Req r) {
        Profiles.applyProfile(r, r.user);
        r.user.welcomed = true;
        return true;
    }

    /** Keeps the changed settings (keys without "pref_"), merged over the earlier ones. */
    static Object saveSettings(Req r) {
        r.user.settings.putAll(Json.parseObject(r.p("settings")));
        return r.user.settings;
    }
}

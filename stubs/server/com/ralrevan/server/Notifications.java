// Part of the stand-in for the app's server: notifications.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Types follow the app's routing groups: meetups 1 (comment on your meetup), 8 (attending your
 * meetup), 9 (reply on a meetup); profiles 4 (friend request), 5 (request accepted), 6 (comment on
 * your profile), 7 (reply on a profile); questions 3 (comment on your question), 10 (reply on a
 * question).
 */
class Notifications {

    static class Note {
        int id;
        int uid;
        int tuid;
        boolean hideActor;
        int type;
        String content;
        String link;
        int entity;
        boolean read;
        /** Milliseconds, one later than the last note's at least, so the app sorts them by it. */
        long ts;
    }

    /** All notifications, oldest first. */
    static final List<Note> notes = new ArrayList<>();
    static int nextId = 1;

    static void reset() {
        notes.clear();
        nextId = 1;
    }

    static void add(Req r, User target, User actor, int type, String content, String link, int entity) {
        add(r, target, actor, false, type, content, link, entity);
    }

    /** Notifies target of actor's action (none for one's own) and pushes it to target's devices. */
    static void add(Req r, User target, User actor, boolean hideActor, int type, String content, String link, int entity) {
        if (target == null || target.id == actor.id) {
            return;
        }
        Note n = new Note();
        n.id = nextId++;
        n.uid = target.id;
        n.tuid = actor.id;
        n.hideActor = hideActor;
        n.type = type;
        n.content = content;
        n.link = link;
        n.entity = entity;
        n.ts = Math.max(System.currentTimeMillis(), notes.isEmpty() ? 0 : notes.get(notes.size() - 1).ts + 1);
        notes.add(n);
        // The push is read by Notification(String), which takes notify and read as booleans
        Map<String, Object> data = json(r, n);
        data.put("notify", true);
        data.put("read", false);
        Backend.push(target, "notifications", "notification", data);
    }

    static Map<String, Object> json(Req r, Note n) {
        String actor = n.hideActor ? "anonymous" : Backend.users.get(n.tuid).username;
        return Json.obj("id", n.id, "uid", n.uid, "tuid", n.hideActor ? 0 : n.tuid, "type", n.type,
                "content", n.content, "notify", 1, "read", n.read ? 1 : 0, "datetime", Backend.datetime(n.ts / 1000),
                "timestamp", n.ts, "entity", n.entity, "image", r.avatar(actor), "link", n.link);
    }

    /** The user's notifications, newest first; they count as read afterwards. */
    static Object getMyNotifications(Req r) {
        List<Object> list = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (n.uid == r.user.id) {
                list.add(json(r, n));
                n.read = true;
            }
        }
        return Json.obj("notifications", list);
    }
}

// Part of the stand-in for the app's server: meetups, attendance and meetup search.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Fail;
import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.Top;
import com.ralrevan.server.Backend.User;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Meetups {

    static class Meetup {
        int id;
        String slug;
        String name;
        String location;
        String about;
        int type;
        long when;
        double lat;
        double lng;
        int organizer;
        long created;
        Set<Integer> attendees = new LinkedHashSet<>();
        List<String> images = new ArrayList<>();
    }

    static final Map<Integer, Meetup> meetups = new LinkedHashMap<>();
    static int nextId = 1;

    private static final DateTimeFormatter INPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SMALL = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH)
            .withZone(ZoneOffset.UTC);

    static void reset() {
        meetups.clear();
        nextId = 1;
    }

    static Meetup bySlug(String slug) {
        for (Meetup m : meetups.values()) {
            if (m.slug.equals(slug)) {
                return m;
            }
        }
        throw new Fail(404, "No such meetup");
    }

    /** The Event JSON as the viewer sees it. */
    static Map<String, Object> json(Req r, Meetup m) {
        User organizer = Backend.users.get(m.organizer);
        boolean past = m.when < Backend.now();
        boolean mine = r.user != null && r.user.id == m.organizer;
        boolean attending = r.user != null && m.attendees.contains(r.user.id);
        List<Object> attendees = new ArrayList<>();
        for (int id : m.attendees) {
            User u = Backend.users.get(id);
            attendees.add(Json.obj("username", u.username, "image", r.avatar(u.username), "uid", u.id,
                    "link", "profile/" + u.username));
        }
        List<Object> images = new ArrayList<>();
        for (String key : m.images) {
            images.add(Json.obj("url", "media/" + key, "description", ""));
        }
        String excerpt = m.about.length() > 140 ? m.about.substring(0, 140) + "..." : m.about;
        Map<String, Object> data = Json.obj("id", m.id, "slug", m.slug, "name", m.name, "type", m.type,
                "datetime", Backend.datetime(m.when), "datetime_small", SMALL.format(Instant.ofEpochSecond(m.when)),
                "date", Backend.date(m.when), "location", m.location, "lat", m.lat, "long", m.lng,
                "about", Backend.html(m.about), "excerpt", Backend.html(excerpt), "image", "meetup-image/" + m.id,
                "username", organizer.username, "attending", attending, "attended", attending && past,
                "pastEvent", past, "canEdit", mine, "canDelete", mine, "addLocation", false,
                "canUploadPhotos", mine, "canComment", r.user != null, "shareCount", 0);
        data.put("comments", Topics.thread(r, "meetup", m.id, false));
        data.put("attendees", attendees);
        data.put("images", images);
        return data;
    }

    /** postCall createMeetup: name, datetime (yyyy-MM-dd HH:mm, UTC), location, about, type, lat, long. */
    static Object createMeetup(Req r) {
        String name = r.p("name").trim();
        if (name.isEmpty()) {
            throw new Fail(400, "Please give the meetup a name");
        }
        Meetup m = new Meetup();
        try {
            m.when = LocalDateTime.parse(r.p("datetime").trim(), INPUT).toEpochSecond(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Please give a date and time as yyyy-MM-dd HH:mm");
        }
        m.id = nextId++;
        m.name = name;
        m.slug = Backend.slug(name);
        for (Meetup other : meetups.values()) {
            if (other.slug.equals(m.slug)) {
                m.slug += "-" + m.id;
                break;
            }
        }
        m.location = r.p("location").trim();
        m.about = r.p("about");
        m.type = "1".equals(r.p("type")) ? 1 : 0;
        m.lat = r.d("lat", 0);
        m.lng = r.d("long", 0);
        m.organizer = r.user.id;
        m.created = Backend.now();
        meetups.put(m.id, m);
        return json(r, m);
    }

    static Object getMeetup(Req r) {
        return json(r, bySlug(r.p("meetup")));
    }

    static Object attendMeetup(Req r) {
        Meetup m = bySlug(r.p("meetup"));
        if (m.when < Backend.now()) {
            throw new Fail(409, "This meetup has already happened");
        }
        if (m.attendees.add(r.user.id)) {
            Notifications.add(r, Backend.users.get(m.organizer), r.user, 8,
                    "<b>" + r.user.username + "</b> is attending " + Backend.html(m.name),
                    "meetups/" + m.slug + "/#comment-0", m.id);
        }
        return true;
    }

    static Object unattendMeetup(Req r) {
        Meetup m = bySlug(r.p("meetup"));
        if (m.when < Backend.now()) {
            throw new Fail(409, "This meetup has already happened");
        }
        m.attendees.remove(r.user.id);
        return true;
    }

    /**
     * Without `data`: the upcoming meetups, soonest first. With `data` (JSON: page, limit, sort 1-6,
     * name, show_old_meetups 2 = show, whos_meetups 2 = mine, distance km or 1 = any, lat, long):
     * that page of the matches. Both answer at the top level.
     */
    static Object searchMeetups(Req r) {
        long now = Backend.now();
        List<Meetup> found = new ArrayList<>();
        if (!r.p.containsKey("data")) {
            for (Meetup m : meetups.values()) {
                if (m.when >= now) {
                    found.add(m);
                }
            }
            found.sort(Comparator.comparingLong((Meetup m) -> m.when).thenComparingInt(m -> m.id));
            List<Object> rows = new ArrayList<>();
            for (Meetup m : found) {
                rows.add(json(r, m));
            }
            return new Top(Json.obj("meetups", rows));
        }
        Map<String, Object> q = Json.parseObject(r.p("data"));
        String name = String.valueOf(q.getOrDefault("name", "")).trim().toLowerCase();
        boolean old = "2".equals(String.valueOf(q.get("show_old_meetups")));
        boolean mine = "2".equals(String.valueOf(q.get("whos_meetups")));
        int km = number(q, "distance", 1);
        double lat = number(q, "lat", 0.0);
        double lng = number(q, "long", 0.0);
        for (Meetup m : meetups.values()) {
            if ((!name.isEmpty() && !m.name.toLowerCase().contains(name)) || (!old && m.when < now)
                    || (mine && m.organizer != r.user.id)
                    || (km > 1 && Profiles.distance(lat, lng, m.lat, m.lng) > km)) {
                continue;
            }
            found.add(m);
        }
        Comparator<Meetup> order;
        switch (number(q, "sort", 1)) {
            case 2: order = Comparator.comparingLong((Meetup m) -> -m.when); break;
            case 3: order = Comparator.comparingLong((Meetup m) -> m.created).thenComparingInt(m -> m.id); break;
            case 4: order = Comparator.comparingLong((Meetup m) -> -m.created).thenComparingInt(m -> -m.id); break;
            case 5: order = Comparator.comparing((Meetup m) -> m.name.toLowerCase()); break;
            case 6: order = Comparator.comparing((Meetup m) -> m.name.toLowerCase()).reversed(); break;
            default: order = Comparator.comparingLong((Meetup m) -> m.when); break;
        }
        found.sort(order);
        int limit = Math.max(1, number(q, "limit", 10));
        int page = Math.max(1, number(q, "page", 1));
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            rows.add(json(r, found.get(i)));
        }
        return new Top(Json.obj("page", page, "pageCount", (found.size() + limit - 1) / limit, "meetups", rows));
    }

    private static int number(Map<String, Object> q, String key, int def) {
        try {
            return (int) Double.parseDouble(String.valueOf(q.get(key)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double number(Map<String, Object> q, String key, double def) {
        try {
            return Double.parseDouble(String.valueOf(q.get(key)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}

// Part of the stand-in for the app's server: profiles, friends, profile search and profile views.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Fail;
import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Profiles {

    // Dropdown lists: the id of an entry is its index + 1 (0 = not set)
    static final String[] GENDERS = {"Male", "Female", "Other"};
    static final String[] RELATIONSHIP = {"Single", "In a relationship", "Engaged", "Married", "It's complicated"};
    static final String[] EDUCATION = {"High school", "College", "Bachelor's degree", "Master's degree", "Doctorate"};
    static final String[] JOBS = {"Student", "Engineer", "Artist", "Teacher", "Healthcare", "Sales", "Other"};
    /** Ages: key k stands for age k + 17, so keys 1..83 are ages 18..100. */
    static final int MIN_AGE = 18;
    static final int MAX_AGE = 100;

    static final String[] TEXT_FIELDS = {"tagline", "firstname", "lastname", "about", "life", "favourite", "secret"};
    static final String[] ID_FIELDS = {"gender", "age", "relationship_status", "education_level", "job"};

    static class Friendship {
        int from;
        int to;
        boolean accepted;
    }

    static final List<Friendship> friendships = new ArrayList<>();
    /** Profile views, newest last: {viewed id, viewer id, seconds}. */
    static final List<long[]> views = new ArrayList<>();

    static void reset() {
        friendships.clear();
        views.clear();
    }

    static Map<String, Object> emptyProfile() {
        Map<String, Object> p = new LinkedHashMap<>();
        for (String f : TEXT_FIELDS) {
            p.put(f, "");
        }
        for (String f : ID_FIELDS) {
            p.put(f, 0);
        }
        p.put("location", "");
        p.put("lat", 0.0);
        p.put("long", 0.0);
        return p;
    }

    private static String[] table(String field) {
        switch (field) {
            case "gender": return GENDERS;
            case "relationship_status": return RELATIONSHIP;
            case "education_level": return EDUCATION;
            case "job": return JOBS;
            default: return null;
        }
    }

    private static String label(User u, String field) {
        int id = (Integer) u.profile.get(field);
        return id > 0 ? table(field)[id - 1] : "";
    }

    static int age(User u) {
        int key = (Integer) u.profile.get("age");
        return key > 0 ? key + MIN_AGE - 1 : 0;
    }

    private static Map<String, Object> options(String[] names) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            map.put(String.valueOf(i + 1), Json.obj("id", String.valueOf(i + 1), "name", names[i]));
        }
        return map;
    }

    static Object getProfileDropdownData(Req r) {
        Map<String, Object> ages = new LinkedHashMap<>();
        for (int age = MIN_AGE; age <= MAX_AGE; age++) {
            ages.put(String.valueOf(age - MIN_AGE + 1), age);
        }
        return Json.obj("genders", options(GENDERS), "ages", ages, "relationship", options(RELATIONSHIP),
                "education", options(EDUCATION), "jobs", options(JOBS));
    }

    static Object getMyProfile(Req r) {
        Map<String, Object> data = Json.obj("id", r.user.id, "uid", r.user.id, "username", r.user.username);
        data.putAll(r.user.profile);
        return data;
    }

    /** Sets the profile fields present in the request; ids must be 0 or from the dropdown lists. */
    static void applyProfile(Req r, User u) {
        for (String f : ID_FIELDS) {
            if (r.p.containsKey(f)) {
                int id = r.i(f, -1);
                int max = f.equals("age") ? MAX_AGE - MIN_AGE + 1 : table(f).length;
                if (id < 0 || id > max) {
                    throw new Fail(400, "Unknown " + f + ": " + r.p(f));
                }
            }
        }
        for (String f : ID_FIELDS) {
            if (r.p.containsKey(f)) {
                u.profile.put(f, r.i(f, 0));
            }
        }
        for (String f : TEXT_FIELDS) {
            if (r.p.containsKey(f)) {
                u.profile.put(f, r.p(f));
            }
        }
    }

    static Object saveProfile(Req r) {
        applyProfile(r, r.user);
        return getMyProfile(r);
    }

    static Friendship friendship(int a, int b) {
        for (Friendship f : friendships) {
            if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) {
                return f;
            }
        }
        return null;
    }

    static List<User> friends(User u) {
        List<User> list = new ArrayList<>();
        for (Friendship f : friendships) {
            if (f.accepted && (f.from == u.id || f.to == u.id)) {
                list.add(Backend.users.get(f.from == u.id ? f.to : f.from));
            }
        }
        return list;
    }

    /**
     * The profile of another user (or one's own); views by others are recorded. A private profile
     * shows others who are not friends its name only.
     */
    static Object getProfile(Req r) {
        User u = Backend.userByIdOrName(r.p("username"));
        User me = r.user;
        if (u.id != me.id) {
            views.add(new long[] {u.id, me.id, Backend.now()});
        }
        Friendship f = friendship(u.id, me.id);
        if (u.profilePrivate && u.id != me.id && (f == null || !f.accepted)) {
            return Json.obj("id", u.id, "uid", u.id, "username", u.username, "profilePrivate", true);
        }
        List<Object> friendList = new ArrayList<>();
        for (User friend : friends(u)) {
            friendList.add(Json.obj("username", friend.username));
        }
        List<Object> images = new ArrayList<>();
        for (String key : u.images) {
            images.add(Json.obj("url", "media/" + key, "description", ""));
        }
        String name = (u.profile.get("firstname") + " " + u.profile.get("lastname")).trim();
        Map<String, Object> data = Json.obj("id", u.id, "uid", u.id, "username", u.username,
                "tagline", u.profile.get("tagline"), "name", name, "location", u.profile.get("location"),
                "age", age(u), "gender", label(u, "gender"), "relationshipStatus", label(u, "relationship_status"),
                "educationLevel", label(u, "education_level"), "job", label(u, "job"));
        for (String field : new String[] {"about", "life", "favourite", "secret"}) {
            data.put(field, Backend.html((String) u.profile.get(field)));
        }
        data.put("friendAccepted", f != null && f.accepted);
        data.put("friendRequested", f != null && !f.accepted);
        data.put("friendRequestedUID", f != null && !f.accepted ? f.from : 0);
        data.put("canBeMessaged", u.id != me.id);
        data.put("canComment", true);
        data.put("profilePrivate", false);
        data.put("status", Backend.now() - u.lastSeen < 300 ? "online" : "offline");
        data.put("joinTimestamp", u.joined);
        data.put("friends", friendList);
        data.put("images", images);
        List<Object> comments = new ArrayList<>();
        flatten(Topics.thread(r, "profile", u.id, true), comments);
        data.put("comments", comments);
        return data;
    }

    /** The app lists a profile's comments flat (it reads no replies): each is followed by its replies. */
    @SuppressWarnings("unchecked")
    private static void flatten(List<Object> thread, List<Object> into) {
        for (Object o : thread) {
            Map<String, Object> comment = (Map<String, Object>) o;
            List<Object> replies = (List<Object>) comment.remove("children");
            into.add(comment);
            flatten(replies, into);
        }
    }

    private static User other(Req r) {
        User u = Backend.userByIdOrName(r.p("uid"));
        if (u.id == r.user.id) {
            throw new Fail(400, "That is you");
        }
        return u;
    }

    static Object sendFriendRequest(Req r) {
        User u = other(r);
        if (friendship(u.id, r.user.id) != null) {
            throw new Fail(409, "Already friends or a request is pending");
        }
        Friendship f = new Friendship();
        f.from = r.user.id;
        f.to = u.id;
        friendships.add(f);
        Notifications.add(r, u, r.user, 4, "<b>" + r.user.username + "</b> sent you a friend request",
                "profile/" + r.user.username + "/#comments", r.user.id);
        return true;
    }

    /** Accepting needs a pending request from the other user. */
    static Object confirmFriendRequest(Req r) {
        User u = other(r);
        Friendship f = friendship(u.id, r.user.id);
        if (f == null || f.accepted || f.from != u.id) {
            throw new Fail(409, "No friend request from " + u.username);
        }
        f.accepted = true;
        Notifications.add(r, u, r.user, 5, "<b>" + r.user.username + "</b> accepted your friend request",
                "profile/" + r.user.username + "/#comments", r.user.id);
        return true;
    }

    static Object cancelFriendRequest(Req r) {
        User u = other(r);
        Friendship f = friendship(u.id, r.user.id);
        if (f == null || f.accepted || f.from != r.user.id) {
            throw new Fail(409, "No friend request to " + u.username);
        }
        friendships.remove(f);
        return true;
    }

    /** Ends the friendship for both. */
    static Object removeFriend(Req r) {
        User u = other(r);
        Friendship f = friendship(u.id, r.user.id);
        if (f == null || !f.accepted) {
            throw new Fail(409, u.username + " is not your friend");
        }
        friendships.remove(f);
        return true;
    }

    private static int num(Map<String, Object> data, String key, int def) {
        try {
            return (int) Double.parseDouble(String.valueOf(data.get(key)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double dbl(Map<String, Object> data, String key) {
        try {
            return Double.parseDouble(String.valueOf(data.get(key)).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Kilometres between two points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Filters and pages the users; -1 (or 0 for points, 1 for distance) means any. */
    static Object searchProfiles(Req r) {
        Map<String, Object> q = Json.parseObject(r.p("data"));
        if (r.user != null) {
            r.user.lastSearch = q;
        }
        String name = String.valueOf(q.getOrDefault("username", "")).trim().toLowerCase();
        int who = num(q, "who", 1);
        int ageMin = num(q, "age_minimum", -1);
        int ageMax = num(q, "age_maximum", -1);
        int pointsMin = num(q, "points_minimum", 0);
        int pointsMax = num(q, "points_maximum", 0);
        int km = num(q, "distance", 1);
        double lat = dbl(q, "lat");
        double lng = dbl(q, "long");
        boolean photo = "1".equals(String.valueOf(q.get("photo")));
        List<User> found = new ArrayList<>();
        for (User u : Backend.users.values()) {
            int gender = (Integer) u.profile.get("gender");
            int age = age(u);
            int points = Topics.points(u.id);
            boolean fullAgeRange = (ageMin <= MIN_AGE) && (ageMax < 0 || ageMax >= MAX_AGE);
            if ((r.user != null && u.id == r.user.id)
                    || (!name.isEmpty() && !u.username.toLowerCase().contains(name))
                    || (who >= 2 && who <= 7 && gender != 2) || (who >= 8 && who <= 13 && gender != 1)
                    || (age == 0 ? !fullAgeRange : (ageMin > 0 && age < ageMin) || (ageMax > 0 && age > ageMax))
                    || (pointsMin > 0 && points < pointsMin) || (pointsMax > 0 && points > pointsMax)
                    || (km > 1 && distance(lat, lng, (Double) u.profile.get("lat"), (Double) u.profile.get("long")) > km)
                    || (photo && u.avatarKey == null)
                    || !matches(u, "relationship_status", num(q, "relationship_status", -1))
                    || !matches(u, "education_level", num(q, "education_level", -1))
                    || !matches(u, "job", num(q, "job", -1))) {
                continue;
            }
            found.add(u);
        }
        int sort = num(q, "sort", 1);
        if (sort == 2) {
            found.sort(Comparator.comparingLong((User u) -> -u.joined).thenComparingInt(u -> -u.id));
        } else if (sort == 3) {
            found.sort(Comparator.comparingLong((User u) -> u.joined).thenComparingInt(u -> u.id));
        } else if (sort == 4) {
            found.sort(Comparator.comparingLong((User u) -> -u.lastSeen));
        } else if (sort == 5) {
            found.sort(Comparator.comparingLong((User u) -> u.lastSeen));
        }
        int limit = Math.max(1, num(q, "limit", 10));
        int page = Math.max(1, num(q, "page", 1));
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            User u = found.get(i);
            rows.add(Json.obj("uid", u.id, "username", u.username, "location", u.profile.get("location"),
                    "image", r.avatar(u.username)));
        }
        return Json.obj("page", page, "pageCount", (found.size() + limit - 1) / limit, "profiles", rows);
    }

    private static boolean matches(User u, String field, int wanted) {
        return wanted <= 0 || wanted == (Integer) u.profile.get(field);
    }

    /** The user's last profile search filters ({} before the first search). */
    static Object getLastProfileSearch(Req r) {
        return r.user.lastSearch;
    }

    /** Who viewed the user's profile, newest first, one row per viewer; a subscription feature. */
    static Object getRecentlyViewed(Req r) {
        if (!r.user.features.contains("show_viewed")) {
            throw new Fail(403, "This is a subscriber only feature");
        }
        Map<Long, long[]> latest = new LinkedHashMap<>();
        for (int i = views.size() - 1; i >= 0; i--) {
            long[] v = views.get(i);
            if (v[0] == r.user.id && !latest.containsKey(v[1])) {
                latest.put(v[1], v);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (long[] v : latest.values()) {
            User viewer = Backend.users.get((int) v[1]);
            rows.add(Json.obj("uid", viewer.id, "username", viewer.username, "image", r.avatar(viewer.username),
                    "link", "profile/" + viewer.username, "timestamp", v[2], "datetime", Backend.datetime(v[2])));
        }
        return rows;
    }
}

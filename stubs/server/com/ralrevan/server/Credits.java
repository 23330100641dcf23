// Part of the stand-in for the app's server: credit offers, subscription plans and payment tokens.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.Resp;
import com.ralrevan.server.Backend.Session;
import com.ralrevan.server.Backend.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Credits {

    /** Offers: type, name, description, notes, credits, mobile. */
    static final Object[][] OFFERS = {
        {"adgatemedia", "Offer wall", "Complete offers from our partners", "Credits arrive once the offer is confirmed", "10-500", true},
        {"pollfish", "Quick survey", "Answer a short survey", "One survey at a time", "25", true},
        {"vungle", "Watch a video", "Watch a short video to the end", "", "5", true},
        {"adcolony", "Watch another video", "Watch a short video to the end", "", "5", true},
        {"appnext-videos", "Video of the day", "Watch a rewarded video", "", "5", true},
        {"chartboost", "Try a game", "Watch a game trailer", "", "5", true},
        {"peanut", "Survey wall", "Longer surveys for more credits", "Opens inside the app", "50-1000", true},
        {"topics", "Ask a question", "Post a question in Share", "", "2", true},
        {"comments", "Comment", "Comment on a question in Share", "", "1", true},
        {"chat", "Chat", "Spend time in the public chat", "", "1", true},
        {"referral", "Invite a friend", "Invite a friend from the website", "Website only", "100", false},
    };

    /** Subscription features and plans: key, name, type, discount, features, periods, prices per period. */
    static final String[][] FEATURES = {
        {"basic_colors", "Chat colours"}, {"rainbow_colors", "Any chat colour"}, {"no_ads", "No adverts"},
        {"show_viewed", "See who viewed you"},
    };
    static final Object[][] PLANS = {
        {"basic", "Basic", 1, 0.0, new String[] {"basic_colors", "no_ads"}, new int[] {-1, 2, 3}, new double[] {2.99, 1.99, 19.99}},
        {"pro", "Pro", 2, 10.0, new String[] {"basic_colors", "rainbow_colors", "no_ads", "show_viewed"},
            new int[] {-1, 2, 3, 4}, new double[] {4.99, 3.99, 39.99, 21.99}},
    };

    /** "" without features, else the first plan whose features cover the user's. */
    static String subscriptionType(User u) {
        if (u.features.isEmpty()) {
            return "";
        }
        for (Object[] plan : PLANS) {
            if (Arrays.asList((String[]) plan[4]).containsAll(u.features)) {
                return (String) plan[0];
            }
        }
        return "custom";
    }

    static Object getCreditOptions(Req r) {
        List<Object> list = new ArrayList<>();
        for (Object[] o : OFFERS) {
            String unique = r.user == null ? "" : r.user.id + "-" + Integer.toHexString(r.user.username.hashCode());
            list.add(Json.obj("type", o[0], "name", o[1], "description", o[2], "notes", o[3], "credits", o[4],
                    "link", "", "screen", "", "unique", unique, "mobile", o[5]));
        }
        return list;
    }

    static Object getSubscriptionOptions(Req r) {
        Map<String, Object> features = Json.obj();
        for (String[] f : FEATURES) {
            features.put(f[0], f[1]);
        }
        Map<String, Object> options = Json.obj();
        for (Object[] plan : PLANS) {
            List<Object> periods = new ArrayList<>();
            Map<String, Object> prices = Json.obj();
            int[] p = (int[]) plan[5];
            for (int i = 0; i < p.length; i++) {
                periods.add(p[i]);
                prices.put(String.valueOf(p[i]), Json.obj("0.00", Json.obj("price", ((double[]) plan[6])[i])));
            }
            options.put((String) plan[0], Json.obj("name", plan[1], "type", plan[2], "discount", plan[3],
                    "features", Arrays.asList((String[]) plan[4]), "periods", periods, "prices", prices));
        }
        return Json.obj("features", features, "options", options);
    }

    static Object getBrainTreeToken(Req r) {
        return "sandbox_" + Backend.token(24);
    }

    /** The subscription page: the plans and the visitor's features (session from the query). */
    static Resp subscriptionPage(Req r) {
        String sid = r.p("ext_session");
        StringBuilder body = new StringBuilder();
        synchronized (Backend.LOCK) {
            Session s = Backend.sessions.get(sid);
            User u = s == null ? null : Backend.users.get(s.userId);
            body.append(u == null ? "<p>Sign in to manage your subscription.</p>"
                    : "<p>" + Backend.html(u.username) + ": " + (u.features.isEmpty() ? "no subscription"
                    : Backend.html(String.join(", ", u.features))) + "</p>");
        }
        body.append("<ul>");
        for (Object[] plan : PLANS) {
            body.append("<li>").append(plan[1]).append(": ").append(String.join(", ", (String[]) plan[4])).append("</li>");
        }
        body.append("</ul>");
        return Resp.html(200, "Subscriptions", body.toString());
    }
}

// Part of the stand-in for the app's server: questions with polls, comment threads and votes.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Fail;
import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Topics {

    /** Question categories: the id of an entry is its index + 1. */
    static final String[] CATEGORIES = {"General", "Technology", "Entertainment", "Sports", "Relationships", "Food"};

    static class Comment {
        int id;
        String type;
        int entity;
        int author;
        int parent;
        int level;
        String text;
        boolean anonymous;
        long created;
        /** user id -> 1 (up) or -1 (down) */
        Map<Integer, Integer> votes = new HashMap<>();
    }

    static class Post {
        int id;
        int author;
        String title;
        String text;
        String slug;
        int category;
        boolean anonymous;
        boolean multiple;
        long created;
        List<Option> options = new ArrayList<>();
    }

    static class Option {
        int id;
        String text;
        Set<Integer> voters = new LinkedHashSet<>();
    }

    static final Map<Integer, Comment> comments = new LinkedHashMap<>();
    static final Map<Integer, Post> posts = new LinkedHashMap<>();
    /** "type:entity" -> (user id -> 1 or -1), for upvote/downvote of whole entities. */
    static final Map<String, Map<Integer, Integer>> entityVotes = new HashMap<>();
    static int nextComment = 1;
    static int nextPost = 1;
    static int nextOption = 1;

    static void reset() {
        comments.clear();
        posts.clear();
        entityVotes.clear();
        nextComment = 1;
        nextPost = 1;
        nextOption = 1;
    }

    // ---- Comment threads (type meetup/profile/topic, entity = meetup id, user id, post id) ----

    private static int score(Map<Integer, Integer> votes) {
        int score = 0;
        for (int v : votes.values()) {
            score += v;
        }
        return score;
    }

    /** Points of a user: the score of all their comments. */
    static int points(int userId) {
        int points = 0;
        for (Comment c : comments.values()) {
            if (c.author == userId) {
                points += score(c.votes);
            }
        }
        return points;
    }

    /** The entity's owner, its page link and its name; 404 when it does not exist. */
    private static Object[] entity(String type, int id) {
        switch (type) {
            case "meetup": {
                Meetups.Meetup m = Meetups.meetups.get(id);
                if (m != null) {
                    return new Object[] {Backend.users.get(m.organizer), "meetups/" + m.slug + "/#comment-", m.name};
                }
                break;
            }
            case "profile": {
                User u = Backend.users.get(id);
                if (u != null) {
                    return new Object[] {u, "profile/" + u.username + "/#comments", u.username};
                }
                break;
            }
            case "topic": {
                Post p = posts.get(id);
                if (p != null) {
                    return new Object[] {Backend.users.get(p.author), "questions/" + p.slug, p.title};
                }
                break;
            }
            default:
                throw new Fail(400, "Unknown comment type: " + type);
        }
        throw new Fail(404, "No such " + type);
    }

    private static String link(Comment c) {
        String base = (String) entity(c.type, c.entity)[1];
        switch (c.type) {
            case "meetup": return base + c.id;
            case "topic": return base + "/#comment-" + c.id;
            default: return base;
        }
    }

    /** A Comment JSON with its replies; relativeImage where the client joins it to URL_ROOT. */
    static Map<String, Object> json(Req r, Comment c, boolean relativeImage) {
        User author = Backend.users.get(c.author);
        boolean mine = r.user != null && r.user.id == c.author;
        String name = c.anonymous ? "anonymous" : author.username;
        int vote = r.user == null ? 0 : c.votes.getOrDefault(r.user.id, 0);
        List<Object> children = new ArrayList<>();
        for (Comment child : comments.values()) {
            if (child.parent == c.id) {
                children.add(json(r, child, relativeImage));
            }
        }
        return Json.obj("id", c.id, "user", c.anonymous && !mine ? 0 : c.author, "username", name,
                "comment", Backend.html(c.text), "score", score(c.votes), "upclass", vote > 0 ? " selected" : "",
                "downclass", vote < 0 ? " selected" : "", "parent", c.parent, "level", c.level, "link", link(c),
                "image", relativeImage ? "image/" + name : r.avatar(name), "date", Backend.date(c.created),
                "datetime", Backend.datetime(c.created), "children", children);
    }

    /** The top-level comments of an entity, oldest first, each with its replies. */
    static List<Object> thread(Req r, String type, int entity, boolean relativeImage) {
        List<Object> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.parent == 0 && c.type.equals(type) && c.entity == entity) {
                list.add(json(r, c, relativeImage));
            }
        }
        return list;
    }

    /** The thread type by name, or by the number the event screen sends: 1 meetup, 2 profile, 3 topic. */
    private static String type(Req r) {
        String[] names = {"meetup", "profile", "topic"};
        int n = r.i("type", 0);
        return n >= 1 && n <= names.length ? names[n - 1] : r.p("type");
    }

    private static Comment comment(Req r, String idParam) {
        Comment c = comments.get(r.i(idParam, -1));
        if (c == null || !c.type.equals(type(r))) {
            throw new Fail(404, "No such comment");
        }
        return c;
    }

    /**
     * type, id (entity), content, parent (comment id or ""), anonymous. A numbered type (the
     * event screen) gets the comment with a relative image, as getComments gives them.
     */
    static Object addComment(Req r) {
        String type = type(r);
        int id = r.i("id", -1);
        Object[] entity = entity(type, id);
        String text = r.p("content").trim();
        if (text.isEmpty()) {
            throw new Fail(400, "Please enter your comment");
        }
        Comment parent = null;
        if (!r.p("parent").trim().isEmpty()) {
            parent = comments.get(r.i("parent", -1));
            if (parent == null || !parent.type.equals(type) || parent.entity != id) {
                throw new Fail(404, "No such comment to reply to");
            }
        }
        Comment c = new Comment();
        c.id = nextComment++;
        c.type = type;
        c.entity = id;
        c.author = r.user.id;
        c.parent = parent == null ? 0 : parent.id;
        c.level = parent == null ? 1 : parent.level + 1;
        c.text = text;
        c.anonymous = "1".equals(r.p("anonymous"));
        c.created = Backend.now();
        comments.put(c.id, c);

        String who = "<b>" + (c.anonymous ? "anonymous" : r.user.username) + "</b>";
        String what = Backend.html((String) entity[2]);
        String link = type.equals("meetup") ? link(c) : (String) entity[1];
        User owner = (User) entity[0];
        User parentAuthor = parent == null ? null : Backend.users.get(parent.author);
        if (parentAuthor != null) {
            int kind = type.equals("meetup") ? 9 : type.equals("profile") ? 7 : 10;
            Notifications.add(r, parentAuthor, r.user, c.anonymous, kind, who + " replied to your comment on " + what,
                    link, id);
        }
        if (parentAuthor != owner) {
            if (type.equals("meetup")) {
                Notifications.add(r, owner, r.user, c.anonymous, 1, who + " commented on " + what, link, id);
            } else if (type.equals("profile")) {
                Notifications.add(r, owner, r.user, c.anonymous, 6, who + " commented on your profile", link, id);
            } else {
                Notifications.add(r, owner, r.user, c.anonymous, 3, who + " commented on your question " + what, link, id);
            }
        }
        return json(r, c, !type.equals(r.p("type")));
    }

    /** entity, type: the thread with relative images, which the event screen joins to URL_ROOT. */
    static Object getComments(Req r) {
        int id = r.i("entity", -1);
        entity(type(r), id);
        return thread(r, type(r), id, true);
    }

    /** Deletes one's own comment and its replies; another's is refused with data false. */
    static Object deleteComment(Req r) {
        Comment c = comment(r, "id");
        if (c.author != r.user.id) {
            return false;
        }
        List<Integer> doomed = new ArrayList<>();
        doomed.add(c.id);
        for (int i = 0; i < doomed.size(); i++) {
            for (Comment child : comments.values()) {
                if (child.parent == doomed.get(i)) {
                    doomed.add(child.id);
                }
            }
        }
        comments.keySet().removeAll(doomed);
        return true;
    }

    /** The same arrow again takes the vote back; the other arrow switches it. */
    private static void toggle(Map<Integer, Integer> votes, int userId, int direction) {
        if (votes.getOrDefault(userId, 0) == direction) {
            votes.remove(userId);
        } else {
            votes.put(userId, direction);
        }
    }

    /** upvoteComment / downvoteComment: type, cid; answers the comment. */
    static Object voteComment(Req r, int direction) {
        Comment c = comment(r, "cid");
        toggle(c.votes, r.user.id, direction);
        return json(r, c, false);
    }

    /** upvote / downvote of a whole entity: type, entity. */
    static Object voteEntity(Req r, int direction) {
        Map<Integer, Integer> votes = entityVotes.computeIfAbsent(r.p("type") + ":" + r.p("entity"), k -> new HashMap<>());
        toggle(votes, r.user.id, direction);
        int vote = votes.getOrDefault(r.user.id, 0);
        return Json.obj("score", score(votes), "upclass", vote > 0 ? " selected" : "", "downclass", vote < 0 ? " selected" : "");
    }

    // ---- Questions and polls ----

    static Object getTopicCategories(Req r) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < CATEGORIES.length; i++) {
            list.add(Json.obj("id", i + 1, "category", CATEGORIES[i]));
        }
        return list;
    }

    /** A Post JSON, its text plain as the screen shows it; anonymous questions hide their author. */
    static Map<String, Object> json(Req r, Post p) {
        User author = Backend.users.get(p.author);
        boolean mine = r.user != null && r.user.id == p.author;
        String name = p.anonymous ? "anonymous" : author.username;
        List<Object> options = new ArrayList<>();
        for (Option o : p.options) {
            List<Object> votes = new ArrayList<>();
            for (int id : o.voters) {
                User u = Backend.users.get(id);
                votes.add(Json.obj("username", u.username, "image", r.avatar(u.username), "link", "profile/" + u.username));
            }
            options.add(Json.obj("id", o.id, "text", o.text, "votes", votes));
        }
        return Json.obj("id", p.id, "uid", p.anonymous && !mine ? 0 : p.author, "username", name, "title", p.title,
                "topic", p.text, "slug", p.slug, "created", Backend.datetime(p.created),
                "profile_link", p.anonymous ? "" : "profile/" + name, "profile_image", r.avatar(name),
                "category", p.category, "anonymous", p.anonymous ? 1 : 0, "enabled", 1,
                "comments", thread(r, "topic", p.id, false), "options", options,
                "multiple_selections", p.multiple ? 1 : 0);
    }

    /**
     * category (0 = all), then question (post id) or slug: data.current is that question (or the
     * newest), data.previous the 10 older ones of the category, newest first.
     */
    static Object getTopics(Req r) {
        int category = r.i("category", 0);
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (category == 0 || p.category == category) {
                list.add(0, p);
            }
        }
        Post current = null;
        if (!r.p("question").isEmpty()) {
            current = posts.get(r.i("question", -1));
        } else if (!r.p("slug").isEmpty()) {
            for (Post p : posts.values()) {
                if (p.slug.equals(r.p("slug"))) {
                    current = p;
                }
            }
        } else if (!list.isEmpty()) {
            current = list.get(0);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        List<Object> previous = new ArrayList<>();
        if (current != null) {
            data.put("current", json(r, current));
            for (Post p : list) {
                if (p.id < current.id && previous.size() < 10) {
                    previous.add(json(r, p));
                }
            }
        } else if (!r.p("question").isEmpty() || !r.p("slug").isEmpty()) {
            throw new Fail(404, "No such question");
        }
        data.put("previous", previous);
        return data;
    }

    /** id (post), option: the same option again takes the vote back; single choice moves it. */
    static Object voteTopicOption(Req r) {
        Post p = posts.get(r.i("id", -1));
        Option option = null;
        for (Option o : p == null ? new ArrayList<Option>() : p.options) {
            if (o.id == r.i("option", -1)) {
                option = o;
            }
        }
        if (option == null) {
            throw new Fail(404, "No such poll option");
        }
        if (!option.voters.remove(r.user.id)) {
            if (!p.multiple) {
                for (Option o : p.options) {
                    o.voters.remove(r.user.id);
                }
            }
            option.voters.add(r.user.id);
        }
        return json(r, p);
    }

    /** postCall createQuestion: title, topic, category, anonymous, multiple_selections, options (JSON array). */
    static Object createQuestion(Req r) {
        String title = r.p("title").trim();
        if (title.isEmpty()) {
            throw new Fail(400, "Please give the question a title");
        }
        int category = r.i("category", 0);
        if (category < 1 || category > CATEGORIES.length) {
            throw new Fail(400, "Please choose a category");
        }
        List<String> texts = new ArrayList<>();
        if (!r.p("options").trim().isEmpty()) {
            Object parsed;
            try {
                parsed = Json.parse(r.p("options"));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "Options must be a JSON array");
            }
            if (!(parsed instanceof List)) {
                throw new Fail(400, "Options must be a JSON array");
            }
            for (Object o : (List<?>) parsed) {
                if (o != null && !String.valueOf(o).trim().isEmpty()) {
                    texts.add(String.valueOf(o).trim());
                }
            }
        }
        Post p = new Post();
        p.id = nextPost++;
        p.author = r.user.id;
        p.title = title;
        p.text = r.p("topic");
        p.slug = Backend.slug(title);
        for (Post other : posts.values()) {
            if (other.slug.equals(p.slug)) {
                p.slug += "-" + p.id;
                break;
            }
        }
        p.category = category;
        p.anonymous = "1".equals(r.p("anonymous"));
        p.multiple = "1".equals(r.p("multiple_selections"));
        p.created = Backend.now();
        for (String text : texts) {
            Option o = new Option();
            o.id = nextOption++;
            o.text = text;
            p.options.add(o);
        }
        posts.put(p.id, p);
        return json(r, p);
    }
}

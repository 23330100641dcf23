// Stands in for the chat server the app's XMPP client talks to, replaced in-process.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * One server per JVM, shared by every connection: accounts, the multi-user chat service
 * "sosa.<service name>" with its rooms, and each user's privacy lists. The public static hooks are for
 * the backend stand-in and tests; the other public methods serve the smackx client classes.
 * Whatever reaches a connection is handed to its own delivery thread, in order.
 */
public final class InProcessChatServer {
    static final String GENERAL = "general";
    static final int HISTORY_SIZE = 20;

    static final Map<String, String> accounts = new HashMap<>();
    static final List<XMPPConnection> connections = new ArrayList<>();
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final Map<String, Map<String, List<PrivacyItem>>> privacyLists = new HashMap<>();
    static final Map<String, String> activeLists = new HashMap<>();

    static {
        reset();
    }

    private InProcessChatServer() {
    }

    static class Room {
        final String name;
        String subject = "";
        /** Usernames; owners present in the room are its moderators. */
        final Set<String> owners = new LinkedHashSet<>();
        /** Bare jids, lower case. */
        final Set<String> banned = new HashSet<>();
        final List<Occupant> occupants = new ArrayList<>();
        /** {nickname, body} of the last messages. */
        final List<String[]> history = new ArrayList<>();

        Room(String name) {
            this.name = name;
        }
    }

    static class Occupant {
        final String nick;
        final XMPPConnection connection;
        final Object client;
        final PacketListener messages;
        final SubjectUpdatedListener subjects;

        Occupant(String nick, XMPPConnection connection, Object client, PacketListener messages, SubjectUpdatedListener subjects) {
            this.nick = nick;
            this.connection = connection;
            this.client = client;
            this.messages = messages;
            this.subjects = subjects;
        }
    }

    // Hooks for the backend stand-in and tests

    /** Creates or updates a chat account; login succeeds only with this password. */
    public static synchronized void setAccount(String username, String password) {
        accounts.put(username, password);
    }

    /**
     * Drops all accounts, rooms, connections and privacy lists; "general" exists again. The dropped
     * connections' listeners are not told.
     */
    public static synchronized void reset() {
        for (XMPPConnection connection : connections) {
            connection.connected = false;
            connection.user = null;
        }
        connections.clear();
        accounts.clear();
        rooms.clear();
        privacyLists.clear();
        activeLists.clear();
        rooms.put(GENERAL, new Room(GENERAL));
    }

    /** Makes a user an owner (a moderator while present) of a room, creating the room if needed. */
    public static synchronized void setOwner(String room, String username) {
        room(room).owners.add(username);
    }

    /** Changes a room's subject and announces it to the occupants as coming from the room itself. */
    public static synchronized void setSubject(String room, String subject) {
        Room r = room(room);
        r.subject = subject;
        for (Occupant o : r.occupants) {
            String from = r.name + "@" + mucService(o.connection);
            o.connection.post(() -> o.subjects.subjectUpdated(subject, from));
        }
    }

    /** Cuts off every connection of a user as a network failure would; they may connect again. */
    public static synchronized void dropConnections(String username) {
        for (XMPPConnection connection : new ArrayList<>(connections)) {
            if (username.equals(connection.user)) {
                close(connection);
                SmackException lost = new SmackException("Connection lost");
                tell(connection, listener -> listener.connectionClosedOnError(lost));
            }
        }
    }

    // Connections

    static synchronized void connect(XMPPConnection connection) throws SmackException {
        if (connection.connected) {
            return;
        }
        connection.connected = true;
        connections.add(connection);
        tell(connection, listener -> listener.connected(connection));
        if (connection.user != null) {
            // a reconnection logs in again as before
            String user = connection.user;
            connection.user = null;
            login(connection, user, connection.password);
            tell(connection, listener -> listener.reconnectionSuccessful());
        }
    }

    static synchronized void login(XMPPConnection connection, String username, String password)
            throws SmackException {
        checkConnected(connection);
        if (username == null || password == null || !password.equals(accounts.get(username))) {
            throw new SmackException("not-authorized: wrong username or password");
        }
        connection.user = username;
        connection.password = password;
        tell(connection, listener -> listener.authenticated(connection));
    }

    private static void tell(XMPPConnection connection, Consumer<ConnectionListener> event) {
        connection.post(() -> {
            for (ConnectionListener listener : connection.listeners) {
                event.accept(listener);
            }
        });
    }

    private static void close(XMPPConnection connection) {
        connection.connected = false;
        connections.remove(connection);
        for (Room room : rooms.values()) {
            room.occupants.removeIf(o -> o.connection == connection);
        }
    }

    private static void checkConnected(XMPPConnection connection) throws SmackException.NotConnectedException {
        if (!connection.connected) {
            throw new SmackException.NotConnectedException();
        }
    }

    private static void checkLoggedIn(XMPPConnection connection) throws SmackException {
        checkConnected(connection);
        if (connection.user == null) {
            throw new SmackException("not-authorized: not logged in");
        }
    }

    private static String mucService(XMPPConnection connection) {
        return "sosa." + connection.getServiceName();
    }

    private static String bareJid(XMPPConnection connection) {
        return (connection.user + "@" + connection.getServiceName()).toLowerCase();
    }

    // Multi-user chat

    private static Room room(String name) {
        Room room = rooms.get(name);
        if (room == null) {
            room = new Room(name);
            rooms.put(name, room);
        }
        return room;
    }

    /** The room named by a "<name>@sosa.<service>" jid, or null when there is none. */
    private static Room room(XMPPConnection connection, String roomJid) {
        int at = roomJid.indexOf('@');
        if (at < 0 || !roomJid.substring(at + 1).equalsIgnoreCase(mucService(connection))) {
            return null;
        }
        return rooms.get(roomJid.substring(0, at));
    }

    private static Occupant occupant(Room room, Object client) {
        if (room != null) {
            for (Occupant o : room.occupants) {
                if (o.client == client) {
                    return o;
                }
            }
        }
        return null;
    }

    /** The room names of the service, in creation order. */
    public static synchronized List<String> hostedRooms(XMPPConnection connection, String service)
            throws SmackException {
        checkLoggedIn(connection);
        if (!service.equalsIgnoreCase(mucService(connection))) {
            throw new SmackException("item-not-found: no chat service " + service);
        }
        return new ArrayList<>(rooms.keySet());
    }

    /**
     * Enters the room as client (a new room gets the joiner as its owner) and replays the last
     * maxStanzas messages (all kept when negative) to messages.
     */
    public static synchronized void join(XMPPConnection connection, String roomJid, Object client, String nick,
            int maxStanzas, PacketListener messages, SubjectUpdatedListener subjects) throws SmackException {
        checkLoggedIn(connection);
        int at = roomJid.indexOf('@');
        if (at <= 0 || !roomJid.substring(at + 1).equalsIgnoreCase(mucService(connection))) {
            throw new SmackException("remote-server-not-found: " + roomJid);
        }
        if (nick == null || nick.isEmpty()) {
            throw new SmackException("jid-malformed: no nickname");
        }
        Room room = rooms.get(roomJid.substring(0, at));
        if (room == null) {
            room = room(roomJid.substring(0, at));
            room.owners.add(connection.user);
        }
        if (room.banned.contains(bareJid(connection))) {
            throw new SmackException("forbidden: banned from " + roomJid);
        }
        for (Occupant o : room.occupants) {
            if (o.nick.equals(nick) && !o.connection.user.equals(connection.user)) {
                throw new SmackException("conflict: nickname " + nick + " is in use");
            }
        }
        room.occupants.removeIf(o -> o.client == client);
        Occupant me = new Occupant(nick, connection, client, messages, subjects);
        // No presence goes to the other occupants here, nor on leave, kick or ban, unlike an
        // XEP-0045 room service, which announces each of these.
        room.occupants.add(me);
        int size = room.history.size();
        int first = maxStanzas < 0 ? 0 : Math.max(0, size - maxStanzas);
        for (String[] line : room.history.subList(first, size)) {
            deliver(room, line[0], line[1], me);
        }
    }

    public static synchronized boolean isJoined(XMPPConnection connection, String roomJid, Object client) {
        return connection.connected && occupant(room(connection, roomJid), client) != null;
    }

    public static synchronized void leave(XMPPConnection connection, String roomJid, Object client)
            throws SmackException.NotConnectedException {
        checkConnected(connection);
        Room room = room(connection, roomJid);
        if (room != null) {
            room.occupants.remove(occupant(room, client));
        }
    }

    public static synchronized String subject(XMPPConnection connection, String roomJid) {
        Room room = room(connection, roomJid);
        return room == null ? "" : room.subject;
    }

    /** "<room jid>/<nickname>" of each occupant, once per nickname. */
    public static synchronized List<String> occupants(XMPPConnection connection, String roomJid) {
        List<String> jids = new ArrayList<>();
        Room room = room(connection, roomJid);
        if (room != null) {
            for (Occupant o : room.occupants) {
                if (!jids.contains(roomJid + "/" + o.nick)) {
                    jids.add(roomJid + "/" + o.nick);
                }
            }
        }
        return jids;
    }

    /** Usernames of the owners present. */
    public static synchronized List<String> moderators(XMPPConnection connection, String roomJid) {
        List<String> usernames = new ArrayList<>();
        Room room = room(connection, roomJid);
        if (room != null) {
            for (Occupant o : room.occupants) {
                if (room.owners.contains(o.connection.user) && !usernames.contains(o.connection.user)) {
                    usernames.add(o.connection.user);
                }
            }
        }
        return usernames;
    }

    /** Usernames of the owners. */
    public static synchronized List<String> owners(XMPPConnection connection, String roomJid) {
        Room room = room(connection, roomJid);
        return room == null ? new ArrayList<String>() : new ArrayList<>(room.owners);
    }

    /** Sends a message from client's occupant to every occupant, the sender included. */
    public static synchronized void send(XMPPConnection connection, String roomJid, Object client, String body)
            throws SmackException {
        checkConnected(connection);
        Room room = room(connection, roomJid);
        Occupant me = occupant(room, client);
        if (me == null) {
            throw new SmackException("not-acceptable: not in room " + roomJid);
        }
        room.history.add(new String[] {me.nick, body});
        if (room.history.size() > HISTORY_SIZE) {
            room.history.remove(0);
        }
        for (Occupant o : room.occupants) {
            deliver(room, me.nick, body, o);
        }
    }

    private static void deliver(Room room, String nick, String body, Occupant to) {
        String from = room.name + "@" + mucService(to.connection) + "/" + nick;
        if (!blocked(to.connection.user, from)) {
            Message message = new Message(from, body);
            to.connection.post(() -> to.messages.processPacket(message));
        }
    }

    private static Room moderatedRoom(XMPPConnection connection, String roomJid, Object client)
            throws SmackException {
        checkConnected(connection);
        Room room = room(connection, roomJid);
        Occupant me = occupant(room, client);
        if (me == null || !room.owners.contains(connection.user)) {
            throw new SmackException("forbidden: only a moderator may do this in " + roomJid);
        }
        return room;
    }

    /** Puts every occupant with that nickname out of the room; owners cannot be kicked. */
    public static synchronized void kick(XMPPConnection connection, String roomJid, Object client, String nick)
            throws SmackException {
        Room room = moderatedRoom(connection, roomJid, client);
        List<Occupant> targets = new ArrayList<>();
        for (Occupant o : room.occupants) {
            if (o.nick.equals(nick)) {
                targets.add(o);
            }
        }
        if (targets.isEmpty()) {
            throw new SmackException("item-not-found: " + nick + " is not in " + roomJid);
        }
        if (room.owners.contains(targets.get(0).connection.user)) {
            throw new SmackException("not-allowed: " + nick + " owns " + roomJid);
        }
        room.occupants.removeAll(targets);
    }

    /** Bans a bare jid ("<username>@<service>"): its occupants leave and it cannot join again. */
    public static synchronized void ban(XMPPConnection connection, String roomJid, Object client, String jid)
            throws SmackException {
        Room room = moderatedRoom(connection, roomJid, client);
        String bare = jid.split("/")[0].toLowerCase();
        for (String owner : room.owners) {
            if ((owner + "@" + connection.getServiceName()).equalsIgnoreCase(bare)) {
                throw new SmackException("not-allowed: " + jid + " owns " + roomJid);
            }
        }
        room.banned.add(bare);
        room.occupants.removeIf(o -> bareJid(o.connection).equals(bare));
    }

    // Privacy lists (per user; the active list decides what reaches the user's connections)

    private static Map<String, List<PrivacyItem>> lists(XMPPConnection connection) throws SmackException {
        checkLoggedIn(connection);
        Map<String, List<PrivacyItem>> lists = privacyLists.get(connection.user);
        if (lists == null) {
            lists = new HashMap<>();
            privacyLists.put(connection.user, lists);
        }
        return lists;
    }

    /** A copy of the named list's items. */
    public static synchronized List<PrivacyItem> privacyList(XMPPConnection connection, String name)
            throws SmackException {
        List<PrivacyItem> items = lists(connection).get(name);
        if (items == null) {
            throw new SmackException("item-not-found: no privacy list " + name);
        }
        return new ArrayList<>(items);
    }

    /** Creates or replaces the named list. */
    public static synchronized void putPrivacyList(XMPPConnection connection, String name, List<PrivacyItem> items)
            throws SmackException {
        lists(connection).put(name, new ArrayList<>(items));
    }

    public static synchronized void activatePrivacyList(XMPPConnection connection, String name)
            throws SmackException {
        if (!lists(connection).containsKey(name)) {
            throw new SmackException("item-not-found: no privacy list " + name);
        }
        activeLists.put(connection.user, name);
    }

    /** The first item of the user's active list whose jid is the sender, its bare jid or its domain decides. */
    private static boolean blocked(String user, String from) {
        String active = activeLists.get(user);
        if (active == null) {
            return false;
        }
        String bare = from.substring(0, from.indexOf('/'));
        String domain = bare.substring(bare.indexOf('@') + 1);
        // Items are matched by value alone; XEP-0016 also weighs the item's type and which stanza
        // kinds it covers.
        for (PrivacyItem item : privacyLists.get(user).get(active)) {
            String value = item.getValue();
            if (value != null && (value.equalsIgnoreCase(from) || value.equalsIgnoreCase(bare)
                    || value.equalsIgnoreCase(domain))) {
                return !item.isAllow();
            }
        }
        return false;
    }
}

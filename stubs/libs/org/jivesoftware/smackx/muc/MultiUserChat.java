// Stands in for smack's MultiUserChat, a room on InProcessChatServer's "sosa" service.
package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.InProcessChatServer;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class MultiUserChat {
    private static final int COLLECTOR_SIZE = 5000;

    private final XMPPConnection connection;
    private final String room;
    private final List<PacketListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<j> subjectListeners = new CopyOnWriteArrayList<>();
    /** Every room message, for nextMessage; the oldest goes when full. */
    private final LinkedBlockingQueue<Message> collector = new LinkedBlockingQueue<>(COLLECTOR_SIZE);

    /** Runs on the connection's delivery thread. */
    private final PacketListener messageSink = packet -> {
        Message message = (Message) packet;
        while (!collector.offer(message)) {
            collector.poll();
        }
        for (PacketListener listener : messageListeners) {
            listener.processPacket(message);
        }
    };
    private final j subjectSink = (subject, from) -> {
        for (j listener : subjectListeners) {
            listener.a(subject, from);
        }
    };

    public MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room;
    }

    /** getHostedRooms. */
    public static Collection<d> a(XMPPConnection connection, String serviceName) throws SmackException {
        List<d> rooms = new ArrayList<>();
        for (String name : InProcessChatServer.hostedRooms(connection, serviceName)) {
            rooms.add(new d(name + "@" + serviceName, name));
        }
        return rooms;
    }

    /** getRoom. */
    public String a() {
        return room;
    }

    /** join: rooms have no passwords, and the in-process server answers at once. */
    public void a(String nickname, String password, c history, long timeout) throws SmackException {
        InProcessChatServer.join(connection, room, this, nickname, history == null ? -1 : history.maxStanzas,
                messageSink, subjectSink);
    }

    /** isJoined. */
    public boolean b() {
        return InProcessChatServer.isJoined(connection, room, this);
    }

    /** getSubject: "" when none is set. */
    public String d() {
        return InProcessChatServer.subject(connection, room);
    }

    /** nextMessage: waits up to timeout ms; null when none came. */
    public Message a(long timeout) {
        try {
            return collector.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** getOccupants: "<room jid>/<nickname>". */
    public List<String> e() {
        return InProcessChatServer.occupants(connection, room);
    }

    /** getModerators. */
    public Collection<a> f() {
        List<a> moderators = new ArrayList<>();
        for (String username : InProcessChatServer.moderators(connection, room)) {
            moderators.add(new a(username));
        }
        return moderators;
    }

    /** getOwners. */
    public Collection<f> g() {
        List<f> owners = new ArrayList<>();
        for (String username : InProcessChatServer.owners(connection, room)) {
            owners.add(new f(username));
        }
        return owners;
    }

    /** leave. */
    public void c() throws SmackException.NotConnectedException {
        InProcessChatServer.leave(connection, room, this);
    }

    /** sendMessage. */
    public void a(String text) throws SmackException {
        InProcessChatServer.send(connection, room, this, text);
    }

    /** kickParticipant; the reason goes nowhere, as nothing shows it. */
    public void a(String nickname, String reason) throws SmackException {
        InProcessChatServer.kick(connection, room, this, nickname);
    }

    /** banUser by bare jid; the reason goes nowhere, as nothing shows it. */
    public void b(String jid, String reason) throws SmackException {
        InProcessChatServer.ban(connection, room, this, jid);
    }

    /** addMessageListener. */
    public void a(PacketListener listener) {
        messageListeners.add(listener);
    }

    /** removeMessageListener. */
    public void b(PacketListener listener) {
        messageListeners.remove(listener);
    }

    /** The listener type has no callbacks, so there is nothing to keep. */
    public void a(h listener) {
    }

    public void b(h listener) {
    }

    /** addSubjectUpdatedListener. */
    public void a(j listener) {
        subjectListeners.add(listener);
    }

    /** removeSubjectUpdatedListener. */
    public void b(j listener) {
        subjectListeners.remove(listener);
    }

    /** The listener type has no callbacks, so there is nothing to keep. */
    public void a(k listener) {
    }

    public void b(k listener) {
    }
}

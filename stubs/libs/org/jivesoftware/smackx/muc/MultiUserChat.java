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
    private final List<SubjectUpdatedListener> subjectListeners = new CopyOnWriteArrayList<>();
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
    private final SubjectUpdatedListener subjectSink = (subject, from) -> {
        for (SubjectUpdatedListener listener : subjectListeners) {
            listener.subjectUpdated(subject, from);
        }
    };

    public MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room;
    }

    /** getHostedRooms. */
    public static Collection<HostedRoom> getHostedRooms(XMPPConnection connection, String serviceName) throws SmackException {
        List<HostedRoom> rooms = new ArrayList<>();
        for (String name : InProcessChatServer.hostedRooms(connection, serviceName)) {
            rooms.add(new HostedRoom(name + "@" + serviceName, name));
        }
        return rooms;
    }

    /** getRoom. */
    public String getRoom() {
        return room;
    }

    /** join: rooms have no passwords, and the in-process server answers at once. */
    public void join(String nickname, String password, DiscussionHistory history, long timeout) throws SmackException {
        InProcessChatServer.join(connection, room, this, nickname, history == null ? -1 : history.maxStanzas,
                messageSink, subjectSink);
    }

    /** isJoined. */
    public boolean isJoined() {
        return InProcessChatServer.isJoined(connection, room, this);
    }

    /** getSubject: "" when none is set. */
    public String getSubject() {
        // Smack's own getSubject gives null until a subject message arrives; this gives ""
        // instead.
        return InProcessChatServer.subject(connection, room);
    }

    /** nextMessage: waits up to timeout ms; null when none came. */
    public Message nextMessage(long timeout) {
        try {
            return collector.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** getOccupants: "<room jid>/<nickname>". */
    public List<String> getOccupants() {
        return InProcessChatServer.occupants(connection, room);
    }

    /** getModerators. */
    public Collection<Occupant> getModerators() {
        List<Occupant> moderators = new ArrayList<>();
        for (String username : InProcessChatServer.moderators(connection, room)) {
            moderators.add(new Occupant(username));
        }
        return moderators;
    }

    /** getOwners. */
    public Collection<Affiliate> getOwners() {
        List<Affiliate> owners = new ArrayList<>();
        for (String username : InProcessChatServer.owners(connection, room)) {
            owners.add(new Affiliate(username));
        }
        return owners;
    }

    /** leave. */
    public void leave() throws SmackException.NotConnectedException {
        InProcessChatServer.leave(connection, room, this);
    }

    /** sendMessage. */
    public void sendMessage(String text) throws SmackException {
        InProcessChatServer.send(connection, room, this, text);
    }

    /** kickParticipant; the reason goes nowhere, as nothing shows it. */
    public void kickParticipant(String nickname, String reason) throws SmackException {
        InProcessChatServer.kick(connection, room, this, nickname);
    }

    /** banUser by bare jid; the reason goes nowhere, as nothing shows it. */
    public void banUser(String jid, String reason) throws SmackException {
        InProcessChatServer.ban(connection, room, this, jid);
    }

    /** addMessageListener. */
    public void addMessageListener(PacketListener listener) {
        messageListeners.add(listener);
    }

    /** removeMessageListener. */
    public void removeMessageListener(PacketListener listener) {
        messageListeners.remove(listener);
    }

    /** addUserStatusListener: the listener type has no callbacks, so there is nothing to keep. */
    public void addUserStatusListener(DefaultUserStatusListener listener) {
    }

    public void removeUserStatusListener(DefaultUserStatusListener listener) {
    }

    /** addSubjectUpdatedListener. */
    public void addSubjectUpdatedListener(SubjectUpdatedListener listener) {
        subjectListeners.add(listener);
    }

    /** removeSubjectUpdatedListener. */
    public void removeSubjectUpdatedListener(SubjectUpdatedListener listener) {
        subjectListeners.remove(listener);
    }

    /** addParticipantStatusListener: the listener type has no callbacks, so there is nothing to keep. */
    public void addParticipantStatusListener(DefaultParticipantStatusListener listener) {
    }

    public void removeParticipantStatusListener(DefaultParticipantStatusListener listener) {
    }
}

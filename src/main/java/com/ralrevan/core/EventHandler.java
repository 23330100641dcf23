package com.ralrevan.core;

/**
 * Handles one server event, registered in SessionState's listeners by group, subgroup and name.
 */
public interface EventHandler {

    /**
     * @param eventType The event's subgroup, e.g. "message"
     * @param eventData The event's data as JSON text
     */
    void onEvent(String eventType, String eventData);
}

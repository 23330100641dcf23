package com.ralrevan.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralrevan.RalreVan;
import com.ralrevan.core.EventHandler;

import java.util.ArrayList;

/**
 * Dispatches one server event, given as the extras "group", "subgroup" and "data" (JSON text), to
 * every handler registered in the session for that group and subgroup, then stops.
 */
public class NetworkEventHandlerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without group or subgroup nothing is dispatched, but the service still stops.
        if (intent != null && intent.getStringExtra("group") != null && intent.getStringExtra("subgroup") != null) {
            String subgroup = intent.getStringExtra("subgroup");
            // Handlers are copied first, since one may register or remove handlers
            ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();
            for (ArrayList<EventHandler> named : ((RalreVan) getApplication()).getUserSession().getSubgroupListeners(intent.getStringExtra("group"), subgroup).values()) {
                handlers.addAll(named);
            }
            for (EventHandler handler : handlers) {
                // Every handler gets the subgroup as eventType and the same data text, which is
                // null if the push carried no "data".
                handler.onEvent(subgroup, intent.getStringExtra("data"));
            }
        }
        // Stops only if this is the latest start request, so a start that is already queued keeps
        // the service running.
        stopSelf(startId);
        // Not restarted after being killed, so an event lost that way is not delivered again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

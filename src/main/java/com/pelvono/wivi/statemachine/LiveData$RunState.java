/*
 * The running live-data state. It turns a server signal request into a poll list and a push map,
 * matched against the configured records, and publishes both to LiveData's shared static fields
 * under LiveData.LOCK. One single-thread scheduler runs a transmit task once a second and a
 * timeout task that keep-alive messages reset. Leaving the state shuts the scheduler down, and
 * with it both tasks.
 */
package com.pelvono.wivi.statemachine;

import android.util.Pair;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.protocol.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class LiveData$RunState extends State
{
    final LiveData liveData;
    final List signals;
    private final ScheduledExecutorService executor;
    private final LiveDataTimeoutTask timeoutTask;
    
    /**
     * Builds the new tables locally and swaps them in only at the end, so readers never see a
     * half-built map.
     */
    private void updateSignals(final Server.SetLiveDataSignals setLiveDataSignals) {
        final List<Long> idList = setLiveDataSignals.getIdList();
        final List<String> nameList = setLiveDataSignals.getNameList();
        final List<String> networkList = setLiveDataSignals.getNetworkList();
        final List<String> messageList = setLiveDataSignals.getMessageList();
        final int size = idList.size();
        final List newSignals = new ArrayList();
        final Map newSignalMap = new HashMap();
        // The four request lists are parallel, one entry per index. If any length differs, the
        // method returns before the swap and the tables already published stay in force.
        if (size != nameList.size() || size != networkList.size() || size != messageList.size()) {
            return;
        }
        for (int index = 0; index < size; ++index) {
            boolean pushSignal = false;
            boolean pollSignal = false;

            // Every configured record is checked against each requested signal, so one request can
            // match several records and be both pushed and polled.
            for (ConfigRecord rec : (List<ConfigRecord>) signals) {
                // A match needs the name to equal signalDescription, plus either the
                // messageKey/messageDescription pair or the networkKey/equivalencyMessage pair.
                boolean matches =
                    (
                        nameList.get(index).equals(rec.signalDescription) &&
                        networkList.get(index).equals(rec.messageKey) &&
                        messageList.get(index).equals(rec.messageDescription)
                    ) || (
                        nameList.get(index).equals(rec.signalDescription) &&
                        networkList.get(index).equals(rec.networkKey) &&
                        messageList.get(index).equals(rec.equivalencyMessage)
                    );

                if (!matches) continue;

                // Pushed signals are keyed for lookup by incoming LIVEDATA lines; the rest are polled
                if (rec.enabled) {
                    pushSignal = true;
                    // For example, equivalencySignalKey "A" and signalKey "B" give the key
                    // "A-B-0". A line "LIVEDATA:A-B-0:12.5" then resolves to this entry's id.
                    newSignalMap.put(
                        rec.equivalencySignalKey + "-" + rec.signalKey + "-0",
                        new Pair(rec, idList.get(index))
                    );
                } else {
                    pollSignal = true;
                    newSignals.add(new Pair(rec, idList.get(index)));
                }
            }

            // The log reports PUSH whenever any matching record was enabled, even if other matches
            // were polled.
            if (pushSignal || pollSignal) {
                LogDatabase.output(liveData.getLogTag(), String.format(
                    "Signal '%s' in '%s' on '%s' scheduled for %s",
                    nameList.get(index), messageList.get(index), networkList.get(index),
                    pushSignal ? "PUSH" : "POLL"
                ), false);
            } else {
                LogDatabase.error(liveData.getLogTag(), String.format(
                    "Signal '%s' in '%s' on '%s' not available for live data in current script",
                    nameList.get(index), messageList.get(index), networkList.get(index)
                ));
            }
        }

        // dispatchLiveDataLine reads these fields under the same lock, so both are replaced
        // together.
        synchronized (LiveData.LOCK) {
            LiveData.liveSignals = newSignals;
            LiveData.liveSignalMap = newSignalMap;
        }
    }
    
    @Override
    public void onExit() {
        // shutdownNow interrupts the running tasks and cancels both scheduled ones.
        this.executor.shutdownNow();
        LogDatabase.output(this.liveData.getLogTag(), "Live data streaming stopped", false);
    }
    
    /**
     * The order matters. signals and liveData must be set before updateSignals, which iterates the
     * one and logs with the other. timeoutTask must exist before it is scheduled.
     */
    LiveData$RunState(final LiveData liveData, final List signals, final Server.SetLiveDataSignals setLiveDataSignals) {
        super();
        this.liveData = liveData;
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.timeoutTask = new LiveDataTimeoutTask(this, 300);
        this.signals = signals;
        this.updateSignals(setLiveDataSignals);
        // The first transmit runs one second after entry, then one second after each run ends. The
        // timeout check runs immediately and then every second.
        this.executor.scheduleWithFixedDelay(new LiveDataTransmitTask(this), 1000L, 1000L, TimeUnit.MILLISECONDS);
        this.executor.scheduleAtFixedRate(this.timeoutTask, 0L, 1L, TimeUnit.SECONDS);
    }
    
    @Override
    public void onEnter() {
    }
    
    @Override
    public void handleMessage(final Server.ServerMessage message) {
        if (message.hasSetLiveDataSignals()) {
            this.updateSignals(message.getSetLiveDataSignals());
        }
        else if (message.hasLiveDataKeepAlive()) {
            // Each keep-alive resets the timeout task's countdown.
            this.timeoutTask.resetTimeout();
        }
    }
}

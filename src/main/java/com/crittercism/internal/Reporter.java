/*
 * Drives one upload channel. send() runs on the scheduling executor. It checks the URL, the
 * backoff, the network and the sending flag, then builds the body from a snapshot of the queue,
 * and the request runs on the worker executor. The sending flag keeps at most one request from
 * this reporter in flight. With no handler, only the snapshot's events are removed after success,
 * so events added meanwhile wait for the next round. With a handler, removing events is the
 * handler's job.
 */
package com.crittercism.internal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Sends the events of one queue every interval, or now on flush. Sent events leave the queue; on a
 * failure they stay and nothing is sent before the backoff has passed.
 */
public final class Reporter {
    /** Makes the request body of the queued events, or null when they are not to be sent yet. */
    public interface Formatter {
        JSONObject format(List<? extends Persistable> events) throws Exception;
    }

    /** Sends in place of the sink; it takes the events off the queue itself. */
    public interface Handler {
        void send(String url, JSONObject body) throws Exception;
    }

    final EventSink sender;
    final ScheduledExecutorService executor;
    final ScheduledExecutorService workerExecutor;
    final Config config;
    final Queue<? extends Persistable> queue;
    final Formatter formatter;
    final String name;
    final Settings settings;
    final String urlKey;
    final String intervalKey;
    final String backoffKey;
    public Handler handler;
    // while false, sends only on Wi-Fi
    public boolean enabled;
    ConnectivityManager connectivityManager;
    final AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * Time in ms before which send() does nothing, 0 until the first failure. It is volatile
     * because the worker writes it and the executor thread reads it.
     */
    volatile long retryAt;

    final Runnable sendTask = new Runnable() {
        @Override
        public final void run() {
            send();
        }
    };

    public Reporter(EventSink sender, ScheduledExecutorService executor,
            ScheduledExecutorService workerExecutor, Config config, Queue<? extends Persistable> queue,
            Formatter formatter, String name, Settings settings, String urlKey, String intervalKey,
            String backoffKey) {
        this.sender = sender;
        this.executor = executor;
        this.workerExecutor = workerExecutor;
        this.config = config;
        this.queue = queue;
        this.formatter = formatter;
        this.name = name;
        this.settings = settings;
        this.urlKey = urlKey;
        this.intervalKey = intervalKey;
        this.backoffKey = backoffKey;
    }

    public final void setConnectivityManager(ConnectivityManager cm) {
        connectivityManager = cm;
    }

    // The record tasks read apmEnabled from the settings.
    public final void start(boolean apmEnabled) {
        settings.set(Settings.APM_ENABLED, apmEnabled);
        // The interval is read once, here, so a later change in the settings does not reschedule.
        // With 60000, the first send comes after one minute, and each later send one minute after
        // the previous run ends.
        long interval = settings.<Long>get(intervalKey);
        executor.scheduleWithFixedDelay(sendTask, interval, interval, TimeUnit.MILLISECONDS);
    }

    public final void flush() {
        // A flush runs on the same executor as the scheduled sends, so it never overlaps one of
        // them. The sending flag still guards the request in flight.
        executor.execute(sendTask);
    }

    private boolean connected() {
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected()
            && (enabled || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    // Runs on the executor; the request goes out on the worker executor.
    final void send() {
        final String url = settings.<String>get(urlKey);
        // compareAndSet comes last, so the flag is taken only once every other check has passed. A
        // round that finds a request in flight is skipped, not queued.
        if (url == null || System.currentTimeMillis() < retryAt || !connected()
                || !sending.compareAndSet(false, true)) {
            return;
        }
        final List<? extends Persistable> events = queue.getAll();
        final JSONObject body;
        try {
            // An empty queue is not formatted. A formatter returns null to hold its events back,
            // and then the round ends with no backoff.
            body = events.isEmpty() ? null : formatter.format(events);
            if (body != null) {
                body.put("app_id", config.appId);
            }
        } catch (Exception e) {
            // The flag must be released on every early exit, or this reporter would never send
            // again.
            sending.set(false);
            Log.error(e);
            return;
        }
        if (body == null) {
            sending.set(false);
            return;
        }
        workerExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    Log.debug(name + ": sending " + events.size() + " events to " + url);
                    if (handler != null) {
                        handler.send(url, body);
                    } else {
                        sender.send(url, body);
                        for (Persistable event : events) {
                            queue.remove(event.getId());
                        }
                    }
                } catch (Exception e) {
                    // With the default backoff of 300000 ms, a failure at time t blocks sends
                    // until t plus five minutes. The events stay queued.
                    retryAt = System.currentTimeMillis() + settings.<Long>get(backoffKey);
                    Log.debug(name + ": send failed, backing off", e);
                } finally {
                    sending.set(false);
                }
            }
        });
    }
}

/*
 * Holds the per-tenant state: settings, device info, eight event queues and the reporters that
 * send them. Record tasks and the record methods here put events into these queues. InitTask
 * resets state, asks the tenant gate for a token, wires up network monitoring, and starts one
 * Reporter per queue. When no gate is present or a token cannot be parsed, resetState turns the
 * five tenant feature flags off. It also moves every queued event not marked tenant-only into the
 * drain-target queues passed to the constructor, and drops the rest.
 */
package com.crittercism.internal;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.crittercism.tenantgate.CrittercismTenantGate;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TenantManager {
    Application app;

    EventSink sender;

    Config config;

    /**
     * Runs the breadcrumb and userflow record tasks and the token follow-up tasks, and is handed
     * to every reporter along with workerExecutor.
     */
    public ScheduledExecutorService executor;
    ScheduledExecutorService workerExecutor;

    public Settings settings;

    /**
     * Read here only by InitTask, which copies it into the network monitor and each reporter's
     * enabled flag.
     */
    boolean enabled;

    public DeviceInfo deviceInfo;

    /**
     * Set only after InitTask has built all reporters, so it stays null when there is no app id.
     */
    public Reporter crashReporter;
    /**
     * Lets only the first requestAppLoad call set tenantOnlyLoad; nothing here resets it to false.
     */
    public final AtomicBoolean appLoadRequested;

    /**
     * Volatile because requestAppLoad writes it and AppLoadRecordTask reads it, possibly on
     * another thread.
     */
    volatile boolean tenantOnlyLoad;

    /**
     * Filled by InitTask in this order: session, auth, app load, breadcrumb, userflow, net event,
     * net error, crash. flushReporters walks it in the same order.
     */
    List<Reporter> reporters = new LinkedList<Reporter>();

    final NetworkMonitor networkMonitor;

    public TokenManager tokenManager;

    ConnectivityManager connectivityManager;

    /**
     * The session and access-token queues are not among those drained by resetState.
     */
    Queue<SessionEvent> sessionQueue;
    Queue<AccessTokenEvent> accessTokenQueue;
    Queue<AppLoadEvent> appLoadQueue;
    Queue<BreadcrumbEvent> breadcrumbQueue;
    Queue<UserflowEvent> userflowQueue;
    Queue<NetEventEvent> netEventQueue;
    Queue<NetErrorEvent> netErrorQueue;
    Queue<CrashEvent> crashQueue;

    /**
     * Destinations for events that survive resetState, with one target for each drained tenant
     * queue.
     */
    private final Queue<AppLoadEvent> appLoadDrainTarget;
    private final Queue<BreadcrumbEvent> breadcrumbDrainTarget;
    private final Queue<UserflowEvent> userflowDrainTarget;
    private final Queue<NetEventEvent> netEventDrainTarget;
    private final Queue<NetErrorEvent> netErrorDrainTarget;
    private final Queue<CrashEvent> crashDrainTarget;

    public TenantManager(
        Application app,
        ScheduledExecutorService workerExecutor,
        ScheduledExecutorService executor,
        Settings settings,
        DeviceInfo deviceInfo,
        EventSink sender,
        Config config,
        boolean appDebuggable,
        boolean enabled,
        NetworkMonitor networkMonitor,
        Queue<AppLoadEvent> appLoadDrainTarget,
        Queue<BreadcrumbEvent> breadcrumbDrainTarget,
        Queue<UserflowEvent> userflowDrainTarget,
        Queue<NetEventEvent> netEventDrainTarget,
        Queue<NetErrorEvent> netErrorDrainTarget,
        Queue<CrashEvent> crashDrainTarget
    ) {
        this.app = app;
        this.workerExecutor = workerExecutor;
        this.executor = executor;
        this.settings = settings;
        this.deviceInfo = deviceInfo;
        this.sender = sender;
        this.config = config;
        this.enabled = enabled;

        this.networkMonitor = networkMonitor;

        appLoadRequested = new AtomicBoolean(false);
        tokenManager = new TokenManager(this);

        // Session and access-token queues are always in memory with an argument of 1, whatever the
        // build type.
        sessionQueue = new MemoryQueue<SessionEvent>(1);

        accessTokenQueue = new MemoryQueue<AccessTokenEvent>(1);

        // Debuggable apps keep these events in memory; others use a PersistentQueue stored under a
        // fixed name through the application. Each queue has its own sizes, for example app loads
        // get 10 either way, while breadcrumbs get 100 in memory and 250 persisted.
        appLoadQueue = appDebuggable ? new MemoryQueue<AppLoadEvent>(10) :
        new PersistentQueue<AppLoadEvent>(
            app,
            "tenant_app_loads",
            new AppLoadEvent.Serializer(),
            10
        );

        breadcrumbQueue = appDebuggable ? new MemoryQueue<BreadcrumbEvent>(100) :
        new PersistentQueue<BreadcrumbEvent>(
            app,
            "tenant_breadcrumbs",
            new BreadcrumbEvent.Serializer(),
            250
        );

        userflowQueue = appDebuggable ? new MemoryQueue<UserflowEvent>(5) :
        new PersistentQueue<UserflowEvent>(
            app,
            "tenant_userflows",
            new UserflowEvent.Serializer(),
            50
        );

        netErrorQueue = appDebuggable ? new MemoryQueue<NetErrorEvent>(100) :
        new PersistentQueue<NetErrorEvent>(
            app,
            "tenant_net_errors",
            new NetErrorEvent.Serializer(),
            250
        );

        netEventQueue = appDebuggable ? new MemoryQueue<NetEventEvent>(100) :
        new PersistentQueue<NetEventEvent>(
            app,
            "tenant_net_events",
            new NetEventEvent.Serializer(),
            250
        );

        // Crashes get the smallest sizes: 1 in memory and 5 persisted.
        crashQueue = appDebuggable ? new MemoryQueue<CrashEvent>(1) :
        new PersistentQueue<CrashEvent>(
            app,
            "tenant_crashes",
            new CrashEvent.Serializer(),
            5
        );

        this.appLoadDrainTarget = appLoadDrainTarget;
        this.breadcrumbDrainTarget = breadcrumbDrainTarget;
        this.userflowDrainTarget = userflowDrainTarget;
        this.netEventDrainTarget = netEventDrainTarget;
        this.netErrorDrainTarget = netErrorDrainTarget;
        this.crashDrainTarget = crashDrainTarget;
    }

    /**
     * Probes for the tenant gate class by name, so this path works when that library is absent.
     * With the gate present, the answer arrives later through the listener set by InitTask.
     * Without it, or on any other exception, the tenant is reset. NetworkListener calls this when
     * the network comes back, and TokenManager calls it when a token is due.
     */
    public final void retryTokenRequest() {
        try {
            Class.forName("com.crittercism.tenantgate.CrittercismTenantGate");
            Log.debug("found tenant gate, requesting new token");
            TokenRequester.requestToken(app);
        } catch (ClassNotFoundException e) {
            Log.debug("no tenant gate found");
            resetState();
        } catch (Exception e) {
            Log.debug("Exception in tenant gate initialization: " + e.getClass().getName());
            Log.error(e);
            resetState();
            return;
        }
    }

    /**
     * Does nothing until InitTask has added reporters, and nothing at all when there was no app
     * id.
     */
    public final void flushReporters() {
        for (Reporter r : reporters) {
            r.flush();
        }
    }

    /**
     * Only the five per-feature flags are cleared; the APM, deployment and auth flags keep their
     * values.
     */
    private void clearFlags() {
        settings.set(Settings.APP_LOAD_ENABLED, false);
        settings.set(Settings.BREADCRUMB_ENABLED, false);
        settings.set(Settings.USERFLOW_ENABLED, false);
        settings.set(Settings.NETWORK_ENABLED, false);
        settings.set(Settings.CRASH_ENABLED, false);
    }

    /**
     * Flags are cleared before draining, so record tasks that run after this and check those flags
     * stop adding events.
     */
    public final void resetState() {
        clearFlags();
        clearQueues();
    }

    private void clearQueues() {
        drainQueue(appLoadQueue, appLoadDrainTarget);
        drainQueue(breadcrumbQueue, breadcrumbDrainTarget);
        drainQueue(userflowQueue, userflowDrainTarget);
        drainQueue(netEventQueue, netEventDrainTarget);
        drainQueue(netErrorQueue, netErrorDrainTarget);
        drainQueue(crashQueue, crashDrainTarget);
    }

    // moves every event that is not tenant-only from the tenant queue into the other queue
    private static <T extends Persistable> void drainQueue(Queue<T> tenantQueue, Queue<T> target) {
        // Every event leaves the tenant queue, and only those not marked tenant-only are copied
        // on. For example, with A tenant-only and B not, both are removed and only B reaches the
        // target.
        for (T event : tenantQueue.getAll()) {
            tenantQueue.remove(event.getId());
            if (!event.isTenantOnly()) {
                target.add(event);
            } 
        }
    }

    /**
     * For example, requestAppLoad(true) followed by requestAppLoad(false) leaves tenantOnlyLoad
     * true, because the second call returns early.
     */
    public final void requestAppLoad(boolean tenantOnly) {
        if (tenantOnly) {
            Log.verbose("requesting tenant-only app load");
        } else {
            Log.verbose("requesting non tenant-only app load");
        }
        // getAndSet makes the check and the set one atomic step, so two concurrent callers cannot
        // both pass.
        if (appLoadRequested.getAndSet(true)) {
            Log.verbose("tenant manager unexpectedly found that app load was already requested");
            return;
        }
        tenantOnlyLoad = tenantOnly;
    }

    /**
     * The APM flag, enable flag and rate come from the caller, so they are fixed at call time.
     * recordBreadcrumb, in contrast, reads settings when its task runs.
     */
    public final void recordUserflow(final UserflowEvent.Builder builder, final boolean apmEnabled,
            final boolean tenantUserflowsEnabled, final float rate) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                persistUserflow(builder, apmEnabled, tenantUserflowsEnabled, rate);
            }
        });
    }

    /**
     * Runs on the caller's thread; when tenant userflows are disabled, the builder is discarded
     * without being built.
     */
    public final void persistUserflow(UserflowEvent.Builder builder, boolean apmEnabled,
            boolean tenantUserflowsEnabled, float rate) {
        if (tenantUserflowsEnabled) {
            if (!apmEnabled) {
                builder.tenantOnly = true;
            }
            UserflowEvent userflow = builder.build();
            userflow.rate = rate;
            userflowQueue.add(userflow);
            Log.debug("persisted: tenant userflow: \"" + userflow.name + "\", " + userflow.time);
        }
    }

    /**
     * Settings are read inside the task, so the values used are those current when the executor
     * runs it, not when this is called.
     */
    public final void recordBreadcrumb(final BreadcrumbEvent.Builder builder) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                boolean apmEnabled = settings.<Boolean>get(Settings.APM_ENABLED);
                if (settings.<Boolean>get(Settings.BREADCRUMB_ENABLED)) {
                    if (!apmEnabled) {
                        builder.tenantOnly = true;
                    }
                    BreadcrumbEvent breadcrumb = builder.build();
                    breadcrumb.rate = settings.<Float>get(Settings.BREADCRUMB_RATE);
                    breadcrumbQueue.add(breadcrumb);
                    Log.debug("persisted: tenant breadcrumb: \"" + breadcrumb.name + "\", " + breadcrumb.time);
                }
            }
        });
    }

    /**
     * One-time setup: reset state, hook up the tenant gate, set up network monitoring, then build
     * and start eight reporters. Without an app id it stops after network setup.
     */
    public static final class InitTask implements Runnable {
        final TenantManager tenant;

        public InitTask(TenantManager tenant) {
            this.tenant = tenant;
        }

        @Override
        public final void run() {
            // Starts with all feature flags off and the queues drained before any token has been
            // seen.
            tenant.resetState();

            // look for the tenant gate library on the classpath
            try {
                Class.forName("com.crittercism.tenantgate.CrittercismTenantGate");
                Log.debug("found tenant gate, setting listener and requesting token");
                // The listener is registered before the request is sent, so the gate has somewhere
                // to deliver the reply.
                final TokenRequester.TokenListener tokenListener = new TokenRequester.TokenListener(tenant);
                CrittercismTenantGate.setRefreshTokenListener(tokenListener);
                TokenRequester.requestToken(tenant.app);
            } catch (ClassNotFoundException e) {
                Log.debug("no tenant gate found");
                tenant.resetState();
            } catch (Exception e) {
                Log.debug("Exception in tenant gate initialization: " + e.getClass().getName());
                Log.error(e);
                tenant.resetState();
            }

            // Without ACCESS_NETWORK_STATE the connectivity manager stays null. In that case the
            // network callback is skipped and every reporter receives null.
            if (Permissions.isGranted(tenant.app, Manifest.permission.ACCESS_NETWORK_STATE)) {
                tenant.connectivityManager = (ConnectivityManager)
                tenant.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            NetworkMonitor nm = tenant.networkMonitor;
            ConnectivityManager cm = tenant.connectivityManager;
            nm.connectivityManager = cm;
            // NetworkRequest and registerNetworkCallback need API 21 (LOLLIPOP) or newer.
            if (nm.connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkRequest.Builder nrBuilder = new NetworkRequest.Builder();
                nrBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                // This reads the monitor's enabled value from before the assignment below. A
                // monitor that starts disabled therefore limits the callback to Wi-Fi transport.
                if (!nm.enabled) {
                    nrBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                } 
                NetworkRequest nr = nrBuilder.build();

                nm.callback = new NetworkCallbackImpl(nm);
                cm.registerNetworkCallback(nr, nm.callback);
            } 
            // Copied only after the callback is registered, so the Wi-Fi choice above does not see
            // this tenant's flag.
            nm.enabled = tenant.enabled;

            // Each network-available event from the monitor triggers another token request through
            // retryTokenRequest.
            NetworkMonitor.NetworkCallbackListener listener = new NetworkListener(tenant);
            Log.verbose("registering an availability listener");
            synchronized (nm.listeners) {
                nm.listeners.add(listener);
            }

            Settings settings = tenant.settings;

            // Without an app id no reporter is created. The queues keep filling, but nothing sends
            // them and crashReporter stays null.
            if (tenant.config.appId == null) {
                Log.debug("unable to initialize reporters");
                return;
            } 

            // Computed once and passed to every reporter's start call.
            final boolean debuggableOrVersionMatch = new TenantCheck(tenant.app).isDebuggableOrVersionMatch();
            
            Reporter sessionReporter =
            new Reporter(
                tenant.sender,
                tenant.executor,
                tenant.workerExecutor,
                tenant.config,
                tenant.sessionQueue,
                new SessionEvent.Formatter(tenant.deviceInfo),
                "DH-DEPLOYMENT",
                settings,
                Settings.DEPLOYMENT_URL,
                Settings.DEPLOYMENT_INTERVAL,
                Settings.DEPLOYMENT_BACKOFF
            );
            // The session reporter's handler is replaced by an AppLoadSender gated by
            // DEPLOYMENT_ENABLED.
            sessionReporter.handler = new AppLoadSender(
                settings, tenant.sender, tenant.executor, tenant.sessionQueue,
                Settings.DEPLOYMENT_ENABLED,
                tenant
            );
            tenant.reporters.add(sessionReporter);
            // Each reporter follows the same steps: add it to the list, give it the connectivity
            // manager, copy the enabled flag, then start it.
            sessionReporter.setConnectivityManager(tenant.connectivityManager);
            sessionReporter.enabled = tenant.enabled;
            sessionReporter.start(debuggableOrVersionMatch);

            Reporter authReporter =
            new Reporter(
                tenant.sender,
                tenant.executor,
                tenant.workerExecutor,
                tenant.config,
                tenant.accessTokenQueue,
                new AccessTokenEvent.Formatter(tenant.deviceInfo),
                "DH-AUTH",
                settings,
                Settings.AUTH_URL,
                Settings.AUTH_INTERVAL,
                Settings.AUTH_BACKOFF
            );
            authReporter.handler = new AuthSender(
                settings,
                tenant
            );
            tenant.reporters.add(authReporter);
            authReporter.setConnectivityManager(tenant.connectivityManager);
            authReporter.enabled = tenant.enabled;
            authReporter.start(debuggableOrVersionMatch);

            Reporter appLoadReporter =
            new Reporter(
                tenant.sender, tenant.executor, tenant.workerExecutor, tenant.config,
                tenant.appLoadQueue,
                new AppLoadReporter(
                    tenant.deviceInfo,
                    settings,
                    tenant.tokenManager
                ),
                "TENANT-APPLOADS",
                settings,
                Settings.APP_LOAD_URL,
                Settings.APP_LOAD_INTERVAL,
                Settings.APP_LOAD_BACKOFF
            );
            tenant.reporters.add(appLoadReporter);
            appLoadReporter.setConnectivityManager(tenant.connectivityManager);
            appLoadReporter.enabled = tenant.enabled;
            appLoadReporter.start(debuggableOrVersionMatch);

            Reporter breadcrumbReporter =
            new Reporter(
                tenant.sender,
                tenant.executor,
                tenant.workerExecutor,
                tenant.config,
                tenant.breadcrumbQueue,
                new BreadcrumbReporter(
                    tenant.deviceInfo,
                    settings,
                    tenant.tokenManager
                ),
                "TENANT-BC",
                settings,
                Settings.BREADCRUMB_URL,
                Settings.BREADCRUMB_INTERVAL,
                Settings.BREADCRUMB_BACKOFF
            );
            tenant.reporters.add(breadcrumbReporter);
            breadcrumbReporter.setConnectivityManager(tenant.connectivityManager);
            breadcrumbReporter.enabled = tenant.enabled;
            breadcrumbReporter.start(debuggableOrVersionMatch);

            Reporter userflowReporter =
            new Reporter(
                tenant.sender,
                tenant.executor,
                tenant.workerExecutor,
                tenant.config,
                tenant.userflowQueue,
                new UserflowReporter(
                    tenant.deviceInfo,
                    settings,
                    tenant.tokenManager
                ),
                "TENANT-UF",
                settings,
                Settings.USERFLOW_URL,
                Settings.USERFLOW_INTERVAL,
                Settings.USERFLOW_BACKOFF
            );
            tenant.reporters.add(userflowReporter);
            userflowReporter.setConnectivityManager(tenant.connectivityManager);
            userflowReporter.enabled = tenant.enabled;
            userflowReporter.start(debuggableOrVersionMatch);

            Reporter netEventReporter =
            new Reporter(
                tenant.sender,
                tenant.executor,
                tenant.workerExecutor,
                tenant.config,
                tenant.netEventQueue,
                new NetEventReporter(
                    tenant.deviceInfo,
                    settings,
                    tenant.tokenManager
                ),
                "TENANT-NET-EVENTS",
                settings, 
                Settings.NETWORK_URL,
                Settings.NETWORK_INTERVAL,
                Settings.NETWORK_BACKOFF
            );
            tenant.reporters.add(netEventReporter);
            netEventReporter.setConnectivityManager(tenant.connectivityManager);
            netEventReporter.enabled = tenant.enabled;
            netEventReporter.start(debuggableOrVersionMatch);

            // This shares the network URL, interval and backoff settings with the net-event
            // reporter.
            Reporter netErrorReporter =
            new Reporter(
                tenant.sender,
                tenant.executor,
                tenant.workerExecutor,
                tenant.config,
                tenant.netErrorQueue,
                new NetErrorReporter(
                    tenant.deviceInfo,
                    settings,
                    tenant.tokenManager
                ),
                "DH-NET-ERRORS",
                settings,
                Settings.NETWORK_URL,
                Settings.NETWORK_INTERVAL,
                Settings.NETWORK_BACKOFF
            );
            tenant.reporters.add(netErrorReporter);
            netErrorReporter.setConnectivityManager(tenant.connectivityManager);
            netErrorReporter.enabled = tenant.enabled;
            netErrorReporter.start(debuggableOrVersionMatch);

            Reporter crashReporter =
            new Reporter(
                tenant.sender,
                tenant.executor,
                tenant.workerExecutor,
                tenant.config,
                tenant.crashQueue,
                new CrashReporter(
                    tenant.deviceInfo,
                    settings,
                    tenant.tokenManager
                ),
                "TENANT-CRASH",
                settings,
                Settings.CRASH_URL,
                Settings.CRASH_INTERVAL,
                Settings.CRASH_BACKOFF
            );
            tenant.reporters.add(crashReporter);
            // Kept as a field as well as in the list, so callers can reach the crash reporter
            // directly.
            tenant.crashReporter = crashReporter;
            crashReporter.setConnectivityManager(tenant.connectivityManager);
            crashReporter.enabled = tenant.enabled;
            crashReporter.start(debuggableOrVersionMatch);
        }
    }

    /**
     * Receives availability callbacks from the network monitor for one tenant.
     */
    public static final class NetworkListener
    implements NetworkMonitor.NetworkCallbackListener {
        private TenantManager owner;

        public NetworkListener(TenantManager tenantManager) {
            owner = tenantManager;
        }

        /**
         * Each time the network becomes available, the token request is retried, or the tenant is
         * reset if the gate is missing.
         */
        @Override public final void onAvailable() {
            owner.retryTokenRequest();
        }
    }
}

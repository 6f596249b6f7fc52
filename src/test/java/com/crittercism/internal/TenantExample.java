/*
 * Runs the library end to end against a local server. build wires a TenantManager to the server's
 * URLs and to a refresh token kept in a system property. run starts the manager, records one event
 * of each kind, flushes and then resets. The test thread polls with await, and drain waits on both
 * single-thread executors, so state is read only after queued tasks have run. TenantTest reuses
 * build, drain, these queues and run itself.
 */
package com.crittercism.internal;

import android.app.Application;
import android.os.Build;

import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The library's example: one tenant started, one event of each kind recorded and sent, then a reset. */
@RunWith(RobolectricTestRunner.class)
public class TenantExample {
    /**
     * FLAGS, URLS and PATHS are parallel arrays: index i pairs a feature flag with its URL setting
     * and its server path, and build maps URLS[i] to PATHS[i].
     */
    static final String[] FLAGS = {Settings.APP_LOAD_ENABLED, Settings.BREADCRUMB_ENABLED,
        Settings.USERFLOW_ENABLED, Settings.NETWORK_ENABLED, Settings.CRASH_ENABLED};
    static final String[] URLS = {Settings.APP_LOAD_URL, Settings.BREADCRUMB_URL,
        Settings.USERFLOW_URL, Settings.NETWORK_URL, Settings.CRASH_URL};
    // the server paths of those URLs
    static final String[] PATHS = {"/app_loads", "/breadcrumbs", "/userflows", "/network", "/crashes"};

    final Application app = RuntimeEnvironment.getApplication();
    final Settings settings = new Settings();
    /**
     * Each executor has a single thread, so its tasks run in the order they were submitted, which
     * drain relies on.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    final ScheduledExecutorService workerExecutor = Executors.newSingleThreadScheduledExecutor();
    // the caller's queues, which take what a reset moves
    final MemoryQueue<AppLoadEvent> appLoads = new MemoryQueue<AppLoadEvent>(10);
    final MemoryQueue<BreadcrumbEvent> breadcrumbs = new MemoryQueue<BreadcrumbEvent>(10);
    final MemoryQueue<UserflowEvent> userflows = new MemoryQueue<UserflowEvent>(10);
    final MemoryQueue<NetEventEvent> netEvents = new MemoryQueue<NetEventEvent>(10);
    final MemoryQueue<NetErrorEvent> netErrors = new MemoryQueue<NetErrorEvent>(10);
    final MemoryQueue<CrashEvent> crashes = new MemoryQueue<CrashEvent>(10);
    TenantServer server;
    TenantManager tenant;

    // The host's part: the tenant's server, the gate's refresh token, the app and its settings.
    TenantManager build(String appId) throws Exception {
        // Every feature flag is true; this object is what the server's deployment path replies
        // with.
        JSONObject tenantSettings = new JSONObject();
        for (String flag : FLAGS) {
            tenantSettings.put(flag, true);
        }
        server = new TenantServer(tenantSettings);
        // The token is header, base64 claims and signature; the server's auth path checks for
        // those three dot-separated parts, and exp is one hour past now, in seconds.
        System.setProperty("tenantgate.refresh_token", TenantServer.refreshToken(new JSONObject()
            .put("intelligence_deployment", "6f1c2a6e-6d3b-4b8e-9a51-0c4f2b7d9e10")
            .put("tenant", "0b7e4f6a-2c1d-4e3f-8a9b-1c2d3e4f5a6b")
            .put("console_instance_id", "9d8c7b6a-5f4e-4d3c-8b2a-1f0e9d8c7b6a")
            .put("org_location_group_id", "570")
            .put("exp", System.currentTimeMillis() / 1000L + 3600L)));
        app.getApplicationInfo().targetSdkVersion = Build.VERSION.SDK_INT;
        Shadows.shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        for (int i = 0; i < URLS.length; i++) {
            settings.set(URLS[i], server.url(PATHS[i]));
        }
        // Deployment and auth also go to the local server, so the local server answers every
        // request the manager makes.
        settings.set(Settings.DEPLOYMENT_URL, server.url("/deployment"));
        settings.set(Settings.AUTH_URL, server.url("/auth"));
        settings.set(Settings.DEPLOYMENT_INTERVAL, 100L);
        settings.set(Settings.AUTH_INTERVAL, 100L);
        // Keeps the manager in the tenant field as well as returning it; calling build again
        // replaces server and tenant but reuses settings and the caller's queues.
        return tenant = new TenantManager(app, workerExecutor, executor, settings, new DeviceInfo(app),
            new EventSink(), new Config(appId), false, true, new NetworkMonitor(),
            appLoads, breadcrumbs, userflows, netEvents, netErrors, crashes);
    }

    // waits up to ten seconds
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for at most 200 rounds; on timeout it returns without failing, so only
        // the caller's later reads show that the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    // lets both executors finish what they were given
    void drain() throws Exception {
        Runnable nothing = new Runnable() {
            @Override
            public void run() {
            }
        };
        // Each get returns only after everything queued before it on that thread has run; the
        // second pass on executor also covers tasks queued onto it while the worker ran.
        executor.submit(nothing).get();
        workerExecutor.submit(nothing).get();
        executor.submit(nothing).get();
    }

    @Test
    public void run() throws Exception {
        final TenantManager tenant = build("example-app");
        tenant.requestAppLoad(false);
        executor.execute(new TenantManager.InitTask(tenant));
        // The deployment reply turns the features on and the app load is recorded; auth brings the token.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tenant.tokenManager.accessToken != null && !tenant.appLoadQueue.getAll().isEmpty();
            }
        });

        tenant.recordBreadcrumb(new BreadcrumbEvent.Builder("opened the cart"));
        // Both flags are read from settings at call time, so they reflect what the deployment
        // reply set.
        tenant.recordUserflow(new UserflowEvent.Builder("checkout"), settings.<Boolean>get(Settings.APM_ENABLED),
            settings.<Boolean>get(Settings.USERFLOW_ENABLED), 1f);
        executor.execute(new NetEventRecordTask(tenant,
            new NetEventEvent.Builder("GET", "https://shop.example/cart", 200, 85L)));
        executor.execute(new NetErrorRecordTask(tenant,
            new NetErrorEvent.Builder("POST", "https://shop.example/pay", new SocketTimeoutException())));
        executor.execute(new CrashRecordTask(tenant, new IllegalStateException("cart is empty"),
            System.currentTimeMillis(), null, 1500L));
        tenant.flushReporters();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One request per event: the app load plus the five events recorded above.
                return server.received.size() >= 6;
            }
        });
        System.out.println("access token issued: " + tenant.tokenManager.accessToken.token);
        for (String[] request : server.received) {
            System.out.println("server received " + request[0] + ": " + request[1]);
        }

        // A breadcrumb recorded after the flush is still queued: the reset moves it to the caller.
        tenant.recordBreadcrumb(new BreadcrumbEvent.Builder("left the shop"));
        // Lets the recording and the earlier flush finish first, so the new breadcrumb is in the
        // tenant's queue when resetState runs.
        drain();
        tenant.resetState();
        for (BreadcrumbEvent moved : breadcrumbs.getAll()) {
            System.out.println("reset moved breadcrumb: " + moved.toJson());
        }
        server.stop();
    }
}

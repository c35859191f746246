package com.elnovan.tokyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;

/**
 * Does the host's part for screens under Robolectric: runs the services they start, and serves
 * their sample stream's .pls list from 127.0.0.1.
 */
class TestHost {

    final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audioService;
    private final Application app;

    /** Also binds the playback service for the screens, as Android does. */
    TestHost(Application app) {
        this.app = app;
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Hands every service start to its service, as Android would, until none is left. */
    void drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) type).create().get();
                services.put(type, service);
            }
            if (service instanceof IntentService) {
                handle((IntentService) service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the intent on the IntentService's worker step, as its worker thread would. */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /** Serves /7.html with the given status and any other path as a .pls list of host/live. */
    static HttpServer serve(final int port, final int[] statsStatus, final int[] statsRequests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            statsRequests[0] += stats ? 1 : 0;
            byte[] body = (stats ? "<html><body>12,1,40,100,30,128,Song On Air</body></html>"
                    : "[playlist]\nFile1=http://127.0.0.1:" + port + "/live\nNumberOfEntries=1\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(stats ? statsStatus[0] : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}

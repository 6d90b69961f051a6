package com.mivorio.dev137436.app236640;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android host's part for runs and tests of the screens: it serves each station's playlist
 * link and streams from the local StationServer, creates the app's services when they are started
 * or bound, and hands them the intents that Android would deliver.
 */
public class Host {
    /**
     * One instance per service class, so a start delivered by run reaches the same object whose
     * binder the screens got.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    /** AudioService is made bindable at once, since the screens bind it when they start. */
    public Host() {
        service(AudioService.class);
    }

    /** Serves both stations: a .pls and an .m3u link, each naming two streams. */
    public static void serveStations(StationServer server) {
        server.put("/radio19474.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=" + StationServer.BASE
                + "/one/stream\nTitle1=Radio One Main\nFile2=" + StationServer.BASE + "/two/stream\nTitle2=Radio One Extra\n");
        server.put("/radio117751.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio Two Main\n" + StationServer.BASE
                + "/three/stream\n#EXTINF:-1,Radio Two Extra\n" + StationServer.BASE + "/four/stream\n");
        for (String name : new String[]{"one", "two", "three", "four"}) {
            // The one-byte body is never decoded. Playback follows the MediaInfo registered for
            // the same URL: a duration of Integer.MAX_VALUE ms (about 24.8 days) and no
            // preparation delay.
            server.put("/" + name + "/stream", "audio/mpeg", new byte[]{0});
            // A live stream does not end: its completion lies out of reach.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StationServer.BASE + "/" + name + "/stream"),
                    new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        }
    }

    /**
     * Each test is a new process: the singletons made for an earlier test's application are
     * dropped, and the rate prompt that the screens check is set up again.
     */
    public static void newProcess() throws Exception {
        // These statics keep the earlier application and the receivers registered on it. Setting
        // them to null makes the next call build fresh ones.
        for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AppRate.class.getDeclaredField("singleton")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        AppRate.with(RuntimeEnvironment.getApplication()).monitor();
    }

    /** The row view of a position in a screen's station list, laid out as on a phone. */
    public static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the list has no view holders and the lookup returns
        // null. Only positions that fit in 720 by 1280 get a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // The screens bind with the START action.
            Intent bind = new Intent("com.mivorio.dev137436.app236640.audio.action.START", null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
        }
        return (T) service;
    }

    /** Delivers started services until none is left. */
    public void run() throws Exception {
        // Idling first lets starts posted to the main looper reach the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // getDeclaredMethod finds onHandleIntent only if the concrete class declares it.
                // Calling it here runs the work on this thread instead of a worker thread.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Every service that is not an IntentService gets flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Lets this start's broadcasts arrive. Any service it started is taken by the next
            // pass of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

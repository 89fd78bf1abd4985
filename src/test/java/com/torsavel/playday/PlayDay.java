package com.torsavel.playday;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts PlayDay under Robolectric, its Android host here, and prints a line for each row of the screen:
 * mvn -q test -Dtest=PlayDay
 * It does Android's part and no more: a new process, the launcher activity that the manifest names,
 * and the services that the app starts and binds. The tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayDay {
    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static Intent bound;

    @Test
    public void start() {
        Activity activity = startApp().get();
        await(() -> !rows(activity).isEmpty());
        for (String row : rows(activity)) {
            System.out.println(row);
        }
    }

    // the app as a new process sees it: no services yet and its static state fresh
    static Application app() {
        // Robolectric gives each test a new application, and only then is the state of the last
        // one dropped
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            // the singleton would otherwise keep the receivers registered in the last test
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            AudioCacheService.registerCacheMap("audio_cache", null);
            Audioplayer_1606334176_46da405fff_PlaylistManager.setCurrentPlaylist(null);
            Audioplayer_1606333601_3bcfc851b1_PlaylistManager.setCurrentPlaylist(null);
        }
        return application;
    }

    // a service is created once, then given each intent that is started
    static <T extends Service> T service(Class<T> type) {
        app();
        if (!services.containsKey(type)) {
            // created only; each start is handed to it later by await, with its intent
            services.put(type, Robolectric.buildService(type).create());
        }
        return type.cast(services.get(type).get());
    }

    // the launcher activity, with the audio cache that it binds
    static ActivityController<? extends Activity> startApp() {
        bound = new Intent(app(), AudioCacheService.class);
        // without this, a bindService from the app would find no binder for the cache
        shadowOf(app()).setComponentNameAndServiceForBindService(bound.getComponent(), service(AudioCacheService.class).onBind(bound));
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup takes the activity through create, start and resume and makes it visible
        return Robolectric.buildActivity(load(intent.getComponent().getClassName(), Activity.class), intent).setup();
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // runs the services that were started and the main looper until the condition holds
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // getNextStartedService takes each intent off the queue, so starts that a service
            // makes here run in the same pass
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                // Robolectric lists a bind among the starts
                if (!intent.filterEquals(bound)) {
                    Class<? extends Service> type = load(intent.getComponent().getClassName(), Service.class);
                    service(type);
                    // startId is static and never reset, so each start in the run gets a new id
                    services.get(type).withIntent(intent).startCommand(0, ++startId);
                }
            }
            // idleFor moves the main looper clock on by 10 ms to run delayed posts; the sleep lets
            // threads working in real time get on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // the actions that the app broadcasts locally, as a client of the app hears them
    static List<String> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // an intent matches only if the filter holds all its categories, so broadcasts carrying
        // the default category are heard too
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // filled on the main looper, so it is read between passes of await
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        return heard;
    }

    // a line for each row of the screen: the title and the cache status of a track
    static List<String> rows(Activity activity) {
        // the RecyclerView has to be the first view of the content
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        // only the rows laid out are counted, not those scrolled off
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + "  "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }
}

package com.mivorio.dev455392.app980266;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, shared by the tests and the launcher: it starts the services
 * the app starts, hands out the AudioService binder, and tells the media shadows what each data
 * source holds.
 */
final class Host {
    final Application app;
    final AudioService audioService;
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    Host(Application app) {
        this.app = app;
        // a new process: the playlist managers hold no playlist yet
        Audio539004_PlaylistManager.setCurrentPlaylist(null);
        Audio539236_PlaylistManager.setLastPlaylist(null);
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        audioService = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /** Every source plays for the given time, except those registered as failing. */
    static void registerMedia(int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    static void registerMetadata(String source, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), key, value);
    }

    /** The running instance of a service that stays up, such as AudioCacheService. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type));
    }

    /** Stops a running service, as the host does when it has no work. */
    void stop(Class<? extends Service> type) {
        running.remove(type).onDestroy();
    }

    /** Runs the main looper and every service started meanwhile, until nothing is left to do. */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
        throw new IllegalStateException("services keep starting each other");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
                return;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(controller.get())).idle();
                controller.destroy();
            } else {
                running.put(type, controller.get());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

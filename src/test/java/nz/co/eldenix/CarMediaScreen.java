/*
 * Starts MyMusicService under Robolectric on a given menu text and drives it the way a car's media
 * screen does: it browses through a MediaBrowserCompat connection and sends transport commands
 * through the session's callback binder. start must come first. It writes the menu file, sets up
 * the shadow player and registers the service's binder so that connect can bind; the other helpers
 * then read the service that start made. Each helper that posts work idles the main looper before
 * it returns, so its results are already in place. The run test prints the browse tree and the
 * state left after each command.
 */
package nz.co.eldenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs MyMusicService in its host, with Robolectric as Android, and drives it as a car's
 * media screen does. Run it with the README's start command:
 * {@code mvn -q test -Dtest=CarMediaScreen -Dmenu=FILE -Dquery=TEXT}.
 * The device's audio player is Robolectric's ShadowMediaPlayer, told here to take any source but an
 * empty one, which a device's player refuses. The tests use the host code below as well.
 */
@RunWith(RobolectricTestRunner.class)
public class CarMediaScreen {
    /**
     * The package name passed as the calling controller in every command sent to the session, with
     * 0 for pid and uid.
     */
    static final String CAR = "com.example.car";
    /**
     * Indexed by PlaybackStateCompat's state number, so the order must match those constants:
     * STATE_NONE is 0, so a state of 3 prints PLAYING. A state number above 8 would throw
     * ArrayIndexOutOfBoundsException in print.
     */
    private static final String[] STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING",
            "FAST_FORWARDING", "REWINDING", "BUFFERING", "ERROR", "CONNECTING"};

    /**
     * The started service. Android keeps each service that it starts; Robolectric does not, and the
     * framework's service binder refers to the service only weakly.
     */
    private static MyMusicService running;

    /** A command that a car's controller sends to the session. */
    interface Command {
        /**
         * Each lambda calls exactly one ISessionCallback method on the binder it is given; send
         * supplies the session's own binder.
         */
        void sendTo(ISessionCallback session) throws RemoteException;
    }

    /** Writes the menu into the app's cache dir as the app does, then starts and binds the service. */
    static MyMusicService start(String menu) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This overwrites any earlier menu. The tests later rewrite or delete this same file to
        // change what browsing returns.
        Files.write(new File(app.getCacheDir(), "carMenu.cfg").toPath(), menu.getBytes("UTF-8"));
        // Every source except the empty one gets media info with a duration of 3,600,000 ms and a
        // preparation delay of 0. Returning null for the empty source makes the shadow treat it as
        // a source it cannot play.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(DataSource.toDataSource("")) ? null : new MediaInfo(3_600_000, 0));
        // Calls in a state that a device's player refuses move it to its error state, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        // setupService creates the service and runs onCreate. Storing it in running keeps it
        // reachable for as long as the binder needs it.
        MyMusicService service = running = Robolectric.setupService(MyMusicService.class);
        // Without this registration, the bindService call made by MediaBrowserCompat.connect would
        // never reach the binder returned by onBind, and the browser would never connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyMusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** Connects a MediaBrowserCompat to the service, as a car's media screen does. */
    static MediaBrowserCompat connect() {
        Application app = RuntimeEnvironment.getApplication();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MyMusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect only posts work. Idling runs the bind and connection callbacks, so the browser
        // is connected when this returns.
        idle();
        return browser;
    }

    /** The items that the service lists under a parent id. */
    static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        List<MediaBrowserCompat.MediaItem> loaded = new ArrayList<>();
        // onChildrenLoaded runs on the main looper during the idle below. If no children are sent,
        // the returned list stays empty.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String id, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                loaded.addAll(items);
            }
        });
        idle();
        // Removing the subscription after each load leaves none behind, so a later call for the
        // same parent starts a fresh subscription.
        browser.unsubscribe(parentId);
        idle();
        return loaded;
    }

    /** Sends a command through the session's callback binder, as Android hands on a controller's. */
    static void send(MyMusicService service, Command command) throws RemoteException {
        // mCbStub is the session's callback binder. Calling it directly follows the path a remote
        // controller's call takes, and the idle afterwards runs whatever the session posts to the
        // main looper.
        command.sendTo(ReflectionHelpers.getField(session(service).getMediaSession(), "mCbStub"));
        idle();
    }

    static MediaSessionCompat session(MyMusicService service) {
        // These fields are read by reflection, so renaming them in MyMusicService breaks the tests
        // at run time rather than at compile time.
        return ReflectionHelpers.getField(service, "mSession");
    }

    static PlaybackStateCompat playbackState(MyMusicService service) {
        // This is null until the service sets a state; print handles that case as "none".
        return session(service).getController().getPlaybackState();
    }

    static MediaPlayer player(MyMusicService service) {
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    /** The source that the player was last given, or null. */
    static String source(MediaPlayer player) {
        DataSource source = shadowOf(player).getDataSource();
        // The shadow's DataSource keeps the string in its private dataSource field.
        return source == null ? null : ReflectionHelpers.getField(source, "dataSource");
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Without -Dmenu or -Dquery, this uses the sample menu and the query "jazz".
        String menuFile = System.getProperty("menu", "src/test/resources/sample/carMenu.cfg");
        String query = System.getProperty("query", "jazz");
        MyMusicService service = start(new String(Files.readAllBytes(Paths.get(menuFile)), "UTF-8"));
        MediaBrowserCompat browser = connect();
        System.out.println("menu: " + menuFile);
        System.out.println("root: " + browser.getRoot());
        // The recursion goes into each browsable item and adds two spaces of indent per level.
        printTree(browser, browser.getRoot(), "  ");

        // The commands run in order, and each line is printed after the looper idles, so it shows
        // the state that command left behind.
        print(service, "voice search \"" + query + "\"",
                s -> s.onPlayFromSearch(CAR, 0, 0, query, null));
        print(service, "pause", s -> s.onPause(CAR, 0, 0));
        print(service, "play", s -> s.onPlay(CAR, 0, 0));
        print(service, "stop", s -> s.onStop(CAR, 0, 0));
        browser.disconnect();
    }

    private static void printTree(MediaBrowserCompat browser, String parentId, String indent) {
        for (MediaBrowserCompat.MediaItem item : children(browser, parentId)) {
            System.out.println(indent + item.getMediaId() + "  \"" + item.getDescription().getTitle() + "\"  "
                    + (item.isPlayable() ? "playable" : "browsable") + "  icon: " + item.getDescription().getIconUri());
            if (item.isBrowsable()) {
                printTree(browser, item.getMediaId(), indent + "  ");
            }
        }
    }

    private static void print(MyMusicService service, String what, Command command) throws RemoteException {
        send(service, command);
        PlaybackStateCompat state = playbackState(service);
        MediaPlayer player = player(service);
        // For example, state 3 with a started player prints "state: PLAYING, player: " followed by
        // the source and "(STARTED)".
        System.out.println(what + " -> state: " + (state == null ? "none" : STATES[state.getState()])
                + ", player: " + (player == null ? "none" : source(player) + " (" + shadowOf(player).getState() + ")"));
    }
}

/*
 * Tests MyMusicService through CarMediaScreen's helpers. Each test builds a menu from rows like
 * MENU, starts the service on it, and browses or sends session commands as a car would. It then
 * checks the browse items, the session's metadata and playback state, the shadow player's source
 * and state, and the audio focus requests. One test reads the manifest to confirm that a car can
 * find the service. Robolectric gives each test a new application, so files and the audio
 * manager's record never carry over between tests.
 */
package nz.co.eldenix;

import static nz.co.eldenix.CarMediaScreen.CAR;
import static nz.co.eldenix.CarMediaScreen.children;
import static nz.co.eldenix.CarMediaScreen.connect;
import static nz.co.eldenix.CarMediaScreen.idle;
import static nz.co.eldenix.CarMediaScreen.player;
import static nz.co.eldenix.CarMediaScreen.playbackState;
import static nz.co.eldenix.CarMediaScreen.send;
import static nz.co.eldenix.CarMediaScreen.session;
import static nz.co.eldenix.CarMediaScreen.source;
import static nz.co.eldenix.CarMediaScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.velrofen.radioberg.BuildConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MyMusicServiceTest {
    /**
     * Each row holds key, title, source and icon. Colons nest keys: "a:x" sits under "a", and
     * "a:x:y" sits under "a:x". "ba:z" has no "ba" row, so the tests never see it listed. An empty
     * source makes a row a folder, and an empty icon gives no icon.
     */
    private static final String[][] MENU = {
            {"a", "Jazz", "", "https://img.example.com/a.png"},
            {"a:x", "Smooth JAZZ", "https://s.example.com/x.mp3", "https://img.example.com/x.png"},
            {"a:x:y", "Deep Jazz", "https://s.example.com/y.mp3", ""},
            {"b", "Rock", "https://s.example.com/b.mp3", ""},
            {"ba:z", "Blues", "https://s.example.com/z.mp3", ""},
    };

    /** A carMenu.cfg as the app writes it: an array whose element 0 holds the menu as a string. */
    private static String menu(String[]... entries) throws Exception {
        JSONArray items = new JSONArray();
        for (String[] e : entries) {
            // The service reads the fields itemKey, title, src and icon.
            items.put(new JSONObject().put("itemKey", e[0]).put("title", e[1]).put("src", e[2]).put("icon", e[3]));
        }
        // The inner array is turned into a string and stored as element 0 of the outer array, so
        // the file holds JSON text inside JSON.
        return new JSONArray().put(items.toString()).toString();
    }

    /** Starts the service on the menu and browses its top level, as a car does before it plays. */
    private static MyMusicService browsed(String[]... entries) throws Exception {
        MyMusicService service = start(menu(entries));
        // The browse of root comes before any play command, so the play tests run on a menu the
        // service has already listed.
        children(connect(), "root");
        return service;
    }

    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    private static int state(MyMusicService service) {
        // This throws NullPointerException if the service has not yet set a playback state.
        return playbackState(service).getState();
    }

    private static ShadowAudioManager audio() {
        // The shadow records the last audio focus request, which the tests use for its gain and
        // its listener.
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void carFindsTheRegisteredMediaService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Exactly one service in the package must answer the browser-service intent, and it must
        // be exported so a car's process can bind to it.
        List<ResolveInfo> found = pm.queryIntentServices(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE), 0);
        assertEquals(1, found.size());
        assertEquals(MyMusicService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(BuildConfig.APPLICATION_ID, found.get(0).serviceInfo.packageName);
        assertTrue(found.get(0).serviceInfo.exported);

        PackageInfo pkg = pm.getPackageInfo(BuildConfig.APPLICATION_ID, 0);
        assertEquals(BuildConfig.VERSION_CODE, pkg.versionCode);
        assertEquals(BuildConfig.VERSION_NAME, pkg.versionName);

        Bundle meta = pm.getApplicationInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_META_DATA).metaData;
        // The car metadata entry holds the id of an XML resource. The loop keeps the name from the
        // last <uses> tag, which must be "media".
        XmlResourceParser desc = app.getResources().getXml(meta.getInt("com.google.android.gms.car.application"));
        String uses = null;
        while (desc.next() != XmlPullParser.END_DOCUMENT) {
            if (desc.getEventType() == XmlPullParser.START_TAG && desc.getName().equals("uses")) {
                uses = desc.getAttributeValue(null, "name");
            }
        }
        assertEquals("media", uses);
    }

    @Test
    public void carConnectsAndGetsTheRootAndSessionToken() throws Exception {
        MyMusicService service = start(menu(MENU));
        MediaBrowserCompat browser = connect();
        assertTrue(browser.isConnected());
        assertEquals("root", browser.getRoot());
        assertEquals(session(service).getSessionToken(), browser.getSessionToken());
        // Any client package and uid gets the same root id.
        assertEquals("root", service.onGetRoot("another.client", 4242, null).getRootId());
    }

    @Test
    public void topLevelListsKeysWithoutColonAsFoldersOrPlayables() throws Exception {
        start(menu(MENU));
        List<MediaItem> top = children(connect(), "root");
        // Only keys without a colon appear at the top level, which is why "ba:z" is absent.
        assertEquals(List.of("a", "b"), ids(top));

        MediaItem folder = top.get(0);
        assertTrue(folder.isBrowsable());
        assertEquals("Jazz", folder.getDescription().getTitle().toString());
        assertEquals("https://img.example.com/a.png", folder.getDescription().getIconUri().toString());
        Bundle extras = folder.getDescription().getExtras();
        // The folder's extras ask for list style for browsable children and grid style for
        // playable ones.
        assertEquals(MyMusicService.CONTENT_STYLE_LIST_ITEM_HINT_VALUE, extras.getInt(MyMusicService.CONTENT_STYLE_BROWSABLE_HINT));
        assertEquals(MyMusicService.CONTENT_STYLE_GRID_ITEM_HINT_VALUE, extras.getInt(MyMusicService.CONTENT_STYLE_PLAYABLE_HINT));

        MediaItem playable = top.get(1);
        assertTrue(playable.isPlayable());
        // An empty icon string yields a null icon URI, not an empty one.
        assertNull(playable.getDescription().getIconUri());
    }

    @Test
    public void folderListsOnlyItsDirectChildren() throws Exception {
        start(menu(MENU));
        MediaBrowserCompat browser = connect();
        // Only direct children appear: "a" lists "a:x" but not "a:x:y".
        assertEquals(List.of("a:x"), ids(children(browser, "a")));
        assertEquals(List.of("a:x:y"), ids(children(browser, "a:x")));
    }

    @Test
    public void missingEmptyOrCutShortMenuListsNothing() throws Exception {
        // An empty file, a deleted file and truncated JSON each give an empty list without
        // throwing. Because the file is changed after start, each browse must read it again.
        MyMusicService service = start("");
        MediaBrowserCompat browser = connect();
        assertTrue(children(browser, "root").isEmpty());

        File file = new File(service.getCacheDir(), "carMenu.cfg");
        assertTrue(file.delete());
        assertTrue(children(browser, "root").isEmpty());

        // Keeping only the first 20 characters cuts the JSON off partway through.
        Files.write(file.toPath(), menu(MENU).substring(0, 20).getBytes("UTF-8"));
        assertTrue(children(browser, "root").isEmpty());
    }

    /** Its own config gives this test a sandbox of its own: the service's static menu starts as in a new process. */
    @Test
    @Config(instrumentedPackages = "com.velrofen.radioberg")
    public void newProcessTakesVoiceSearchBeforeBrowseAndAMenuTextThatIsNoArray() throws Exception {
        // A JSON array whose element 0 is a string that does not parse as a menu array.
        MyMusicService service = start("[\"not a menu\"]");
        send(service, s -> s.onPlayFromSearch(CAR, 0, 0, "jazz", null));
        // A voice search sent before any browse, on this menu, creates no player at all.
        assertNull(player(service));
        assertTrue(children(connect(), "root").isEmpty());
    }

    @Test
    public void playFromMediaIdPublishesMetadataAndPlaysTheSource() throws Exception {
        MyMusicService service = browsed(MENU);
        send(service, s -> s.onPlayFromMediaId(CAR, 0, 0, "a:x", null));

        // The metadata is read from the session's internal mImpl.mMetadata field, not through a
        // controller.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session(service), "mImpl"), "mMetadata");
        assertEquals("Smooth JAZZ", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("https://img.example.com/x.png", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        MediaPlayer player = player(service);
        assertEquals("https://s.example.com/x.mp3", source(player));
        assertEquals(State.STARTED, shadowOf(player).getState());
        // Audio focus was requested with AUDIOFOCUS_GAIN as part of starting playback.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio().getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
    }

    @Test
    public void unknownMediaIdStaysBufferingAndPlaysNothing() throws Exception {
        MyMusicService service = browsed(MENU);
        send(service, s -> s.onPlayFromMediaId(CAR, 0, 0, "nope", null));
        // An unknown id leaves the state at BUFFERING, gives the player no source and requests no
        // focus.
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state(service));
        assertNull(source(player(service)));
        assertNull(audio().getLastAudioFocusRequest());
    }

    @Test
    public void voiceSearchPlaysTheFirstPlayableTitleMatchCaseAside() throws Exception {
        MyMusicService service = browsed(MENU);
        // Matching ignores case. "Jazz" (the folder "a") has no source, so the first playable
        // title containing the query is "Smooth JAZZ" ("a:x").
        send(service, s -> s.onPlayFromSearch(CAR, 0, 0, "jAzZ", null));
        assertEquals("https://s.example.com/x.mp3", source(player(service)));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
    }

    @Test
    public void voiceSearchWithoutMatchPlaysTheFirstEntry() throws Exception {
        // The menu order here is b, a, a:x. "opera" matches nothing, so the first entry in menu
        // order, "b", plays.
        MyMusicService service = browsed(MENU[3], MENU[0], MENU[1]);
        send(service, s -> s.onPlayFromSearch(CAR, 0, 0, "opera", null));
        assertEquals("https://s.example.com/b.mp3", source(player(service)));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
    }

    @Test
    public void voiceSearchStopsWhatPlaysFirst() throws Exception {
        MyMusicService service = browsed(MENU);
        send(service, s -> s.onPlayFromMediaId(CAR, 0, 0, "b", null));
        List<Integer> states = new ArrayList<>();
        // The callback is registered only after the first play, so only the changes caused by the
        // search are recorded.
        session(service).getController().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        send(service, s -> s.onPlayFromSearch(CAR, 0, 0, "deep", null));
        // The old playback is stopped before the new source buffers and plays, in exactly this
        // order.
        assertEquals(List.of(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_PLAYING), states);
        assertEquals("https://s.example.com/y.mp3", source(player(service)));
    }

    @Test
    public void transportControlsPausePlayStopAndPlayAgain() throws Exception {
        MyMusicService service = browsed(MENU);
        send(service, s -> s.onPlayFromMediaId(CAR, 0, 0, "b", null));
        send(service, s -> s.onPause(CAR, 0, 0));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
        assertEquals(State.PAUSED, shadowOf(player(service)).getState());
        send(service, s -> s.onPlay(CAR, 0, 0));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        assertEquals(State.STARTED, shadowOf(player(service)).getState());
        send(service, s -> s.onStop(CAR, 0, 0));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        assertEquals(State.STOPPED, shadowOf(player(service)).getState());
        // start() set InvalidStateBehavior.EMULATE, so calling start directly from STOPPED would
        // move the player to its error state. Reaching STARTED here means the player was prepared
        // again before it started.
        send(service, s -> s.onPlay(CAR, 0, 0));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        assertEquals(State.STARTED, shadowOf(player(service)).getState());
    }

    @Test
    public void audioFocusPausesRewindsResumesAndReleases() throws Exception {
        MyMusicService service = browsed(MENU);
        send(service, s -> s.onPlayFromMediaId(CAR, 0, 0, "b", null));
        MediaPlayer player = player(service);
        // Advancing the clock five seconds lets the shadow player's position move past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player.getCurrentPosition() > 0);

        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        // A transient loss both pauses the player and rewinds it to position 0.
        assertEquals(0, player.getCurrentPosition());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus restarts the player at once, with no looper idle needed.
        assertEquals(State.STARTED, shadowOf(player).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss releases the player (END). The service then drops its reference, so a
        // plain play finds no player.
        assertEquals(State.END, shadowOf(player).getState());
        send(service, s -> s.onPlay(CAR, 0, 0));
        assertNull(player(service));

        send(service, s -> s.onPlayFromMediaId(CAR, 0, 0, "a:x", null));
        // Playing a media id after the release builds a fresh player rather than reusing the
        // released one.
        assertNotSame(player, player(service));
        assertEquals(State.STARTED, shadowOf(player(service)).getState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
    }

    @Test
    public void destroyReleasesTheSession() throws Exception {
        MyMusicService service = browsed(MENU);
        service.onDestroy();
        // After onDestroy, a command through the old session's binder creates no player.
        send(service, s -> s.onPlayFromMediaId(CAR, 0, 0, "b", null));
        assertNull(player(service));
    }
}

package nz.co.eldenix;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media browser service that builds a browse tree from a cached car menu config and plays entries
 * through a single MediaPlayer.
 */
public class MyMusicService extends MediaBrowserServiceCompat {
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;
    public static JSONArray mediaItems = new JSONArray();
    public static JsonArray mediaItemArray = null;
    private static final String MY_MEDIA_ROOT_ID = "root";
    /**
     * These are internal codes for setMediaPlaybackState, which maps them to PlaybackStateCompat
     * states in its switch. They are not the library constants.
     */
    private static final int PLAY = 1;
    private static final int PAUSE = 2;
    private static final int BUFFERING = 3;
    private static final int CONNECTING = 4;
    private static final int STOPPED = 5;

    private MediaSessionCompat mSession;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private AudioAttributes playbackAttributes;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MyMusicService");
        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new MediaSessionCallback());
        // Lets the session receive media buttons and transport controls, which arrive at
        // MediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // These attributes are used only for the audio focus request in playMedia.
        playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public void onDestroy() {
        mSession.release();
        if (mediaPlayer != null)
            mediaPlayer.release();
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 Bundle rootHints) {
        // Every client gets the same root, which getMediaItems treats as the top level.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId,
                               @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(getMediaItems(parentMediaId));
    }

    /**
     * Open JSON config file and read content
     */
    private void readConfigJsonFromFile() {
        JsonArray config = new JsonArray();
        try {
            JsonParser parser = new JsonParser();
            File cacheFile = new File(getCacheDir(), "carMenu.cfg");
            // The cached file's top level must be a JSON array. A missing, unreadable, empty or
            // malformed file leaves config as an empty array, so browsing returns no items.
            try (FileReader reader = new FileReader(cacheFile.getAbsoluteFile())) {
                config = (JsonArray) parser.parse(reader);
            }
        } catch (IOException | JsonParseException | ClassCastException e) {
            e.printStackTrace();
        }
        mediaItemArray = config;
    }

    private List<MediaBrowserCompat.MediaItem> getMediaItems(String parentMediaId) {
        List<MediaBrowserCompat.MediaItem> results = new ArrayList<>();
        readConfigJsonFromFile();

        if(mediaItemArray.size() == 0){
            return results;
        }

        // The config holds a single string whose text is itself a JSON array of menu entries. Only
        // element 0 is read, and its text is parsed a second time below.
        String menuString = mediaItemArray.get(0).getAsString();
        try {
            mediaItems = new JSONArray(menuString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject mediaObj;
        String mediaItemKey = "", title = "", source = "", icon = "";
        Uri uri;

        // mediaItems is static, and the session callback also searches it when playing. Playback
        // therefore only sees entries from the last browse load. If the parse above fails,
        // mediaItems keeps its earlier value, an empty menu before the first load that parses.
        for(int i=0; i < mediaItems.length(); i++)
        {
            try {
                mediaObj = mediaItems.getJSONObject(i);
                // Strip the " characters from the values
                mediaItemKey = mediaObj.get("itemKey").toString().replace("\"", "");
                title = mediaObj.get("title").toString().replace("\"", "");
                source = mediaObj.get("src").toString().replace("\"", "");
                icon = mediaObj.get("icon").toString().replace("\"", "");

                //load just menu elements
                if(parentMediaId.equals(MY_MEDIA_ROOT_ID) && mediaItemKey.contains(":"))
                    continue;

                //load sub level
                if(!parentMediaId.equals(MY_MEDIA_ROOT_ID))
                {
                    String[] parentSegments = parentMediaId.split(":");
                    int parentDepth = parentSegments.length;

                    String[] keySegments = mediaItemKey.split(":");
                    int keyDepth = keySegments.length;

                    // An entry is a direct child when its key starts with the parent id followed by
                    // ':' and has exactly one more segment. With parent "a:b" (2 segments),
                    // "a:b:c" (3 segments) is kept and "a:b:c:d" is skipped.
                    if(!mediaItemKey.startsWith(parentMediaId + ":")
                            || !(keyDepth - 1 == parentDepth)
                    )
                        continue;
                }

                uri = null;
                int browseOrPlay = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;

                // Entries with a non-empty src are playable leaves. Entries without one are
                // browsable folders.
                if (!source.isEmpty())
                    browseOrPlay = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;

                if(!icon.isEmpty())
                    uri = Uri.parse(icon);

                results.add(createMediaItem(
                        mediaItemKey, title, uri, browseOrPlay));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /*
     * Builds a MediaItem for the given id and title, either browsable or playable
     * depending on the flags passed in.
     */
    private MediaBrowserCompat.MediaItem createMediaItem(String mediaId, String title, Uri iconUri, int flags) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(mediaId);
        builder.setTitle(title);
        if (null != iconUri)
        {
            builder.setIconUri(iconUri);
        }
        Bundle extras = new Bundle();
        // Browsable children are shown as a list and playable children as a grid.
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        builder.setExtras(extras);
        return new MediaBrowserCompat.MediaItem(builder.build(),flags);
    }
    /**
     * Handles transport control requests from media controllers.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        // Called to signal that the playback state should be prepared to play a particular piece of content specified by a mediaId.
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            //Load content metadata - this will cause the associated UI elements in the player to be updated
            // Publishing empty metadata clears the previous item's title before playMedia sets the
            // new one.
            mSession.setMetadata(new MediaMetadataCompat.Builder().build());
            playMedia(mediaId);
        }

        @Override
        // Called to signal that the playback state should be prepared to play from a search query, and using any suggested search extras supplied with the associated SearchIntent.
        public void onPlayFromSearch(String query, Bundle extras) {
            //Stop playback if currently playing
            if (null != mediaPlayer) {
                mediaPlayer.stop();
                setMediaPlaybackState(STOPPED);
            }

            //Loop through playable items to find match in titles
            JSONObject mediaObj = null;
            JSONObject mediaTmpObj;
            String tmpTitle;
            String mediaItemKey;

            try {
                for (int i = 0; i < mediaItems.length(); i++) {
                    mediaTmpObj = mediaItems.getJSONObject(i);
                    tmpTitle = mediaTmpObj.get("title").toString().replace("\"", "").toLowerCase();
                    // Only playable entries, those with a non-empty src, are matched. The test is
                    // a case-insensitive substring of the title, and the first match in list order
                    // wins.
                    if (!mediaTmpObj.get("src").toString().replace("\"", "").isEmpty() && tmpTitle.contains(query.toLowerCase())) {
                        mediaObj = mediaTmpObj;
                        break;
                    }
                }

                if (null != mediaObj) {
                    mediaItemKey = mediaObj.get("itemKey").toString().replace("\"", "");
                    onPlayFromMediaId(mediaItemKey, null);
                    return;
                }

                // If we don't have a match, and there are items, start playing the first item
                if (mediaItems.length() > 0) {
                    // Without a title match, the first entry in list order is passed on, whether
                    // or not it has a src.
                    String id = mediaItems.getJSONObject(0).get("itemKey").toString().replace("\"", "");
                    onPlayFromMediaId(id, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
        }

        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
        }

        @Override
        public void onPlay() {
            if (mediaPlayer != null) {
                try {
                    // A stopped player has to be prepared again before it can start.
                    if (mSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED)
                        mediaPlayer.prepare();
                    mediaPlayer.start();
                    setMediaPlaybackState(PLAY);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSkipToNext() {
        }

        @Override
        public void onSkipToPrevious() {
        }

        @Override
        public void onPause() {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                setMediaPlaybackState(PAUSE);
            }
        }

        @Override
        public void onStop() {

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                setMediaPlaybackState(STOPPED);
            }
        }

        private void setMediaPlaybackState(int state) {
            PlaybackStateCompat.Builder playbackstateBuilder = null;
            switch (state) {
                case PLAY:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f);
                    break;
                case PAUSE:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                            .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f);
                    break;
                // The stopped state offers play-from-media-id so a controller can start a new
                // item.
                case STOPPED:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f);
                    break;
                case CONNECTING:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_STOP)
                            .setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1.0f);
                    break;
                case BUFFERING:
                    playbackstateBuilder = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_STOP)
                            .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1.0f);
                    break;
                default:
            }
            // A state code that matches no case publishes a null playback state.
            mSession.setPlaybackState(playbackstateBuilder == null ? null : playbackstateBuilder.build());
        }

        private void playMedia(String mediaId) {
            // BUFFERING is published before the id lookup. If the id is not in mediaItems, the
            // method returns and the state stays BUFFERING.
            setMediaPlaybackState( BUFFERING);

            // reuse previous player object
            if (mediaPlayer != null) {
                try {
                    // reset returns the player to its idle state so setDataSource can be called
                    // again on the same object.
                    mediaPlayer.reset();
                } catch (Exception e) {
                    // recreate object if reset for some reason causes issues
                    mediaPlayer = new MediaPlayer();
                    e.printStackTrace();
                }
            } else
                mediaPlayer = new MediaPlayer();

            JSONObject mediaObj = null;
            JSONObject mediaTmpObj;
            String mediaItemKey;
            String title = "", source = "", icon = "";


            try {
                for (int i = 0; i < mediaItems.length(); i++) {
                    mediaTmpObj = mediaItems.getJSONObject(i);
                    mediaItemKey = mediaTmpObj.get("itemKey").toString().replace("\"", "");
                    if (mediaItemKey.equals(mediaId)) {
                        mediaObj = mediaTmpObj;
                        break;
                    }
                }

                if (null == mediaObj) {
                    return;
                }
                // Strip the " characters from the values
                title = mediaObj.get("title").toString().replace("\"", "");
                source = mediaObj.get("src").toString().replace("\"", "");
                icon = mediaObj.get("icon").toString().replace("\"", "");

                MediaMetadataCompat metaData = new MediaMetadataCompat.Builder()
                        .putText(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, icon)
                        .build();
                mSession.setMetadata(metaData);

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(source);
                // prepare is synchronous and blocks the calling thread until the source is ready.
                // Failures land in the catch below.
                mediaPlayer.prepare();


                // good manners to ask for focus
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build();
                // Playback starts here only when focus is granted at once. Because delayed gain is
                // accepted, a later AUDIOFOCUS_GAIN reaches the listener, which calls start on the
                // prepared player.
                if (audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mediaPlayer.start();
                    setMediaPlaybackState(PLAY);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // pause/restart when phone/alarm ect interrupt
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (null != mediaPlayer) {
                        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            mediaPlayer.start();
                        }
                        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            mediaPlayer.pause();
                            // After a transient loss the player is rewound, so regaining focus
                            // starts the item from the beginning.
                            mediaPlayer.seekTo(0);
                        }

                        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                }
            };
}

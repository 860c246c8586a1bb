/*
 * Plays local or streamed video with ExoPlayer in a full-screen activity, choosing DASH,
 * SmoothStreaming, HLS or progressive sources from the launching intent's action and optional DRM
 * extras. initializePlayer builds and prepares the player on resume. releasePlayer tears it down
 * on pause, back and new intents, after updateResumePosition has saved the window and position so
 * the next initializePlayer seeks back there. Player.EventListener callbacks refresh the audio,
 * video and subtitle buttons, whose clicks open TrackSelectionHelper dialogs. Drags on the player
 * view seek when horizontal, and change volume on the right half or brightness on the left when
 * vertical; the finger lift hands off to messageHandler to apply the seek and hide the overlays.
 */
package hd.latest.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.UUID;

import unnamed.VideoAdapter;
import unnamed.AdManager;
import unnamed.TrackSelectionHelper;

/**
 * One object serves as click listener for the resize and track buttons, as controller visibility
 * listener for playerView and as event listener for the player, so `this` is what gets registered
 * with each of them.
 */
public class Player_PlayerActivity extends AppCompatActivity implements View.OnClickListener,
        PlayerControlView.VisibilityListener, Player.EventListener {

    /**
     * Intent extra keys read in initializePlayer: the scheme extra must be a string that
     * UUID.fromString accepts, and the properties extra is a flat array of alternating key and
     * value entries.
     */
    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";

    /**
     * Static, so every instance shares it; it goes to the player builder and, through
     * buildDataSourceFactory(true), to the media data source factory, so both work from the same
     * bandwidth estimates.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // onCreate installs this manager as the process-wide default CookieHandler, so HTTP loads
        // keep cookies only when they come from the server the request went to.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private Handler mainHandler;
    /**
     * Built once in onCreate with the bandwidth meter and used for media data in every source
     * kind; DASH and SmoothStreaming manifests get a separate factory built without the meter.
     */
    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private RelativeLayout controlsLayout;

    private ImageView audioButton;
    private ImageView subtitleButton;
    private ImageView videoButton;
    private ImageView resizeButton;

    /**
     * Recreated with each new player and set to null by releasePlayer, so it is only usable while
     * player is non-null.
     */
    private TrackSelectionHelper selectionDialogHelper;

    private DrmSessionManager drmSessionManager;
    private DefaultTrackSelector trackSelector;

    public EventLogger eventLogger;
    /**
     * Track groups last checked by onTracksChanged; initializePlayer resets it for each new
     * player, so the unsupported-track toasts appear once per change of groups, not on every
     * callback.
     */
    private TrackGroupArray lastTrackGroups;

    /**
     * resumeWindow of -1 means no position is saved; it is the flag initializePlayer tests to
     * choose between the saved position and the intent's start index.
     */
    private int resumeWindow;
    /**
     * C.TIME_UNSET here makes seekTo start the window at its default position instead of a fixed
     * time.
     */
    private long resumePosition;
    /**
     * Set by onPlayerError so that the next initializePlayer re-prepares the existing player
     * instead of building a new one; cleared once a source is prepared.
     */
    private boolean needNewSource;
    private boolean playWhenReady;

    private AudioManager audioManager;
    private ViewHelper viewHelper;
    /**
     * Read once in onCreate; GestureController compares a drag's start x with half of it to pick
     * volume or brightness.
     */
    private int screenWidth;
    /**
     * -1 means no vertical drag is in progress: the first adjustBrightness call of a drag captures
     * the window's value and scheduleHideOverlay puts -1 back when the finger lifts.
     */
    private float initialBrightness = -1;
    /**
     * -1 means no seek is pending; seekByScroll stores a target in ms and message 3 applies it and
     * resets it.
     */
    private long pendingSeekPosition = -1;
    /**
     * Upper bound for STREAM_MUSIC, read in onCreate; adjustVolume scales drag fractions by it and
     * clamps to it.
     */
    private int maxVolume;
    private int pendingWindowIndex = 0;
    /**
     * Same -1 convention as initialBrightness, but holding the stream volume at the start of the
     * current drag.
     */
    private int volumeAtGestureStart = -1;

    /**
     * Toggled by the resize button in onClick; false means portrait with fixed width.
     */
    boolean isFullscreen = false;

    /**
     * Bound to the main looper, where the views and the player are used. Message 3 applies the
     * seek target that seekByScroll stored; message 4 hides every gesture overlay box.
     * scheduleHideOverlay is the only sender.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: {
                    try {
                        if (pendingSeekPosition >= 0) {
                            int position = (int) pendingSeekPosition;
                            playerView.getPlayer().seekTo(position);
                            // Resetting to -1 stops a later message 3 from seeking again to the
                            // same target.
                            pendingSeekPosition = -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 4: {
                    try {
                        // Each box is hidden on its own, since a drag shows only one of them and
                        // the others may already be gone.
                        viewHelper.id(R.id.volume_box).gone();
                        viewHelper.id(R.id.brightness_box).gone();
                        viewHelper.id(R.id.seek_box).gone();
                        viewHelper.id(R.id.info_box).gone();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    // Activity lifecycle

    @Override
    @SuppressLint("WrongConstant")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why the window is set up
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        playWhenReady = true;
        // With no position saved, the first initializePlayer takes its start index from the
        // intent.
        clearResumePosition();
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        // Installing the manager only when it is not already the default avoids replacing it on
        // every recreate of the activity.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        setContentView(R.layout.activity_player);
        View rootView = findViewById(R.id.root);

        audioButton = (ImageView) findViewById(R.id.select_audio_button);
        videoButton = (ImageView) findViewById(R.id.select_video_button);
        subtitleButton = (ImageView) findViewById(R.id.select_subtitle_button);
        // Root clicks reach onClick, which only acts on views whose parent is controlsLayout, so
        // they change nothing there.
        rootView.setOnClickListener(this);

        controlsLayout = (RelativeLayout) findViewById(R.id.controls_layout);
        resizeButton = (ImageView) findViewById(R.id.resize_button);
        resizeButton.setOnClickListener(this);

        playerView = (PlayerView) findViewById(R.id.player_view);
        // Showing and hiding the controller is mirrored onto controlsLayout through
        // onVisibilityChange.
        playerView.setControllerVisibilityListener(this);
        playerView.requestFocus();

        viewHelper = new ViewHelper(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // GestureController reports taps and drags; the touch listener below decides what the view
        // itself still gets.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureController());
        playerView.setClickable(true);
        playerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true; // return true in order to let super know the event has been consumed
                }
                // The view toggles its controller on a release that taps never pass on, so a press
                // toggles it here, as in the older view.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    return view.performClick();
                }
                // An up that ends a drag is not consumed by the detector, because the scroll and
                // fling callbacks return false, so it reaches this branch; taps are consumed
                // earlier through onSingleTapUp.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    try {
                        scheduleHideOverlay();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the event to the view's own handling.
                return false;
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The current player and its saved position belong to the old intent, so both are dropped;
        // setIntent makes the following onResume read the new action and extras.
        releasePlayer();
        playWhenReady = true;
        clearResumePosition();
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // onPause releases the player and sets it to null, so in practice each resume rebuilds
            // it and seeks back to the position releasePlayer saved.
            if (Util.SDK_INT <= 17 || player == null) {
                initializePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here stores playWhenReady and the resume position for the next onResume.
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // onPause has already released the player and saved its position.
            if (player != null) {
                pendingSeekPosition = player.getCurrentPosition();
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults array, as when the request is cancelled, goes to the denied branch
        // and closes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showMessageResource(R.string.storage_permission_denied);
            finish();
        }
    }

    // Activity input
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // See whether the player view wants to handle media or DPAD keys events.
        playerView.showController();
        return super.dispatchKeyEvent(event) || playerView.dispatchMediaKeyEvent(event);
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {
        // Only buttons that sit directly inside controlsLayout are handled; other clicks, such as
        // the root's, do nothing.
        if (view.getParent() == controlsLayout) {
            if (view.getId() == R.id.resize_button) {
                // Each press flips between landscape with the video stretched to fill and portrait
                // with the width fixed.
                if (!isFullscreen) {
                    resizeButton.setImageResource(R.drawable.scale_stretch);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    isFullscreen = true;
                } else {
                    resizeButton.setImageResource(R.drawable.scale_fit);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                    isFullscreen = false;
                }
            } else {
                // Before the selector has mapped tracks this is null and the click is ignored; the
                // button tags hold the renderer index that updateTrackButtons stored.
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    ImageView b = (ImageView) view;
                    if (b.getId() == R.id.select_audio_button) {
                        selectionDialogHelper.showSelectionDialog(this, "Audio",
                                trackSelector.getCurrentMappedTrackInfo(), (Integer) view.getTag());
                    } else if (b.getId() == R.id.select_video_button) {
                        selectionDialogHelper.showSelectionDialog(this, "MX_Video",
                                trackSelector.getCurrentMappedTrackInfo(), (Integer) view.getTag());
                    } else if (b.getId() == R.id.select_subtitle_button) {
                        selectionDialogHelper.showSelectionDialog(this, "Text",
                                trackSelector.getCurrentMappedTrackInfo(), (Integer) view.getTag());
                    }
                }
            }
        }
    }

    // PlayerControlView.VisibilityListener implementation

    @Override
    public void onVisibilityChange(int visibility) {
        // controlsLayout takes the same visibility value the player controller reports, so the two
        // appear and vanish together.
        controlsLayout.setVisibility(visibility);
    }

    // Internal methods

    private void initializePlayer() {
        try {
            Intent intent = getIntent();

            // releasePlayer sets player to null, so after every pause this path rebuilds the
            // player, the selector, the dialog helper and the logger together.
            boolean needNewPlayer = player == null;
            if (needNewPlayer) {
                AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory();
                trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

                selectionDialogHelper = new TrackSelectionHelper(trackSelector, videoTrackSelectionFactory);

                lastTrackGroups = null;
                eventLogger = new EventLogger(trackSelector);

                // An extra that UUID.fromString rejects throws out to the outer catch, which logs
                // it and leaves player null.
                UUID drmSchemeUuid = intent.hasExtra(DRM_SCHEME_UUID_EXTRA)
                        ? UUID.fromString(intent.getStringExtra(DRM_SCHEME_UUID_EXTRA)) : null;
                drmSessionManager = null;
                if (drmSchemeUuid != null) {
                    String drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL);
                    String[] keyRequestPropertiesArray = intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES);
                    try {
                        // A DRM exception thrown here ends initialization with player still null, so the
                        // next onResume tries again.
                        drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl,
                                keyRequestPropertiesArray);
                    } catch (UnsupportedDrmException e) {
                        // The message is chosen in order: API below 18 means DRM is not supported,
                        // a scheme error means an unsupported scheme, anything else is unknown.
                        int errorStringId = R.string.error_drm_unknown;
                        if (Util.SDK_INT < 18) {
                            errorStringId = R.string.error_drm_not_supported;
                        } else if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unsupported_scheme;
                        }
                        showMessageResource(errorStringId);
                        return;
                    }
                }

                // PREFER asks the renderers factory to place extension renderers ahead of the
                // platform ones when both can play a stream.
                int extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
                player = new SimpleExoPlayer.Builder(this,
                        new DefaultRenderersFactory(this).setExtensionRendererMode(extensionRendererMode))
                        .setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
                player.addListener(this);
                player.addAnalyticsListener(eventLogger);
                playerView.setPlayer(player);
                // playWhenReady is true on create and on a new intent, and otherwise whatever
                // releasePlayer read from the last player, so a paused video stays paused after a
                // resume.
                player.setPlayWhenReady(playWhenReady);
            }
            if (needNewPlayer || needNewSource) {
                // A position saved by releasePlayer or onPlayerError wins over the intent's one.
                boolean haveResumePosition = resumeWindow != -1;
                // The action picks the source list: "video_list" and "video_folder" build one
                // source per VideoAdapter.mFilteredList entry and start at the "position" extra,
                // and "video_single" plays the "url" extra from index 0. Any other action prepares
                // nothing, though needNewSource is still cleared below.
                String action = intent.getAction();
                if ("video_list".equals(action)) {
                    int pos = intent.getIntExtra("position", -1);
                    MediaSource[] mediaSources = new MediaSource[VideoAdapter.mFilteredList.size()];
                    for (int i = 0; i < VideoAdapter.mFilteredList.size(); i++) {
                        mediaSources[i] = buildMediaSource(Uri.parse(VideoAdapter.mFilteredList.get(i).getPath()));
                    }
                    // One source is passed as is. Several are wrapped in a single ConcatenatingMediaSource before being
                    // handed to the player.
                    MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                            : new ConcatenatingMediaSource(mediaSources);
                    // Both reset flags are false, and seekTo then picks the start: with window 2
                    // saved at 30000 ms it seeks to (2, 30000); with nothing saved it seeks to
                    // (pos, C.TIME_UNSET), the default position of item pos.
                    player.prepare(mediaSource, false, false);
                    player.seekTo(haveResumePosition ? resumeWindow : pos,
                            haveResumePosition ? resumePosition : C.TIME_UNSET);
                } else if ("video_single".equals(action)) {
                    String path = intent.getStringExtra("url");
                    // The single path is wrapped in a one-element array, so the choice below
                    // always passes that one source as it is.
                    MediaSource[] mediaSources = new MediaSource[]
                            {buildMediaSource(Uri.parse(path))};
                    MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                            : new ConcatenatingMediaSource(mediaSources);
                    player.prepare(mediaSource, false, false);
                    player.seekTo(haveResumePosition ? resumeWindow : 0,
                            haveResumePosition ? resumePosition : C.TIME_UNSET);
                } else if ("video_folder".equals(action)) {
                    int pos = intent.getIntExtra("position", -1);
                    MediaSource[] mediaSources = new MediaSource[VideoAdapter.mFilteredList.size()];
                    for (int i = 0; i < VideoAdapter.mFilteredList.size(); i++) {
                        try {
                            // An entry whose build throws is logged and left null in the array
                            // while the loop goes on to the rest.
                            mediaSources[i] = buildMediaSource(Uri.parse(VideoAdapter.mFilteredList.get(i).getPath()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                            : new ConcatenatingMediaSource(mediaSources);
                    player.prepare(mediaSource, false, false);
                    player.seekTo(haveResumePosition ? resumeWindow : pos,
                            haveResumePosition ? resumePosition : C.TIME_UNSET);
                    // Folder playback also turns the controller on and takes focus back for key
                    // events.
                    playerView.setUseController(true);
                    playerView.requestFocus();
                }
                needNewSource = false;
                // The buttons are refreshed even though tracks may not be known yet;
                // onTracksChanged refreshes them again once they are.
                updateTrackButtons();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A source that fails to build falls through to the next kind of source.
    private MediaSource buildMediaSource(Uri uri) {
        int type = Util.inferContentType(String.valueOf(uri));
        // A failure in case 4 falls into default, as does any other type, and both end in
        // the IllegalStateException.
        switch (type) {
            case 0:
                try {
                    // DASH and SmoothStreaming load chunks through the meter-backed factory and
                    // the manifest through a fresh factory without the meter; every kind gets
                    // drmSessionManager, which is null when the intent names no scheme.
                    return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                            buildDataSourceFactory(false)).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 1:
                try {
                    return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                            buildDataSourceFactory(false)).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 2:
                try {
                    // HLS loads playlists and segments through the one meter-backed factory.
                    return new HlsMediaSource.Factory(mediaDataSourceFactory)
                            .setDrmSessionManager(drmSessionManager).createMediaSource(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 4:
                try {
                    // Progressive files go through the default extractors, which probe the
                    // container format from the data.
                    return new ProgressiveMediaSource.Factory(mediaDataSourceFactory, new DefaultExtractorsFactory())
                            .setDrmSessionManager(drmSessionManager).createMediaSource(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Below API 18 this returns null, so playback goes on without DRM. The properties array is
     * read in pairs and the loop stops at length - 1, so a trailing key without a value is
     * ignored: {"a", "1", "b"} sets only a=1. License requests go to licenseUrl through an HTTP
     * factory built without the bandwidth meter.
     */
    private DrmSessionManager buildDrmSessionManager(UUID uuid,
                                          String licenseUrl, String[] keyRequestPropertiesArray) throws UnsupportedDrmException {
        try {
            if (Util.SDK_INT < 18) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl,
                buildHttpDataSourceFactory(false));
        if (keyRequestPropertiesArray != null) {
            try {
                for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                    drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new DefaultDrmSessionManager(uuid, FrameworkMediaDrm.newInstance(uuid),
                drmCallback, null);
    }

    /**
     * State is read before release because the player cannot be queried after it. Setting the
     * selector, the helper and the logger to null with the player means the next initializePlayer
     * builds all of them again as one set.
     */
    private void releasePlayer() {
        try {
            if (player != null) {
                playWhenReady = player.getPlayWhenReady();
                updateResumePosition();
                player.release();
                player = null;
                trackSelector = null;
                selectionDialogHelper = null;
                eventLogger = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a live player. A seekable window keeps its position, with negative values raised to 0;
     * a non-seekable one stores C.TIME_UNSET, so resuming starts that window at its default
     * position.
     */
    private void updateResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = player.isCurrentWindowSeekable() ? Math.max(0, player.getCurrentPosition())
                : C.TIME_UNSET;
    }

    /**
     * Together these make initializePlayer take the intent's start index instead of a saved one.
     */
    private void clearResumePosition() {
        resumeWindow = -1;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param useBandwidthMeter Whether to set {@link #bandwidthMeter} as a listener to the new
     *                          DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // The application object must be a Player_DemoApplication, or the cast throws
        // ClassCastException; passing null leaves the factory without the meter.
        return ((Player_DemoApplication) getApplication()).buildDataSourceFactory(
                useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Returns a new HttpDataSource factory.
     *
     * @param useBandwidthMeter Whether to set {@link #bandwidthMeter} as a listener to the new
     *                          DataSource factory.
     * @return A new HttpDataSource factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return ((Player_DemoApplication) getApplication()).buildHttpDataSourceFactory(
                useBandwidthMeter ? bandwidthMeter : null);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The end of playback brings the controls back, and every state change refreshes the track
        // buttons.
        if (playbackState == Player.STATE_ENDED) {
            showControls();
        }
        updateTrackButtons();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Do nothing.
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // While a failed source waits to be re-prepared, each jump keeps the saved resume position
        // current.
        if (needNewSource) {
            updateResumePosition();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Only decoder setup failures get a message. The checks run in order: a named codec that
        // failed, then a failed decoder query, then a missing secure decoder, then no decoder for
        // the mime type at all.
        String errorString = null;
        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.codecInfo != null) {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.codecInfo.name);
                } else if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorString = getString(R.string.error_querying_decoders);
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorString = getString(R.string.error_no_secure_decoder,
                            decoderInitializationException.mimeType);
                } else {
                    errorString = getString(R.string.error_no_decoder,
                            decoderInitializationException.mimeType);
                }
            }
        }

        if (errorString != null) {
            showToast(errorString);
        }
        // Falling behind the live window clears the position and re-prepares at once, so playback
        // restarts at the live default position. Any other error saves the position and waits,
        // with the controls shown, for initializePlayer on the next resume.
        needNewSource = true;
        if (isBehindLiveWindow(e)) {
            clearResumePosition();
            initializePlayer();
        } else {
            updateResumePosition();
            updateTrackButtons();
            showControls();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        updateTrackButtons();
        // Identity comparison: the checks and toasts run only when the player reports a different
        // groups object.
        if (trackGroups != lastTrackGroups) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showMessageResource(R.string.error_unsupported_video);
                }
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showMessageResource(R.string.error_unsupported_audio);
                }
            }
            lastTrackGroups = trackGroups;
        }
    }

    @SuppressLint("WrongConstant")
    private void updateTrackButtons() {
        // All three buttons are hidden first, so only renderers that currently have track groups
        // bring a button back.
        videoButton.setVisibility(View.GONE);
        audioButton.setVisibility(View.GONE);
        subtitleButton.setVisibility(View.GONE);
        if (player == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }
        // Each button's tag is set to the index of the renderer it stands for, and onClick passes
        // that tag to the selection dialog; when two renderers share a type, the higher index
        // wins.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length != 0) {
                switch (player.getRendererType(i)) {
                    case 1:
                        try {
                            audioButton.setTag(i);
                            audioButton.setVisibility(View.VISIBLE);
                            audioButton.setOnClickListener(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            videoButton.setTag(i);
                            videoButton.setOnClickListener(this);
                            videoButton.setVisibility(View.VISIBLE);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    case 3:
                        try {
                            subtitleButton.setTag(i);
                            subtitleButton.setOnClickListener(this);
                            subtitleButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void showControls() {
        controlsLayout.setVisibility(View.VISIBLE);
    }

    private void showMessageResource(int messageId) {
        showToast(getString(messageId));
    }


    @SuppressLint("WrongConstant")
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The error is walked down its cause chain, so a BehindLiveWindowException wrapped at any
     * depth still counts; errors that are not source errors never do.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * delta is the upward drag as a fraction of the view height, measured from the start of the
     * drag. The first call of a drag captures the window brightness; a value of 0 or below, which
     * includes the window's default of following the system, becomes a base of 0.5. Example: base
     * 0.5 and delta 0.3 give 0.8, shown as "80"; results are kept between 0.01 and 1.
     */
    private void adjustBrightness(float delta) {
        if (this.initialBrightness < 0) {
            this.initialBrightness = getWindow().getAttributes().screenBrightness;
            if (this.initialBrightness <= 0.0f) {
                this.initialBrightness = 0.5f;
            } else if (this.initialBrightness < 0.01f) {
                this.initialBrightness = 0.01f;
            }
        }

        this.viewHelper.id(R.id.brightness_box).visible();

        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.screenBrightness = this.initialBrightness + delta;
        if (wl.screenBrightness > 1) {
            wl.screenBrightness = 1f;
        } else if (wl.screenBrightness < 0.01f) {
            wl.screenBrightness = 0.01f;
        }
        this.viewHelper.id(R.id.brightness_text).text(((int) (wl.screenBrightness * 100)) + "");
        getWindow().setAttributes(wl);
    }

    /**
     * Example: maxVolume 15, start volume 5 and delta 0.4 give (int) 6.0 + 5 = 11, set with no
     * flags so no system volume UI appears, and shown as (int) 73.3 = "73".
     */
    private void adjustVolume(float delta) {

        if (this.volumeAtGestureStart == -1) {
            this.volumeAtGestureStart = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (this.volumeAtGestureStart < 0) this.volumeAtGestureStart = 0;
        }

        int v = (int) (this.maxVolume * delta) + this.volumeAtGestureStart;
        if (v > this.maxVolume) {
            v = this.maxVolume;
        } else if (v < 0) {
            v = 0;
        }

        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);

        int percent = (int) (v * 1d / this.maxVolume * 100);
        String text = percent + "";
        // At 0 the label reads "off" and the sign switches to the off icon.
        if (percent == 0) {
            text = "off";
        }

        this.viewHelper.id(R.id.volume_sign).image(percent == 0 ? R.drawable.volume_off : R.drawable.volume_on);
        this.viewHelper.id(R.id.volume_sign_line).image(R.drawable.volume);
        // Brightness and info boxes are hidden so only the volume overlay shows during the drag.
        this.viewHelper.id(R.id.brightness_box).gone();
        this.viewHelper.id(R.id.info_box).gone();
        this.viewHelper.id(R.id.volume_box).visible();
        this.viewHelper.id(R.id.volume_text).text(text).visible();
    }

    /**
     * delta is the horizontal drag as a fraction of the view width from the start of the drag,
     * positive to the right.
     */
    private void seekByScroll(float delta) {
        long currentPosition = playerView.getPlayer().getCurrentPosition();
        long duration = playerView.getPlayer().getDuration();
        // Seeking covers at most 100 seconds across the whole view width
        long step = (long) ((delta < 0 ? 100000L : Math.min(100000L, duration - currentPosition)) * delta);
        // A forward step is also capped by the time left, so near the end a full-width drag covers less.
        // Example: duration 600000 ms, position 550000 and delta 0.5 give min(100000, 50000) * 0.5
        // = 25000, a pending target of 575000 and a label of "+25s". The seek itself is only
        // applied when the finger lifts, through message 3.
        pendingSeekPosition = step + currentPosition;
        // Backward example: position 20000 ms and delta -0.5 give step -50000 and target -30000,
        // which is raised to 0 with step reset to -20000, so the label reads "-20s".
        if (pendingSeekPosition > duration) {
            pendingSeekPosition = duration;
        } else if (pendingSeekPosition <= 0) {
            pendingSeekPosition = 0;
            step = -currentPosition;
        }
        // The label counts whole seconds, so a drag moving less than one second shows no overlay,
        // although the pending target is still stored.
        int targetInSeconds = (int) step / 1000;
        if (targetInSeconds != 0) {

            viewHelper.id(R.id.seek_box).visible();
            viewHelper.id(R.id.seek_time).text(formatTime(pendingSeekPosition) + "/");
            viewHelper.id(R.id.seek_total_time).text(formatTime(duration));

            viewHelper.id(R.id.seek_text).text(((targetInSeconds > 0 ? "+" : "") + targetInSeconds) + "s");

        }
    }

    /**
     * Hours appear only when there is at least one: 3725000 ms gives 3725 s and "01:02:05", while
     * 125000 ms gives "02:05".
     */
    private String formatTime(long time) {
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    private void scheduleHideOverlay() {
        // Clearing both bases makes the next drag capture fresh starting values instead of adding
        // to this one's.
        this.volumeAtGestureStart = -1;
        this.initialBrightness = -1;

        if (this.pendingSeekPosition >= 0) {
            // Any queued seek message is removed before sending, so a lift applies only the latest
            // target.
            messageHandler.removeMessages(3);
            messageHandler.sendEmptyMessage(3);
        }

        // Removing the earlier message restarts the 500 ms delay, so the overlays stay visible
        // until 500 ms after the last lift.
        messageHandler.removeMessages(4);
        messageHandler.sendEmptyMessageDelayed(4, 500);
    }

    @Override
    public void onBackPressed() {
        // The player is released before any ad is shown; when the device is online, finish waits
        // for AdManager's callback.
        releasePlayer();
        if (AdManager.isInternetOn(this)) {
            AdManager.getInstance().loadintertialads(this, new AdManager.AdCallback() {
                @Override
                public void callbackCall() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Chained view setter: id() looks the view up in this activity and the other calls act on it.
     * Each call does nothing when the lookup found no view or the view is of the wrong type, so a
     * missing overlay in the layout is skipped instead of throwing.
     */
    class ViewHelper {
        private final Activity activity;

        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper id(int id) {
            this.view = findViewById(id);
            return this;
        }

        public ViewHelper image(int id) {
            if (this.view instanceof ImageView) {
                ((ImageView) this.view).setImageResource(id);
            }
            return this;
        }

        @SuppressLint("WrongConstant")
        public ViewHelper visible() {
            if (this.view != null) {
                this.view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        @SuppressLint("WrongConstant")
        public ViewHelper gone() {
            if (this.view != null) {
                this.view.setVisibility(View.GONE);
            }
            return this;
        }

        @SuppressLint("WrongConstant")
        public ViewHelper invisible() {
            if (this.view != null) {
                this.view.setVisibility(View.INVISIBLE);
            }
            return this;
        }


        public ViewHelper text(CharSequence text) {
            if (this.view != null && this.view instanceof TextView) {
                ((TextView) this.view).setText(text);
            }
            return this;
        }

        public ViewHelper visibility(int visibility) {
            if (this.view != null) {
                this.view.setVisibility(visibility);
            }
            return this;
        }

        /**
         * Only positive sizes are converted from dp, so layout constants such as MATCH_PARENT (-1)
         * and WRAP_CONTENT (-2) pass through unchanged.
         */
        private void applySize(boolean isWidth, int n, boolean isDPValue) {
            if (this.view != null) {
                ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
                if (n > 0 && isDPValue) {
                    n = this.dip2pixel(this.activity, n);
                }
                if (isWidth) {
                    layoutParams.width = n;
                } else {
                    layoutParams.height = n;
                }
                this.view.setLayoutParams(layoutParams);
            }
        }

        public void height(int targetHeight, boolean inDP) {
            applySize(false, targetHeight, inDP);
        }

        /**
         * applyDimension multiplies by the display density: at density 2.0, 10 dp gives 20 px.
         */
        public int dip2pixel(Context context, float n) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n, context.getResources().getDisplayMetrics());
        }

        /**
         * The inverse of dip2pixel using densityDpi / 160: at 320 dpi, 20 px gives 10 dp.
         */
        public float pixel2dip(Context context, float n) {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            return n / (metrics.densityDpi / 160f);
        }
    }


    /**
     * onDown marks the start of a gesture, and the first onScroll after it fixes the direction and
     * the screen half for the rest of that gesture, so a drag cannot switch from seeking to volume
     * halfway.
     */
    public class GestureController extends GestureDetector.SimpleOnGestureListener {

        private boolean scrollStarted;
        private boolean horizontalScroll;
        private boolean rightHalf;

        @Override
        public boolean onDown(MotionEvent e) {
            this.scrollStarted = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Distances are totals from the gesture's first event e1, not the per-event distanceX
            // and distanceY, which is what the gesture-start bases in adjustVolume and
            // adjustBrightness expect. y is positive when the finger moved up; x1 is positive when
            // it moved left, hence the sign flip when seeking. Example: a view 1000 px wide and a
            // 300 px drag to the right give a delta of 0.3.
            float x = e1.getX();
            float y = e1.getY() - e2.getY();
            float x1 = x - e2.getX();

            if (this.scrollStarted) {
                // The direction comes from the first scroll step alone, and a tie counts as
                // horizontal.
                this.horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                this.rightHalf = !(x <= screenWidth * 0.5f);
                this.scrollStarted = false;
            }

            if (this.horizontalScroll) {
                Player_PlayerActivity.this.seekByScroll(-x1 / playerView.getWidth());
            } else {
                float percent = y / playerView.getHeight();
                if (this.rightHalf) {
                    Player_PlayerActivity.this.adjustVolume(percent);
                } else {
                    Player_PlayerActivity.this.adjustBrightness(percent);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Returning true for taps makes the detector consume them in onTouch, so they never reach
         * the branch that schedules hiding the overlays.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

}

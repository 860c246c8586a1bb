/*
 * Drives Player_PlayerActivity under Robolectric with a real sample.mp4 copied from the test
 * resources. The sample is placed in VideoAdapter's static list as the list screen leaves it, and
 * intents pick it by position. Robolectric has no media codecs of its own, so addDecoders
 * registers H.264 and AAC decoders that copy input to output, letting ExoPlayer play the file to
 * the end. Tests that skip this call see the unsupported-track messages instead. Playback runs on
 * real threads, so state checks poll through Idle, which also pumps the main looper.
 */
package hd.latest.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import unnamed.VideoAdapter;
import unnamed.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetDecoders() {
        // MediaCodecUtil caches decoder lookups statically. Clearing the cache keeps decoders
        // found in one test from carrying over to a test that registers none.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Stands in for the device's H.264 and AAC decoders. */
    private static void addDecoders() {
        // ExoPlayer picks decoders by MIME type and checks the declared profile, level and color
        // formats. These values decide whether the sample's video track counts as supported.
        addDecoder("video/avc", CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel62,
                new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible});
        // Audio decoders declare no color formats, so null is passed with AAC LC and level 0.
        addDecoder("audio/mp4a-latm", CodecProfileLevel.AACObjectLC, 0, null);
    }

    private static void addDecoder(String mime, int profile, int level, int[] colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        // The same name registers the codec in the list and its config in ShadowMediaCodec. That
        // is how a codec created by name gets the copying behavior.
        String name = "test." + mime;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new CodecProfileLevel[]{profileLevel})
                        .setColorFormats(colorFormats)
                        .build())
                .build());
        // The two numbers are the input and output buffer sizes. The lambda copies each input
        // buffer to the output unchanged.
        ShadowMediaCodec.addDecoder(name,
                new ShadowMediaCodec.CodecConfig(150_000, 150_000, (in, out) -> out.put(in)));
    }

    /** Puts the sample video in the list as shown, as the list screen leaves it. */
    private String listSample() throws Exception {
        // Copied to a real file because the player opens the video by path.
        File file = folder.newFile("sample.mp4");
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ArrayList<VideoItem> videos = new ArrayList<>();
        videos.add(new VideoItem("sample.mp4", file.getPath()));
        // Built only to set the static VideoAdapter.mFilteredList to this one-item list; the
        // instance itself is dropped.
        new VideoAdapter(RuntimeEnvironment.getApplication(), videos);
        return file.getPath();
    }

    private static ActivityController<Player_PlayerActivity> play(Intent intent) {
        return Robolectric.buildActivity(Player_PlayerActivity.class, intent).setup();
    }

    /** Opens the player on the listed sample, as a tap in the list does. */
    private Activity tapSample() throws Exception {
        listSample();
        return play(intent("video_folder")).get();
    }

    private static Intent intent(String action) {
        // Position 0 is the only entry in the one-item list.
        return new Intent(action).putExtra("position", 0);
    }

    private static Player player(Activity activity) {
        // Null when the activity never made a player, as in the DRM test.
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static void waitFor(Activity activity, int state) {
        // Polls the state while Idle pumps the main looper, so player events on the main thread
        // get delivered.
        Idle.until(() -> player(activity).getPlaybackState() == state);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void aVideoTappedInTheListPlaysToTheEnd() throws Exception {
        addDecoders();

        Activity activity = tapSample();

        waitFor(activity, Player.STATE_ENDED);
        // The control bar is visible once playback has ended.
        assertEquals(View.VISIBLE, visibility(activity, R.id.controls_layout));
    }

    @Test
    public void theUrlAndListIntentsPlayToo() throws Exception {
        addDecoders();
        String path = listSample();

        // "video_single" opens the path given in "url", and "video_list" picks by position like
        // "video_folder". Both must play to the end.
        waitFor(play(new Intent("video_single").putExtra("url", path)).get(), Player.STATE_ENDED);
        waitFor(play(intent("video_list")).get(), Player.STATE_ENDED);
    }

    @Test
    public void withoutDecodersTheUnsupportedMessagesShow() throws Exception {
        Activity activity = tapSample();

        // Without decoders, both the video and the audio unsupported messages appear as toasts.
        Idle.until(() -> ShadowToast.showedToast(activity.getString(R.string.error_unsupported_video)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_unsupported_audio)));
    }

    @Test
    public void trackButtonsShowForRenderersWithTracksAndOpenTheDialog() throws Exception {
        addDecoders();
        Activity activity = tapSample();
        waitFor(activity, Player.STATE_READY);

        assertEquals(View.VISIBLE, visibility(activity, R.id.select_audio_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.select_video_button));
        // The sample has only audio and video tracks, so only those two buttons are shown.
        assertEquals(View.GONE, visibility(activity, R.id.select_subtitle_button));
        activity.findViewById(R.id.select_video_button).performClick();
        // The video button opens the track selection dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theResizeButtonTogglesLandscapeZoomAndPortraitFit() throws Exception {
        Activity activity = tapSample();
        ImageView resize = activity.findViewById(R.id.resize_button);
        PlayerView playerView = activity.findViewById(R.id.player_view);

        // The first tap asks for landscape and the stretch icon, the second returns to portrait
        // and the fit icon. The resize mode is compared as the raw ints 3 and 1.
        resize.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(3, playerView.getResizeMode());
        assertEquals(R.drawable.scale_stretch, shadowOf(resize.getDrawable()).getCreatedFromResId());

        resize.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, playerView.getResizeMode());
        assertEquals(R.drawable.scale_fit, shadowOf(resize.getDrawable()).getCreatedFromResId());
    }

    /** Drags a finger across the player view and lifts it; positions are fractions of its size. */
    private static void drag(Activity activity, float x1, float y1, float x2, float y2) {
        View view = activity.findViewById(R.id.player_view);
        // Touch points are fractions of the laid-out view, so the same drag works at any view
        // size.
        float w = view.getWidth();
        float h = view.getHeight();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
        for (int i = 1; i <= 4; i++) {
            // f steps through 0.25, 0.5, 0.75 and 1.0, so the last move lands on the end point.
            // For x from 0.1 to 0.85, the moves fall at 0.2875, 0.475, 0.6625 and 0.85 of the
            // width.
            float f = i / 4f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
                    (x1 + (x2 - x1) * f) * w, (y1 + (y2 - y1) * f) * h, 0));
        }
        // The finger lifts 50 ms after going down, at the end point, which completes the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x2 * w, y2 * h, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aHorizontalDragShowsTheSeekLabelAndSeeksOnLift() throws Exception {
        addDecoders();
        Activity activity = tapSample();
        waitFor(activity, Player.STATE_READY);
        // Paused at 0 so that the label and the seek target depend only on the drag.
        player(activity).setPlayWhenReady(false);
        player(activity).seekTo(0);

        // A drag over 75% of the width shows "+1s", a target of 00:01 and a total of 00:02. After
        // lift the position lands within 100 ms of 1500 ms.
        drag(activity, 0.1f, 0.5f, 0.85f, 0.5f);
        assertEquals(View.VISIBLE, visibility(activity, R.id.seek_box));
        assertEquals("+1s", text(activity, R.id.seek_text));
        assertEquals("00:01/", text(activity, R.id.seek_time));
        assertEquals("00:02", text(activity, R.id.seek_total_time));
        Idle.sleep(100);
        assertEquals(1500, player(activity).getCurrentPosition(), 100);
        // The box stays up just after lift and is gone within a further 500 ms.
        assertEquals(View.VISIBLE, visibility(activity, R.id.seek_box));
        Idle.sleep(500);
        assertEquals(View.GONE, visibility(activity, R.id.seek_box));
    }

    @Test
    public void verticalDragsSetVolumeOnTheRightAndBrightnessOnTheLeft() throws Exception {
        Activity activity = tapSample();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starts from zero so the drag alone sets the volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // On the right half, dragging up half the height sets the volume to max/2. The label is
        // that share as a whole percent; for example, with max 15 the volume becomes 7 and the
        // label 7*100/15 = 46.
        drag(activity, 0.75f, 0.75f, 0.75f, 0.25f);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, visibility(activity, R.id.volume_box));
        assertEquals(String.valueOf((max / 2) * 100 / max), text(activity, R.id.volume_text));

        // On the left half, the drag up from 0.75 to 0.5 of the height must leave window
        // brightness at 0.75, labelled "75".
        drag(activity, 0.25f, 0.75f, 0.25f, 0.5f);
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals("75", text(activity, R.id.brightness_text));
        assertEquals(View.VISIBLE, visibility(activity, R.id.brightness_box));
        // The brightness box hides itself within 600 ms.
        Idle.sleep(600);
        assertEquals(View.GONE, visibility(activity, R.id.brightness_box));
    }

    @Test
    public void aTapTogglesTheControls() throws Exception {
        addDecoders();
        Activity activity = tapSample();
        waitFor(activity, Player.STATE_ENDED);
        PlayerView playerView = activity.findViewById(R.id.player_view);
        assertTrue(playerView.isControllerVisible());

        // A drag with no movement acts as a tap. Each tap toggles the player's controller and the
        // controls layout together.
        drag(activity, 0.5f, 0.5f, 0.5f, 0.5f);
        assertFalse(playerView.isControllerVisible());
        assertEquals(View.GONE, visibility(activity, R.id.controls_layout));

        drag(activity, 0.5f, 0.5f, 0.5f, 0.5f);
        assertTrue(playerView.isControllerVisible());
        assertEquals(View.VISIBLE, visibility(activity, R.id.controls_layout));
    }

    @Test
    public void aDrmSchemeThatCantBeUsedShowsItsMessageAndNoPlayerIsMade() throws Exception {
        listSample();

        // The common PSSH UUID cannot be used as a DRM scheme here. The activity shows
        // error_drm_unknown and never creates a player, so player() returns null.
        Activity activity = play(intent("video_folder")
                .putExtra(Player_PlayerActivity.DRM_SCHEME_UUID_EXTRA, C.COMMON_PSSH_UUID.toString())).get();

        assertEquals(activity.getString(R.string.error_drm_unknown), ShadowToast.getTextOfLatestToast());
        assertNull(player(activity));
    }

    @Test
    public void backReleasesThePlayerAndFinishesAfterTheAdFails() throws Exception {
        addDecoders();
        Activity activity = tapSample();
        waitFor(activity, Player.STATE_READY);
        // Kept before back is pressed so its state can still be checked after release.
        Player player = player(activity);

        // Back releases the player at once, but finishing waits for the ad callback. The ad load
        // fails under test, so finishing follows shortly after.
        activity.onBackPressed();

        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertFalse(activity.isFinishing());
        Idle.until(activity::isFinishing);
    }

    @Test
    public void pauseReleasesThePlayerAndResumePlaysWithANewOneFromTheSamePlace() throws Exception {
        addDecoders();
        listSample();
        ActivityController<Player_PlayerActivity> controller = play(intent("video_folder"));
        Activity activity = controller.get();
        waitFor(activity, Player.STATE_READY);
        Player first = player(activity);
        // The position set here must carry over to the new player made on resume.
        first.seekTo(1500);

        // Pausing releases this player, and resuming creates a different one that starts at or
        // after 1500 ms.
        controller.pause();
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        controller.resume();

        assertNotSame(first, player(activity));
        assertTrue(player(activity).getCurrentPosition() >= 1500);
        waitFor(activity, Player.STATE_ENDED);
    }
}

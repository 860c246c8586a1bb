/*
 * Tests Player_ListActivity against two folders, "Movies" with three videos and "Trips" with one.
 * They are seeded in @Before by constructing a FolderAdapter, whose constructor puts them in the
 * static list the list screen reads by position. Searches filter asynchronously, so search types
 * the text and then pumps the main looper through Idle until the shown count reaches the expected
 * number. Other checks cover the search bar, a video tap, swipe refresh, the refresh dialog, the
 * banner container and back handling.
 */
package hd.latest.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.FolderAdapter;
import unnamed.FolderItem;
import unnamed.VideoAdapter;
import unnamed.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    @Before
    public void loadFolders() {
        ArrayList<FolderItem> folders = new ArrayList<>();
        folders.add(new FolderItem("Movies", videos("alpha.mp4", "beta.mp4", "gamma.mp4")));
        folders.add(new FolderItem("Trips", videos("sea.mp4")));
        // Built only for the side effect of setting FolderAdapter.mFilteredList; no listener is
        // needed because no folder is tapped here.
        new FolderAdapter(folders, null);
    }

    private static ArrayList<VideoItem> videos(String... names) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (String name : names) {
            // These paths are only compared by the tap test; no file is opened.
            videos.add(new VideoItem(name, "/videos/" + name));
        }
        return videos;
    }

    private static Player_ListActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, so its views and adapter are
        // ready.
        return Robolectric.buildActivity(Player_ListActivity.class, intent).setup().get();
    }

    private static int shown(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.listRecyclerView)).getAdapter().getItemCount();
    }

    private static void search(Activity activity, String text, int matches) {
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        // Filtering runs off the main thread and publishes through the main looper, so the count
        // is polled while Idle pumps it.
        Idle.until(() -> shown(activity) == matches);
    }

    @Test
    public void showsTheFolderPickedByPositionOrElseTheFirst() {
        // Position 1 picks the second seeded folder. The intent without the extra below falls back
        // to the first folder, Movies, with its three videos.
        Activity trips = open(new Intent().putExtra("position", 1));
        assertEquals("Trips", ((TextView) trips.findViewById(R.id.titleTV)).getText().toString());
        assertEquals(1, shown(trips));

        Activity first = open(new Intent());
        assertEquals("Movies", ((TextView) first.findViewById(R.id.titleTV)).getText().toString());
        assertEquals(3, shown(first));
    }

    @Test
    public void searchBarOpensFiltersClearsAndCloses() {
        Player_ListActivity activity = open(new Intent());
        View searchLayout = activity.findViewById(R.id.searchLayout);
        View defaultLayout = activity.findViewById(R.id.defaultLayout);
        assertEquals(View.GONE, searchLayout.getVisibility());

        activity.findViewById(R.id.searchButton).performClick();
        assertEquals(View.VISIBLE, searchLayout.getVisibility());
        assertEquals(View.GONE, defaultLayout.getVisibility());
        // The match is case-insensitive: "ET" is found only in "beta.mp4", not in "alpha.mp4" or
        // "gamma.mp4".
        search(activity, "ET", 1);
        assertEquals("beta.mp4", VideoAdapter.mFilteredList.get(0).getName());

        // Clearing leaves an empty query, which matches all three names.
        activity.findViewById(R.id.btnClear).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        Idle.until(() -> shown(activity) == 3);

        activity.findViewById(R.id.closeBtn).performClick();
        assertEquals(View.GONE, searchLayout.getVisibility());
        assertEquals(View.VISIBLE, defaultLayout.getVisibility());

        // Back while the bar is open only closes the bar, and the activity keeps running.
        activity.findViewById(R.id.searchButton).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, searchLayout.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTappedVideoOpensThePlayerAtItsPositionAsShown() {
        Player_ListActivity activity = open(new Intent());
        // After filtering, gamma is row 0. The intent carries position 0, which the player
        // resolves through VideoAdapter.mFilteredList to gamma's path, not alpha's.
        search(activity, "gamma", 1);
        RecyclerView list = activity.findViewById(R.id.listRecyclerView);
        // Gives the list a size and lays it out so that the row view exists for the click.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);

        list.getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Player_PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("video_folder", started.getAction());
        assertEquals(0, started.getIntExtra("position", -1));
        assertEquals("/videos/gamma.mp4", VideoAdapter.mFilteredList.get(0).getPath());
    }

    @Test
    public void swipeRefreshShowsTheWholeFolderAgain() throws Exception {
        Player_ListActivity activity = open(new Intent());
        search(activity, "beta", 1);
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        swipeRefresh.setRefreshing(true);
        // The activity's refresh listener is read from SwipeRefreshLayout's private field and
        // called directly, without a real swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();

        // Checked right away with no waiting: refresh restores all three videos synchronously and
        // stops the spinner.
        assertEquals(3, shown(activity));
        assertEquals(3, VideoAdapter.mFilteredList.size());
        assertFalse(swipeRefresh.isRefreshing());
    }

    @Test
    public void theRefreshDialogIsGoneAfterThreeSeconds() {
        Player_ListActivity activity = open(new Intent());

        activity.findViewById(R.id.refresh).performClick();

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Refreshing...", shadowOf(dialog).getMessage().toString());
        // Still showing at 2.9 s, then polled until it closes.
        Idle.sleep(2900);
        assertTrue(dialog.isShowing());
        Idle.until(() -> !dialog.isShowing());
    }

    @Test
    public void theBannerContainerIsHiddenAfterTheFailedAdLoad() {
        Player_ListActivity activity = open(new Intent());
        ViewGroup container = activity.findViewById(R.id.BannerAdContainer);
        // The container's first child is the banner AdView. Its load fails under the test runtime,
        // and the container must then become GONE.
        assertTrue(container.getChildAt(0) instanceof AdView);

        Idle.until(() -> container.getVisibility() == View.GONE);
    }

    @Test
    public void backWithTheBarClosedFinishesWithOk() {
        Player_ListActivity activity = open(new Intent());

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        // RESULT_OK is what makes the main screen reload its folders.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

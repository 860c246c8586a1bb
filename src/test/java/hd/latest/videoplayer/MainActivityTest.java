/*
 * Builds a storage tree in a temporary folder and makes Robolectric's external storage point at
 * it. It then checks which folders the main screen lists, the permission request path, the intent
 * a tap starts and when a returning result reloads. Folder loading runs on an AsyncTask, so
 * shownFolders waits until the list's adapter differs from the one passed in. It then lays the
 * list out and reads each row's text.
 */
package hd.latest.videoplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FolderAdapter;
import unnamed.FolderItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void putVideosInStorage() throws Exception {
        // Expected listing: Movies (a.mp4) and its sub-folder Trips (b.MKV, matched in spite of
        // the upper-case extension). Docs holds only a .txt file, so it never appears, and
        // notes.txt is ignored.
        File movies = storage.newFolder("Movies");
        new File(movies, "a.mp4").createNewFile();
        new File(movies, "notes.txt").createNewFile();
        File trips = new File(movies, "Trips");
        trips.mkdir();
        new File(trips, "b.MKV").createNewFile();
        new File(storage.newFolder("Docs"), "c.txt").createNewFile();
        // Must be set before the activity starts, because the loader reads the external storage
        // directory when it begins.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
    }

    private static Player_MainActivity start(boolean granted) {
        // Without this grant the permission check fails, so the activity requests it instead of
        // loading.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return Robolectric.setupActivity(Player_MainActivity.class);
    }

    /** The folder names the screen shows, once its loader has given it an adapter. */
    static List<String> shownFolders(Activity activity, RecyclerView.Adapter<?> old) {
        RecyclerView list = activity.findViewById(R.id.folderRecyclerView);
        // Compares by reference. Passing null waits for the first adapter, and passing the loaded
        // one waits for a reload.
        Idle.until(() -> list.getAdapter() != old);
        // Without a size and layout the RecyclerView has no child rows to read.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows use simple_list_item_1, whose root view is the TextView, so each child is cast
            // directly.
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsTheFoldersThatHoldVideos() {
        Player_MainActivity activity = start(true);

        // The parent comes before its sub-folder because addFolders inserts each folder ahead of
        // the ones found inside it.
        assertEquals(Arrays.asList("Movies", "Trips"), shownFolders(activity, null));
        FolderItem trips = FolderAdapter.mFilteredList.get(1);
        assertEquals(new File(storage.getRoot(), "Movies/Trips/b.MKV").getPath(),
                trips.videoList.get(0).getPath());
    }

    @Test
    public void asksForStorageAndLoadsOnceGranted() {
        Player_MainActivity activity = start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Runs anything already posted to the main looper, showing that no load was queued before
        // the grant.
        shadowOf(getMainLooper()).idle();
        assertNull(((RecyclerView) activity.findViewById(R.id.folderRecyclerView)).getAdapter());

        // Delivers a grant for the same request, which starts the load.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("Movies", "Trips"), shownFolders(activity, null));
    }

    @Test
    public void aTapOpensThatFoldersList() {
        Player_MainActivity activity = start(true);
        shownFolders(activity, null);
        RecyclerView list = activity.findViewById(R.id.folderRecyclerView);

        // The second row, Trips, has to be sent as position 1.
        list.getChildAt(1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Player_ListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("position", -1));
    }

    @Test
    public void onlyAnOkReturnLoadsTheFoldersAgain() throws Exception {
        Player_MainActivity activity = start(true);
        shownFolders(activity, null);
        RecyclerView list = activity.findViewById(R.id.folderRecyclerView);
        RecyclerView.Adapter<?> loaded = list.getAdapter();
        // Added after the first load, so it can appear only if a reload happens.
        new File(storage.newFolder("Clips"), "d.webm").createNewFile();
        Intent toList = new Intent(activity, Player_ListActivity.class);
        activity.startActivityForResult(toList, 1);

        // A cancelled return must not reload; 200 ms gives any load time to finish before the
        // adapter is compared.
        shadowOf(activity).receiveResult(toList, Activity.RESULT_CANCELED, null);
        Idle.sleep(200);
        assertEquals(loaded, list.getAdapter());

        shadowOf(activity).receiveResult(toList, Activity.RESULT_OK, null);
        // Scanning is in name order, and Docs is skipped. Clips therefore lands before Movies,
        // giving [Clips, Movies, Trips].
        assertEquals(Arrays.asList("Clips", "Movies", "Trips"), shownFolders(activity, loaded));
    }
}

package hd.latest.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * Starts the app under Robolectric, its host here (see README): opens the launcher activity that
 * the manifest names, with the folder given as -Dvideos as external storage and the storage
 * permission granted, and prints the folders the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dvideos, the working directory serves as external storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("videos", ".")));
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so checks made while it starts already see it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Null when the manifest names no launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // setup() takes the activity through resume before its folders are read.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        System.out.println("Folders shown by " + activity.getLocalClassName() + ":");
        for (String folder : MainActivityTest.shownFolders(activity, null)) {
            System.out.println("  " + folder);
        }
    }
}

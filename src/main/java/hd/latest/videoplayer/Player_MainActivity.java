/*
 * Scans external storage on a background task and shows, in a RecyclerView, each folder that
 * directly holds at least one video file. Loading starts in onCreate when the read-storage
 * permission is already granted, or later when the permission result grants it. It runs again
 * whenever the list screen returns RESULT_OK. addFolders walks the tree recursively inside
 * FolderLoader.doInBackground, and onPostExecute hands the result to a new FolderAdapter on the UI
 * thread. The list screen finds a folder through that adapter's static list, using the tapped
 * position sent in the intent.
 */
package hd.latest.videoplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.FolderAdapter;
import unnamed.FolderItem;
import unnamed.VideoAdapter;
import unnamed.VideoItem;

/**
 * The start: lists the folders under external storage that hold videos and opens a tapped
 * folder's list.
 */
public class Player_MainActivity extends AppCompatActivity implements VideoAdapter.OnItemClickListener {

    /**
     * String.matches must match the whole name, and (?i) makes the extension check
     * case-insensitive. ".+" needs at least one character before the dot. So "b.MKV" matches,
     * while "notes.txt" and a bare ".mp4" do not.
     */
    private static final String VIDEO_FILE =
            "(?i).+\\.(3gp|avi|flv|m4v|mkv|mov|mp4|mpeg|mpg|ts|webm|wmv)";

    /**
     * Set in onCreate; FolderLoader.onPostExecute replaces its adapter after each load.
     */
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        recyclerView = findViewById(R.id.folderRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Without the permission nothing is loaded here; onRequestPermissionsResult starts the
        // load instead. The request code 1 is not checked there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadFolders();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // grantResults can be empty when the request is interrupted. Only index 0 is read because
        // just one permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadFolders();
        }
    }

    /**
     * position is the tapped folder row. The list screen uses it as an index into
     * FolderAdapter.mFilteredList, so it must match the order the loader produced.
     */
    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, Player_ListActivity.class);
        intent.putExtra("position", position);
        // Started for a result so that onActivityResult can reload the folders when the list
        // screen returns.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list screen returns RESULT_OK so that the folders are loaded again.
        if (resultCode == Activity.RESULT_OK) {
            loadFolders();
        }
    }

    /** Loads the folders off the UI thread and shows them when done. */
    private void loadFolders() {
        // Each call starts a new task over the whole storage root; its result replaces the shown
        // adapter when it finishes.
        new FolderLoader().execute(Environment.getExternalStorageDirectory());
    }

    /** Adds a folder item for dir if it holds videos, then one for each sub-folder that does. */
    private static void addFolders(File dir, ArrayList<FolderItem> folders) {
        // listFiles returns null when dir is not a readable directory, and such a folder is
        // skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // File.compareTo orders by path, so entries are visited, and sub-folders added, in name
        // order.
        Arrays.sort(files);
        // The size is taken before recursing so that this folder is inserted ahead of its own
        // sub-folders. For example, Trips inside Movies is appended first at 0, then Movies is
        // inserted at 0, giving [Movies, Trips].
        int index = folders.size();
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                addFolders(file, folders);
            } else if (file.getName().matches(VIDEO_FILE)) {
                videos.add(new VideoItem(file.getName(), file.getPath()));
            }
        }
        if (!videos.isEmpty()) {
            // Only the folder's own name is stored, so two folders with the same name in different
            // places show the same label.
            folders.add(index, new FolderItem(dir.getName(), videos));
        }
    }

    private class FolderLoader extends AsyncTask<File, Void, ArrayList<FolderItem>> {

        @Override
        protected ArrayList<FolderItem> doInBackground(File... roots) {
            ArrayList<FolderItem> folders = new ArrayList<>();
            // Only the first root passed to execute is scanned.
            addFolders(roots[0], folders);
            return folders;
        }

        @Override
        protected void onPostExecute(ArrayList<FolderItem> folders) {
            // Runs on the UI thread. A fresh adapter is set each time, which also resets
            // FolderAdapter's static list to this result.
            recyclerView.setAdapter(new FolderAdapter(folders, Player_MainActivity.this));
        }
    }
}

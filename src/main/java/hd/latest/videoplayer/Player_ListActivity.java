/*
 * Shows the videos of one folder, picked by the intent's "position" extra from the shared static
 * FolderAdapter.mFilteredList, in a RecyclerView. Typing in the search bar filters the adapter,
 * and pulling to refresh rebuilds the adapter from that shared list. The refresh button shows a
 * spinner and closes it after a delayed background task. A tap opens Player_PlayerActivity with
 * the tapped position, and the chosen folder's list stays reachable through the public static
 * videoList. A banner ad loads only when AdManager reports a connection.
 */
package hd.latest.videoplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import unnamed.VideoAdapter;
import unnamed.VideoItem;
import unnamed.AdManager;
import unnamed.AdRequestHolder;
import unnamed.BaseActivity;
import unnamed.FolderAdapter;
import unnamed.Prefs;

public class Player_ListActivity extends BaseActivity implements VideoAdapter.OnItemClickListener {

    ImageView backButton;
    ImageView closeSearchButton;
    ImageView refreshButton;
    EditText searchEditText;
    RelativeLayout searchLayout;
    RelativeLayout defaultLayout;
    SwipeRefreshLayout swipeRefresh;
    ImageView searchButton;
    ImageView clearButton;
    ImageView menuButton;
    TextView titleView;
    ProgressDialog progressDialog;
    /**
     * Static, so it outlives this activity and is overwritten with the current folder's list on
     * every create or swipe refresh. Any reader sees whichever folder was loaded last.
     */
    public static ArrayList<VideoItem> videoList;
    private VideoAdapter videoAdapter;
    int selectedPosition;
    /**
     * Index into FolderAdapter.mFilteredList. It defaults to 0 when the intent carries no
     * "position" extra.
     */
    int folderPosition;
    RecyclerView recyclerView;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.listRecyclerView);
        titleView = findViewById(R.id.titleTV);
        backButton = findViewById(R.id.backBtn);
        closeSearchButton = findViewById(R.id.closeBtn);
        refreshButton = findViewById(R.id.refresh);
        searchButton = findViewById(R.id.searchButton);
        clearButton = findViewById(R.id.btnClear);
        menuButton = findViewById(R.id.optionMenu);
        searchEditText = findViewById(R.id.editText);
        searchLayout = findViewById(R.id.searchLayout);
        defaultLayout = findViewById(R.id.defaultLayout);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.mainColor);

        if (AdManager.isInternetOn(this)){
            loadBannerAd();
        }
        folderPosition = getIntent().getIntExtra("position",0);
        // When the shared folder list is null, no adapter is attached and videoAdapter stays null,
        // which is why the text watcher checks it for null.
        if (FolderAdapter.mFilteredList != null) {
            // get(folderPosition) throws IndexOutOfBoundsException if the extra is negative or not
            // smaller than the list size.
            videoList = FolderAdapter.mFilteredList.get(folderPosition).videoList;
            videoAdapter = new VideoAdapter(this, videoList);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(videoAdapter);
            videoAdapter.setOnItemClickListener(this);
            titleView.setText(FolderAdapter.mFilteredList.get(folderPosition).getname());
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text fires the TextWatcher below, so the adapter is filtered again
                // with empty text.
                searchEditText.setText("");
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar and the default title bar swap visibility, and onBackPressed uses
                // searchLayout's visibility to decide whether back closes the search or leaves the
                // screen.
                defaultLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);

            }
        });

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                defaultLayout.setVisibility(View.VISIBLE);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (videoAdapter != null) {
                    // Runs on every change of the text. Android's Filter does its filtering on a
                    // worker thread and publishes results later on the main thread.
                    videoAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click makes a new dialog and stores it in the field, which onDestroy and
                // dismissProgress use. Only the newest dialog is reachable from there.
                progressDialog = new ProgressDialog(Player_ListActivity.this);
                progressDialog.setMessage("Refreshing...");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();

                // This Handler is bound to the main looper, so the runnable starts the AsyncTask
                // on the main thread 3000 ms after the click, as AsyncTask.execute requires.
                Handler handler = new Handler();
                Runnable delayrunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new VideoListLoader().execute();

                        }catch (Exception e){
                            // Any exception from starting the task is shown as a short toast
                            // instead of ending the activity.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                        }
                    }
                };
                handler.postDelayed(delayrunnable, 3000);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (folderPosition >=0) {
                    if (FolderAdapter.mFilteredList != null) {
                        videoList = FolderAdapter.mFilteredList.get(folderPosition).videoList;
                        // A fresh adapter drops any filter typed into the search bar. The click
                        // listener has to be set again because it belongs to the old adapter.
                        videoAdapter = new VideoAdapter(Player_ListActivity.this,videoList);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                        recyclerView.setLayoutManager(linearLayoutManager);
                        recyclerView.setAdapter(videoAdapter);
                        videoAdapter.setOnItemClickListener(Player_ListActivity.this);
                        titleView.setText(FolderAdapter.mFilteredList.get(folderPosition).getname());
                    }
                }
                // Stops the pull-to-refresh spinner in every case, even when nothing was rebuilt.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // cancelled here.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
    }

    @Override
    public void onItemClick(int position) {
        selectedPosition = position;
        Intent intent = new Intent(Player_ListActivity.this, Player_PlayerActivity.class);
        intent.setAction("video_folder");
        // The position refers to the row the adapter reports as tapped.
        intent.putExtra("position", selectedPosition);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open search bar. The next one returns RESULT_OK to
        // the caller and finishes.
        if (searchLayout.getVisibility() == View.VISIBLE){
            searchLayout.setVisibility(View.GONE);
            defaultLayout.setVisibility(View.VISIBLE);
        }else {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();
            finish();
        }
    }

    private void loadBannerAd() {
        // The ad unit id comes from the "BANNER" preference and falls back to an empty string when
        // it is unset.
        String banner = Prefs.getString(this , "BANNER" , "");
        final RelativeLayout bannerContainer = findViewById(R.id.BannerAdContainer);
        AdRequest bannerRequest = AdRequestHolder.getI().myreq();
        AdView bannerAdView = new AdView(this);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setAdUnitId(banner);

        bannerAdView.loadAd(bannerRequest);
        bannerContainer.addView(bannerAdView);

        // The container is hidden when loading fails, with the error code logged, and shown once
        // an ad arrives.
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                bannerContainer.setVisibility(View.GONE);
                Log.e("error",""+errorCode );
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Used only by the refresh button. doInBackground returns null, so the visible result is the
     * dialog closing once the task completes.
     */
    private class VideoListLoader extends AsyncTask<Void, Void, ArrayList<VideoItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(Void... voids) {

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> searchResults) {
            // onPostExecute runs on the main thread, which is where the dialog may be dismissed.
            dismissProgress(searchResults);
        }

        protected void dismissProgress(ArrayList<VideoItem> result) {
            super.onPostExecute(result);
            // progressDialog is non-null here because this task is started only from the refresh
            // click, which sets the field first.
            progressDialog.dismiss();
        }
    }

}

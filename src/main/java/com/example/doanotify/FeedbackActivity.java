/*
 * Lists the notifications tied to this device's Firebase instance token and opens
 * DetailNotifyActivity for a tapped row. The list comes from get_notify_unread. It is fetched in
 * onCreate, again in every onResume and on each swipe-to-refresh, and each parsed response
 * rebuilds the RecyclerView with a new adapter. getFeedbackAsyncTask gives each row one of three
 * icons, based on whether it has a checker result and whether pi_read is "N" or "Y". It also keeps
 * each row's gid and an unread flag in two field lists that the click listener reads by adapter
 * position.
 */
package com.example.doanotify;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.doanotify.Utils.GifImageView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {
    FrameLayout lfl_loading;

    String doa_webservices = "http://doa-notify.example:82/webservices/";
    /**
     * Per-row gid and unread flag ("1" or "0"), looked up by position when a row is clicked;
     * replaced as a whole after each successful parse.
     */
    ArrayList<String> stringArrayListGID = new ArrayList<>();
    ArrayList<String> stringArrayListUnread = new ArrayList<>();

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        doa_webservices = getString(R.string.doa_webservices);

        ImageView btn_mainback = findViewById(R.id.mainback);
        btn_mainback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("JOJO","btn_mainback");
                FeedbackActivity.this.finish();
            }
        });

        lfl_loading = findViewById(R.id.layoutLoadingContainer);
        GifImageView gif_loading = findViewById(R.id.GifImageView);
        gif_loading.setGifImageResource(R.drawable.loading3);

        //notify
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is the last path segment: base + "get_notify_unread/" + token.
        String url = doa_webservices + "get_notify_unread/"
                + token;
        new getFeedbackAsyncTask().execute(url);


        // A swipe refetches and shows the loading overlay; the list is rebuilt only when the
        // response arrives.
        swipeRefreshLayout = findViewById(R.id.nu_swipe);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                lfl_loading.setVisibility(View.VISIBLE);
                String token = FirebaseInstanceId.getInstance().getToken();
                String url = doa_webservices + "get_notify_unread/"
                        + token;
                new getFeedbackAsyncTask().execute(url);

                // Stops the swipe spinner at once, since the loading overlay already signals the
                // fetch in progress.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }//onCreate

    /**
     * onResume also runs right after onCreate, so a fresh start sends two fetches. Returning from
     * DetailNotifyActivity refetches, which picks up a row marked read there.
     */
    @Override
    protected void onResume() {

        super.onResume();

        //notifyfeedback
        String token = FirebaseInstanceId.getInstance().getToken();
        String url = doa_webservices + "get_notify_unread/"
                + token;
        new getFeedbackAsyncTask().execute(url);

    }


    class getFeedbackAsyncTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... url) {

            return RestService.doGet(url[0]);

        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(JSONObject result) {

            // On JSONException the field lists and the current adapter stay as they were, and only
            // the overlay is hidden.
            if (result != null) {
                Log.i("JOJO_getfeedback", result.toString());

                try {
                    JSONArray jsonArray = result.getJSONArray("arrayJSON");

                    // fresh lists, which replace the old ones only with the new rows
                    ArrayList<String> stringArrayListNewGID = new ArrayList<>();
                    ArrayList<String> stringArrayListNewUnread = new ArrayList<>();

                    ArrayList<String> dateList = new ArrayList<>();
                    ArrayList<String> detailList = new ArrayList<>();
                    ArrayList<String> picList = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        String pi_checker_result = jsonArray.getJSONObject(i).getString("pi_checker_result");
                        String pi_read = jsonArray.getJSONObject(i).getString("pi_read");

                        // The gid is added for every row, before the branches below.
                        stringArrayListNewGID.add(jsonArray.getJSONObject(i).getString("gid"));

                        // no checker result yet
                        if (pi_checker_result.equals("") || pi_checker_result.equals("null")) {
                            dateList.add(jsonArray.getJSONObject(i).getString("pi_date"));
                            detailList.add(jsonArray.getJSONObject(i).getString("pi_detail"));

                            picList.add("ic_mail_gray_24dp");

                            stringArrayListNewUnread.add("0");
                        }

                        // checker result present, not read yet
                        if (!pi_checker_result.equals("") && !pi_checker_result.equals("null")  && pi_read.equals("N")) {
                            dateList.add(jsonArray.getJSONObject(i).getString("pi_date"));
                            detailList.add(jsonArray.getJSONObject(i).getString("pi_detail"));
                            picList.add("red_circle");

                            stringArrayListNewUnread.add("1");
                        }

                        // checker result present, already read
                        if (!pi_checker_result.equals("") && !pi_checker_result.equals("null")  && pi_read.equals("Y")) {
                            dateList.add(jsonArray.getJSONObject(i).getString("pi_date"));
                            detailList.add(jsonArray.getJSONObject(i).getString("pi_detail"));
                            picList.add("ic_drafts_gray_24dp");

                            stringArrayListNewUnread.add("0");
                        }

                    }//for


                    // Convert ArrayList to an Array
                    String[] stringDate = dateList.toArray(new String[dateList.size()]);
                    String[] stringDetail = detailList.toArray(new String[detailList.size()]);
                    String[] stringPic = picList.toArray(new String[picList.size()]);
                    //create ListFeedback
                    stringArrayListGID = stringArrayListNewGID;
                    stringArrayListUnread = stringArrayListNewUnread;
                    createListFeedback(stringDate, stringDetail, stringPic);

                } catch (JSONException e) {
                    e.printStackTrace();

                }

                lfl_loading.setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();

                // Four seconds later the activity finishes and the process exits.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FeedbackActivity.this.finish();
                        System.exit(0);
                    }
                }, 4000);

                lfl_loading.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Builds a new layout manager and adapter on every call, replacing the previous list contents
     * rather than updating them.
     */
    private void createListFeedback(String[] date, String[] detail, String[] pic) {
        // data to populate the RecyclerView with
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // set up the RecyclerView
        FeedbackAdapter adapter = new FeedbackAdapter(date, detail, pic);

        adapter.setItemClickListener(new FeedbackAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The listener reads the fields at click time, so it always uses the latest lists.
                Log.d("JOJO_feedback_click", "onItemClick: index = " + position + ":::" + stringArrayListGID.get(position));

                Intent intent = new Intent(FeedbackActivity.this, DetailNotifyActivity.class);

                // These extra keys are the ones DetailNotifyActivity reads in its onCreate.
                intent.putExtra("gid", stringArrayListGID.get(position));
                intent.putExtra("unread", stringArrayListUnread.get(position));
                startActivity(intent);
            }
        });

        recyclerView.setAdapter(adapter);
    }

}

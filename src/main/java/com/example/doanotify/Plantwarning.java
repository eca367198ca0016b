/*
 * Shows plant warnings in a RecyclerView: a background task fetches the warning JSON, and the
 * main-thread callback builds each row's title and description text and keeps the pda_id list in
 * row order. A click on position i opens PlantwarningDetail with the i-th pda_id. Fetches run in
 * onCreate, on every onResume and on each swipe refresh, so the first start issues two requests. A
 * null response shows a toast, then after four seconds finishes the activity and ends the process.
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

public class Plantwarning extends AppCompatActivity {
    String doa_webservices = "http://webservices.example:82/webservices/";
    String token_fcm = FirebaseInstanceId.getInstance().getToken();
    /**
     * Field initializers run in order, so this is built from the default base string at
     * construction; onCreate builds it again.
     */
    String url = doa_webservices+"get_plant_data_warning/";
    FrameLayout lfl_loading;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Index i holds the pda_id of row i, and the click handler looks it up by position.
     */
    ArrayList<String> stringArrayListPDA_ID = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plantwarning);

        doa_webservices = getString(R.string.doa_webservices);
        // Must follow the reassignment above: url holds the concatenation made earlier and does
        // not follow later changes to doa_webservices.
        url = doa_webservices+"get_plant_data_warning/";

        ImageView imageback = findViewById(R.id.mainback);
        imageback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("JOJO", "btn_mainback");
                finish();
            }
        });

        lfl_loading = findViewById(R.id.layoutLoadingContainer);
        GifImageView gifImageView = findViewById(R.id.GifImageView);
        gifImageView.setGifImageResource(R.drawable.loading3);

        new getPlantwarningAsyncTask().execute(url);

        swipeRefreshLayout = findViewById(R.id.nu_swipe);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lfl_loading.setVisibility(View.VISIBLE);
                new getPlantwarningAsyncTask().execute(url);
                // The spinner stops at once; the overlay shown above marks the load until
                // onPostExecute hides it.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again whenever the user comes back, for example from
        // PlantwarningDetail, so the list is fetched again each time.
        new getPlantwarningAsyncTask().execute(url);
    }

    private void createListPlantwarning(String[] title, String[] description, String[] imgStatus){
        // Each call sets a new layout manager and a new adapter on the same RecyclerView,
        // replacing the previous list and its click listener.
        RecyclerView rv = findViewById(R.id.recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(this));
        PlantdatawarningAdapter adapter = new PlantdatawarningAdapter(title,description,imgStatus);
        adapter.setItemClickListener(new PlantdatawarningAdapter.ItemClickListener(){

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(Plantwarning.this,PlantwarningDetail.class);
                // Read at click time, so it must match the adapter currently set.
                intent.putExtra("pda_id", stringArrayListPDA_ID.get(position));
                startActivity(intent);
            }
        });
        rv.setAdapter(adapter);
    }

    class getPlantwarningAsyncTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            // Only the request runs off the main thread; all JSON parsing happens in
            // onPostExecute.
            return RestService.doGet(params[0]);
        }

        protected void onPostExecute(JSONObject json) {
            if (json!=null)
            {
                Log.i("JOJO_getfeedback", json.toString());
                try {
                    JSONArray jsonArray = json.getJSONArray("arrayJSON");

                    // Each response builds a fresh id list, which replaces the old one only with the
                    // new rows, so ids from an earlier load never line up with new rows.
                    ArrayList<String> stringArrayListNewPDA_ID = new ArrayList<>();
                    ArrayList<String> stringArrayListTitle = new ArrayList<>();
                    ArrayList<String> stringArrayListDetail = new ArrayList<>();
                    ArrayList<String> stringArrayListImg = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        stringArrayListNewPDA_ID.add(jsonArray.getJSONObject(i).getString("pda_id"));
                        // The title reads p_name, then " : ", then pda_title.
                        stringArrayListTitle.add(jsonArray.getJSONObject(i).getString("p_name") + " : " + jsonArray.getJSONObject(i).getString("pda_title"));
                        // The description joins the start and stop date texts with " - " and adds
                        // the growth and problem fields after fixed Thai labels; any missing key
                        // throws JSONException and ends the loop.
                        stringArrayListDetail.add("ช่วงเตือนภัย : " + jsonArray.getJSONObject(i).getString("pda_start_date_txt") + " - "
                                + jsonArray.getJSONObject(i).getString("pda_stop_date_txt") + "  ระยะการเจริญเติบโต : "
                                + jsonArray.getJSONObject(i).getString("pda_growth") + " ปัญหาที่ควรระวัง"
                                + jsonArray.getJSONObject(i).getString("pda_problem_warning"));
                        // One entry per row keeps imgStatus the same length as the other arrays.
                        stringArrayListImg.add("ic_new_releases_black_24dp");
                    }

                    String[] title = stringArrayListTitle.toArray(new String[stringArrayListTitle.size()]);
                    String[] description = stringArrayListDetail.toArray(new String[stringArrayListDetail.size()]);
                    String[] imgStatus = stringArrayListImg.toArray(new String[stringArrayListImg.size()]);

                    // Index i of the new list matches row i of the adapter created next.
                    stringArrayListPDA_ID = stringArrayListNewPDA_ID;
                    createListPlantwarning(title, description, imgStatus);

                }catch (JSONException e) {
                    // The previous adapter and its ids stay in place. The overlay is still hidden below.
                    e.printStackTrace();
                }
                lfl_loading.setVisibility(View.GONE);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();
                // The Handler uses the main looper, where onPostExecute runs; the overlay is
                // hidden at once while the finish and exit wait 4000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        System.exit(0);
                    }
                }, 4000);
                lfl_loading.setVisibility(View.GONE);
            }
        }

    }

}

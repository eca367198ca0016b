/*
 * Shows one crop warning. onCreate reads pda_id from the intent, shows a looping loading animation
 * and starts a background GET for that warning. onPostExecute fills the four text views from the
 * answer's arrayJSON and hides the loading layer. When the GET yields null, it shows a toast and
 * closes after a delay.
 */
package com.example.doanotify;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.doanotify.Utils.GifImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one plant warning, the row of get_plant_data_warning_detail/{pda_id}.
 */
public class PlantwarningDetail extends AppCompatActivity {
    FrameLayout lfl_loading;
    /**
     * This initial value is replaced in onCreate by the doa_webservices string resource before any
     * request is built.
     */
    String doa_webservices = "http://doa-notify.example:82/webservices/";

    TextView tv_p_name, tv_pda_title, tv_pda_period, tv_pda_growth, tv_pda_problem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plantwarning_detail);
        doa_webservices = getString(R.string.doa_webservices);
        ImageView btn_mainback = findViewById(R.id.mainback);
        btn_mainback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlantwarningDetail.this.finish();
            }
        });

        // The caller must pass pda_id as a string extra; it is appended unencoded to the request
        // path.
        String pda_id = getIntent().getExtras().getString("pda_id");

        tv_p_name = findViewById(R.id.tv_p_name);
        tv_pda_title = findViewById(R.id.tv_pda_title);
        tv_pda_period = findViewById(R.id.tv_pda_period);
        tv_pda_growth = findViewById(R.id.tv_pda_growth);
        tv_pda_problem = findViewById(R.id.tv_pda_problem);

        lfl_loading = findViewById(R.id.layoutLoadingContainer);
        GifImageView gif1 = findViewById(R.id.GifImageView);
        // The animation keeps running until lfl_loading is hidden in onPostExecute.
        gif1.setGifImageResource(R.drawable.loading3);
        new getPlantwarningDetailAsyncTask().execute(doa_webservices + "get_plant_data_warning_detail/" + pda_id);
    }//onCreate

    class getPlantwarningDetailAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... url) {
            // RestService.doGet returns null on any network or JSON failure, which takes the else
            // branch below.
            return RestService.doGet(url[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                Log.i("JOJO_getPlantwarningDetail", result.toString());
                try {
                    JSONArray jsonArray = result.getJSONArray("arrayJSON");
                    // Each row overwrites the same views, so with several rows the last one is
                    // shown, and with none the views stay as they were.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject row = jsonArray.getJSONObject(i);
                        tv_p_name.setText(row.getString("p_name"));
                        tv_pda_title.setText(row.getString("pda_title"));
                        tv_pda_period.setText("ช่วงเตือนภัย : " + row.getString("pda_start_date_txt") + " - " + row.getString("pda_stop_date_txt"));
                        tv_pda_growth.setText("ระยะการเจริญเติบโต : " + row.getString("pda_growth"));
                        tv_pda_problem.setText("ปัญหาที่ควรระวัง : " + row.getString("pda_problem_warning"));
                    }
                } catch (JSONException e) {
                    // A missing key stops the filling at that field; the loading layer is still
                    // hidden below.
                    e.printStackTrace();
                }
                lfl_loading.setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();

                // After 4000 ms the activity finishes and the process exits; the loading layer is
                // hidden at once, below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlantwarningDetail.this.finish();
                        System.exit(0);
                    }
                }, 4000);

                lfl_loading.setVisibility(View.GONE);
            }
        }
    }
}

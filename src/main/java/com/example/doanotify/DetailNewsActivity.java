/*
 * Shows one news item. onCreate reads the wn_id extra, builds the detail URL from the web-service
 * base, starts an animated loading overlay and runs getNewsDetailAsyncTask. That task fetches the
 * JSON and the item's photos off the main thread. It then fills the date, title and HTML body
 * fields and adds each photo under linearLayoutImage, scaled to 90% of the screen width. A null
 * response shows a toast, and four seconds later the activity finishes and the process exits.
 */
package com.example.doanotify;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.doanotify.Utils.GifImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailNewsActivity extends AppCompatActivity {
    FrameLayout lfl_loading;
    /**
     * onCreate overwrites this with the doa_webservices string resource before any URL is built,
     * so this literal never reaches a request.
     */
    String doa_webservices = "http://doa-notify.example:82/webservices/";


    TextView  tv_create_date;
    EditText et_wn_title, et_wn_body;
    LinearLayout linearLayoutImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_news);
        doa_webservices = getString(R.string.doa_webservices);
        ImageView btn_mainback = findViewById(R.id.mainback);
        btn_mainback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DetailNewsActivity.this.finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with a wn_id string; it becomes the last path
        // segment, e.g. id 17 gives base + "doa_news_detail/17".
        String wn_id = extras.getString("wn_id");

        tv_create_date = findViewById(R.id.textView01);
        et_wn_title = findViewById(R.id.editText410);
        et_wn_body = findViewById(R.id.editText41021);
        linearLayoutImage = findViewById(R.id.linearLayoutImage);

        String url = doa_webservices + "doa_news_detail/"
                + wn_id;

        lfl_loading = findViewById(R.id.layoutLoadingContainer);
        GifImageView gif1 = findViewById(R.id.GifImageView);
        gif1.setGifImageResource(R.drawable.loading3);
        new getNewsDetailAsyncTask().execute(url);

    }//onCreate

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the download
     * and bitmap fetching stay off the UI while all view changes happen on it.
     */
    class getNewsDetailAsyncTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs them in that order, so
         * the list exists before it is indexed.
         */
        ArrayList<Bitmap> photos;

        @Override
        protected JSONObject doInBackground(String... url) {
            JSONObject result = RestService.doGet(url[0]);
            photos = RestService.getBitmaps(result, "wn_photo");
            return result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(JSONObject result) {
            // A response without arrayJSON throws JSONException, which is only printed; the
            // overlay is still hidden below.
            if (result != null) {
                Log.i("JOJO_getNotifyDetail", result.toString());

                try {
                    JSONArray jsonArray = result.getJSONArray("arrayJSON");
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    // Integer arithmetic: a 1080 px wide screen gives 1080*90/100 = 972 px.
                    int width = displayMetrics.widthPixels * 90 / 100;

                    // Each row overwrites the same three text fields, so the last row's values
                    // remain, while each row whose photo entry is non-null adds its own ImageView.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        tv_create_date.setText(jsonArray.getJSONObject(i).getString("create_date"));
                        et_wn_title.setText(jsonArray.getJSONObject(i).getString("wn_title"));

                        String body = jsonArray.getJSONObject(i).getString("wn_body");
                        et_wn_body.setText(Html.fromHtml(body));

                        //loadImage: downloaded in doInBackground, null when it can't be had
                        ImageView imageView = new ImageView(DetailNewsActivity.this);
                        Bitmap image = photos.get(i);
                        if (image != null) {
                            imageView.setImageBitmap(BitmapScaler.scaleToFitWidth(image, width));
                            imageView.setPadding(0,0,0,10);
                            linearLayoutImage.addView(imageView);
                        }
                    }//for

                } catch (JSONException e) {
                    e.printStackTrace();

                }


                lfl_loading.setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();

                // Gives the toast four seconds on screen before the activity finishes and the
                // process exits.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DetailNewsActivity.this.finish();
                        System.exit(0);
                    }
                }, 4000);

                lfl_loading.setVisibility(View.GONE);
            }
        }
    }

    private static class BitmapScaler
    {
        // scale and keep aspect ratio
        public static Bitmap scaleToFitWidth(Bitmap b, int width)
        {
            // Example: a 400x300 bitmap fit to width 972 gives factor 2.43 and height
            // (int)(300*2.43) = 729; the float cast keeps the division from truncating.
            float factor = width / (float) b.getWidth();
            return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
        }


        // scale and keep aspect ratio
        public static Bitmap scaleToFitHeight(Bitmap b, int height)
        {
            float factor = height / (float) b.getHeight();
            return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factor), height, true);
        }
    }
}

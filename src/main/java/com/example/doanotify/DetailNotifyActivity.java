/*
 * Shows the detail of one notification, picked by the gid extra. When the unread extra is "1",
 * onCreate first sends a set_notify_read request carrying this device's Firebase instance token.
 * It then starts two separate fetches. getNotifyDetailAsyncTask fills the date, name, detail,
 * checker-result, latitude, longitude and location fields. getNotifyPhotoAsyncTask adds the
 * photos, scaled to 90% of the screen width. Only the photo task hides the loading overlay. Any of
 * the three tasks that gets a null response shows a toast, then finishes the activity and exits
 * the process after four seconds.
 */
package com.example.doanotify;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.doanotify.Utils.GifImageView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailNotifyActivity extends AppCompatActivity {
    FrameLayout lfl_loading;
    /**
     * Overwritten in onCreate by the doa_webservices string resource before any URL is built.
     */
    String doa_webservices = "http://doa-notify.example:82/webservices/";



    /**
     * Text fields filled by getNotifyDetailAsyncTask; et_pat gets the location line built from
     * district, amphoe and province.
     */
    EditText et_pi_date, et_plant, et_pi_checker_result, et_pi_detail, et_pi_lat, et_pi_long, et_pat;
    LinearLayout linearLayoutImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_notify);
        doa_webservices = getString(R.string.doa_webservices);

        ImageView btn_mainback = findViewById(R.id.mainback);
        btn_mainback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("JOJO","btn_parentback");
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        // Both extras are required: a missing unread extra makes unread.equals throw.
        // FeedbackActivity passes "1" only for rows that have a checker result and pi_read "N".
        String gid = extras.getString("gid");
        String unread = extras.getString("unread");


        et_pi_date = findViewById(R.id.editText410);
        et_plant = findViewById(R.id.editText41);
        et_pi_detail = findViewById(R.id.editText3);
        et_pi_checker_result = findViewById(R.id.editText31);
        et_pi_lat = findViewById(R.id.editText);
        et_pi_long = findViewById(R.id.editText2);
        et_pat = findViewById(R.id.editText4);
        linearLayoutImage = findViewById(R.id.linearLayoutImage);

        lfl_loading = findViewById(R.id.layoutLoadingContainer);
        GifImageView gif1 = findViewById(R.id.GifImageView);
        gif1.setGifImageResource(R.drawable.loading3);


        // Marks the item read on the server only for unread rows, so reopening a read row sends no
        // extra request.
        if (unread.equals("1")) {
            //set read
            String token = FirebaseInstanceId.getInstance().getToken();

            // The token is a path segment: base + "set_notify_read/" + gid + "/" + token.
            String url = doa_webservices + "set_notify_read/"
                    + gid
                    + "/" + token;
            new setFeedbackReadAsyncTask().execute(url);
        }


        //getNotifyDetail
        String url = doa_webservices + "get_notify_detail/" + gid;
        // The detail and photo requests use separate endpoints and separate tasks, so the text
        // fields can fill before the photos arrive.
        new getNotifyDetailAsyncTask().execute(url);

        String urlPhoto = doa_webservices + "get_notify_detail_photo/" + gid;
        new getNotifyPhotoAsyncTask().execute(urlPhoto);

    }//onCreate



    class getNotifyPhotoAsyncTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Written in doInBackground and read by index in onPostExecute; the existing comment below
         * says entries may be null.
         */
        ArrayList<Bitmap> photos;

        @Override
        protected JSONObject doInBackground(String... url) {

            JSONObject result = RestService.doGet(url[0]);
            // The photo bitmaps are fetched here on the worker thread, so onPostExecute only
            // scales and attaches them.
            photos = RestService.getBitmaps(result, "photo_url");
            return result;

        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(JSONObject result) {

            if (result != null) {
                Log.i("JOJO_getNotifyPhoto", result.toString());

                try {

                    JSONArray jsonArray = result.getJSONArray("arrayJSON");
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    // Integer arithmetic: 720 px wide gives 720*90/100 = 648 px per image.
                    int width = displayMetrics.widthPixels * 90 / 100;

                    for (int i = 0; i < jsonArray.length(); i++) {


                        //loadImage: downloaded in doInBackground, null when it can't be had
                        ImageView imageView = new ImageView(DetailNotifyActivity.this);
                        Bitmap image = photos.get(i);
                        if (image != null) {
                            imageView.setImageBitmap(BitmapScaler.scaleToFitWidth(image, width));
                            imageView.setPadding(0,0,0,10);
                            linearLayoutImage.addView(imageView);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }

                // This is the only place the loading overlay is hidden on success, so it stays up
                // until the photo response arrives, even after the detail text is shown.
                lfl_loading.setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DetailNotifyActivity.this.finish();
                        System.exit(0);
                    }
                }, 4000);

                lfl_loading.setVisibility(View.GONE);
            }

        }
    }




    /**
     * Fetches the text fields; it does not touch the loading overlay.
     */
    class getNotifyDetailAsyncTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... url) {

            return RestService.doGet(url[0]);

        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(JSONObject result) {

            if (result != null) {
                Log.i("JOJO_getNotifyDetail", result.toString());

                try {

                    JSONArray jsonArray = result.getJSONArray("arrayJSON");

                    // Each row overwrites the same fields, so with several rows only the last
                    // row's values remain.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        et_pi_date.setText(jsonArray.getJSONObject(i).getString("pi_date"));
                        et_plant.setText(jsonArray.getJSONObject(i).getString("p_name"));
                        et_pi_detail.setText(jsonArray.getJSONObject(i).getString("pi_detail"));

                        // org.json's getString returns the text "null" for a JSON null, so this
                        // comparison blanks the field instead of showing that word. For example,
                        // pi_lat null gives "" and 13.75 gives "13.75".
                        if (jsonArray.getJSONObject(i).getString("pi_checker_result").equals("null")) {
                            et_pi_checker_result.setText("");
                        } else {
                            et_pi_checker_result.setText(jsonArray.getJSONObject(i).getString("pi_checker_result"));
                        }

                        if (jsonArray.getJSONObject(i).getString("pi_lat").equals("null")) {
                            et_pi_lat.setText("");
                        } else {
                            et_pi_lat.setText(jsonArray.getJSONObject(i).getString("pi_lat"));
                        }

                        if (jsonArray.getJSONObject(i).getString("pi_long").equals("null")) {
                            et_pi_long.setText("");
                        } else {
                            et_pi_long.setText(jsonArray.getJSONObject(i).getString("pi_long"));
                        }

                        // Each non-null part is appended with a leading space and its own prefix.
                        // District X, amphoe null and province Z give " ต.X จ.Z"; if all three are
                        // null, the field is set to "".
                        String pat = "";
                        if (!jsonArray.getJSONObject(i).getString("district").equals("null")) {
                            pat = pat + " ต." +  jsonArray.getJSONObject(i).getString("district");
                        }

                        if (!jsonArray.getJSONObject(i).getString("amphoe").equals("null")) {
                            pat = pat + " อ." +  jsonArray.getJSONObject(i).getString("amphoe");
                        }

                        if (!jsonArray.getJSONObject(i).getString("province").equals("null")) {
                            pat = pat + " จ." +  jsonArray.getJSONObject(i).getString("province");
                        }

                        et_pat.setText(pat);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }

            } else {
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DetailNotifyActivity.this.finish();
                        System.exit(0);
                    }
                }, 4000);

            }

        }
    }


    /**
     * Tells the server this notification was read; its only visible effects are the log line and,
     * on a null response, the toast and exit.
     */
    class setFeedbackReadAsyncTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... url) {

            return RestService.doGet(url[0]);

        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(JSONObject result) {

            if (result != null) {
                Log.i("JOJO_setFeedbackRead", result.toString());

                try {
                    // The status value is parsed but not kept; a missing or non-integer status
                    // throws JSONException, which is only printed.
                    result.getInt("status");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DetailNotifyActivity.this.finish();
                        System.exit(0);
                    }
                }, 4000);

            }

        }
    }


    /**
     * Static helpers that resize a bitmap to one target dimension and derive the other from the
     * source aspect ratio.
     */
    private static class BitmapScaler
    {
        // scale and keep aspect ratio
        public static Bitmap scaleToFitWidth(Bitmap b, int width)
        {
            float factor = width / (float) b.getWidth();
            return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
        }


        // scale and keep aspect ratio
        public static Bitmap scaleToFitHeight(Bitmap b, int height)
        {
            // Example: 400x300 fit to height 150 gives factor 0.5 and width (int)(400*0.5) = 200.
            float factor = height / (float) b.getHeight();
            return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factor), height, true);
        }
    }


}

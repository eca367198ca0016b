/*
 * Loads the news list for a fragment: a background task fetches the news JSON and its photos, and
 * the main-thread callback turns the rows into parallel date, title and scaled bitmap arrays for
 * NewsAdapter. The row ids go into stringArrayListGID in the same order, so a click on position i
 * opens DetailNewsActivity with the i-th wn_id. Loading starts when the view is created and again
 * on each swipe refresh, and the loading overlay stays up until the response is handled. A null
 * response shows a toast and, four seconds later, closes the host activity and ends the process.
 */
package com.example.doanotify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.doanotify.Utils.GifImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    /**
     * Replaced by the string resource in onViewCreated before any request is built.
     */
    String doa_webservices = "http://webservices.example:82/webservices/";
    ListView listView;
    /**
     * Index i holds the wn_id of list row i, and clicks read it by position.
     */
    ArrayList<String> stringArrayListGID = new ArrayList<>();
    private Button btnClose;
    FrameLayout lfl_loading;
    SwipeRefreshLayout swipeRefreshLayout;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        doa_webservices = getString(R.string.doa_webservices);

        lfl_loading = view.findViewById(R.id.layoutLoadingContainer);
        GifImageView gifImageView = view.findViewById(R.id.GifImageView);
        gifImageView.setGifImageResource(R.drawable.loading3);

        listView = view.findViewById(R.id.listView1);
        String url = doa_webservices+"doa_news/";
        // Each load needs a new task object, since an AsyncTask instance can be executed only
        // once.
        new getNewsAsyncTask().execute(url);

        swipeRefreshLayout = view.findViewById(R.id.nu_swipe);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lfl_loading.setVisibility(View.VISIBLE);

                String url = doa_webservices + "doa_news/";
                new getNewsAsyncTask().execute(url);

                // The swipe spinner stops at once; the overlay made visible above marks the load
                // until onPostExecute hides it.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void createListNews(String[] strDate,String[] strName,Bitmap[] bitmaps)
    {
        // Each load swaps in a new adapter and registers the click listener again, replacing the
        // previous ones.
        NewsAdapter adapter = new NewsAdapter(getContext(), strName,bitmaps, strDate);
        listView.setAdapter(adapter);

        AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(),DetailNewsActivity.class);
                // The id list is read at click time, so it must match the adapter currently set on
                // the list.
                intent.putExtra("wn_id",stringArrayListGID.get(position));
                startActivity(intent);
            }
        };
        listView.setOnItemClickListener(mMessageClickedHandler);
    }

    /**
     * The request and the rows' images run in doInBackground. onPostExecute runs on the main thread
     * and builds the list, and a null result is treated as a failed connection.
     */
    class getNewsAsyncTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible to the main-thread callback.
         */
        ArrayList<Bitmap> photos;

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = RestService.doGet(params[0]);
            photos = RestService.getBitmaps(json, "wn_photo");
            return json;
        }

        protected void onPostExecute(JSONObject json) {
            if (getActivity() == null) {
                return; // the fragment left its screen (it was turned, say): the new one loads its own list
            }
            if (json!=null)
            {
                Log.i("JOJO_getnews", json.toString());
                try {
                    JSONArray jsonArray = json.getJSONArray("arrayJSON");

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    // Images fill 84% of the screen width; the product is taken before dividing,
                    // so 1080 pixels gives 90720 / 100 = 907.
                    int width = displaymetrics.widthPixels * 84/100;
                    // Each response builds a fresh id list, which replaces the old one only with the
                    // new rows, so ids from an earlier load never line up with new rows.
                    ArrayList<String> stringArrayListNewGID = new ArrayList<>();
                    ArrayList<String> stringArrayListDate = new ArrayList<>();
                    ArrayList<String> stringArrayListName = new ArrayList<>();
                    ArrayList<Bitmap> arrayListImage = new ArrayList<>();

                    // photos.get(i) relies on the background list having an entry for each row; a
                    // shorter list throws IndexOutOfBoundsException, which the JSONException
                    // handler does not catch.
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        stringArrayListNewGID.add(jsonArray.getJSONObject(i).getString("wn_id"));
                        stringArrayListDate.add(jsonArray.getJSONObject(i).getString("create_date"));
                        stringArrayListName.add(jsonArray.getJSONObject(i).getString("wn_title"));

                        // images are downloaded in doInBackground. One that can't be had stays null,
                        // so each row keeps its own image.
                        Bitmap photo = photos.get(i);
                        arrayListImage.add(photo == null ? null : BitmapScaler.scaleToFitWidth(photo, width));
                    }
                    String[] strDate = stringArrayListDate.toArray(new String[stringArrayListDate.size()]);
                    String[] strName =  stringArrayListName.toArray(new String[stringArrayListName.size()]);
                    Bitmap[] bitmaps = arrayListImage.toArray(new Bitmap[arrayListImage.size()]);

                    // Assigned only after the whole loop succeeds, so a JSONException partway
                    // through leaves the old ids paired with the old adapter.
                    stringArrayListGID = stringArrayListNewGID;
                    createListNews(strDate,strName,bitmaps);

                }catch (JSONException e) {
                    e.printStackTrace();
                }
                lfl_loading.setVisibility(View.GONE);
            }
            else
            {
                Toast.makeText(getActivity(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();
                // The Handler binds to the current thread's looper, the main one here since
                // onPostExecute runs there; the overlay is hidden right away while the exit waits
                // 4000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                        System.exit(0);
                    }
                }, 4000);
                lfl_loading.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Static helpers that resize a bitmap to one target side and derive the other side from the
     * source's aspect ratio.
     */
    private static class BitmapScaler
    {
        // scale and keep aspect ratio
        public static Bitmap scaleToFitWidth(Bitmap b, int width)
        {
            // The cast to float avoids integer division; a 600x400 photo fit to width 907 gives a
            // factor of 1.5117 and a height of 604.67, truncated to 604.
            float factor = width / (float) b.getWidth();
            return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
        }


        // scale and keep aspect ratio
        public static Bitmap scaleToFitHeight(Bitmap b, int height)
        {
            // For a 600x400 bitmap and a height of 300 the factor is 0.75, giving a width of 450.
            float factor = height / (float) b.getHeight();
            return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factor), height, true);
        }
    }

}

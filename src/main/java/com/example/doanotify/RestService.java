package com.example.doanotify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web service calls: a GET whose answer is a JSON object, and the photos its rows name. Both
 * download, so they run in doInBackground.
 */
public class RestService {

    /**
     * @return the answer parsed as a JSON object, or null when there is no answer or it is not
     * JSON, which every caller treats as "cannot reach the server"
     */
    public static JSONObject doGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                builder.append(line);
            }
            return new JSONObject(builder.toString());
        } catch (Exception e) {
            Log.e("RestService", url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the photo at key of each row of the answer's arrayJSON, in the rows' order: null for
     * a row whose photo can't be had or is not an image
     */
    public static ArrayList<Bitmap> getBitmaps(JSONObject json, String key) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        JSONArray rows = json == null ? null : json.optJSONArray("arrayJSON");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            bitmaps.add(row == null ? null : getBitmap(row.optString(key)));
        }
        return bitmaps;
    }

    private static Bitmap getBitmap(String url) {
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e("ERROR", url + ": " + e);
            return null;
        }
    }
}

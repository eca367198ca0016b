package com.example.doanotify;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The web service calls: a GET whose answer is a JSON object.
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
}

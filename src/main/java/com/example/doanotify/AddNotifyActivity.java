/*
 * Builds and sends an incident report from the device. The report has a position, a plant type and
 * optional photos. Coordinates come from the fused location client or are typed in, and a web
 * service turns them into district, amphoe and province ids plus an address line. The plant list
 * and the user's registration details are fetched from the same service when the screen opens. On
 * save, the coordinates are looked up again and getPATlatlongAsyncTask hands over to
 * saveDataNotify, which posts the report. When the server answers with a gid, uploadPhoto starts
 * UploadFileToServer, and each upload's onPostExecute starts the next photo until the row list
 * ends and the activity finishes. Photos arrive through onPhotoUriFound, are downscaled and
 * recompressed, and are stored in the app's DCIM folder under their row id.
 */
package com.example.doanotify;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.doanotify.Utils.GifImageView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own LocationListener for GPS updates and as the click listener for the remove icon
 * of every photo row added in onPhotoUriFound.
 */
public class AddNotifyActivity extends CMCameraIntentHelperActivity implements LocationListener, View.OnClickListener{

    LocationManager locationManager ;
    EditText lat_edittext, long_edittext ,detail_edittext ,address_edittext;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Default base path for the report web service. onCreate replaces it with a string resource
     * before any request is built. Request URLs append path segments to it, such as
     * get_tambon_latlng/<long>/<lat>/.
     */
    String doa_webservices="http://services.example:82/webservices/";

    /**
     * Registration details copied from the first row of the check_mobile_register answer, two
     * seconds after it arrives. saveDataNotify writes them into the report JSON exactly as they
     * are, so until the copy runs they go out as empty strings.
     */
    String mr_name="",mr_tel="",mr_card_id="",mr_email="",mr_token="";
    FrameLayout lfl_loading;
    /**
     * Maps a spinner position to the plant's p_id. getPlantAsyncTask fills it, and the last
     * position always maps to "0" for the extra final entry.
     */
    HashMap<Integer,String> spinnerMap = new HashMap<Integer,String>();
    Spinner plantSpinner;

    String locationText = "";
    String locationLatitude ="";
    String locationLongitude ="";

    /**
     * Keys 0, 1 and 2 hold dist_id, amp_id and prov_id from the most recent successful coordinate
     * lookup. saveDataNotify reads them back by the same keys.
     */
    HashMap<Integer,String> patMap = new HashMap<Integer,String>();
    /**
     * Is true only between a press of the save button and the next lookup result. It tells
     * getPATlatlongAsyncTask to go on into saveDataNotify. The map button sets it back to false,
     * so that a plain lookup never saves.
     */
    Boolean saveClick = false;

    //init image layout
    LinearLayout linearLayoutImage;
    /**
     * Goes up by one for every photo taken and never goes down, so row ids and file names stay
     * unique even after rows are removed. The first photo gets id 1.
     */
    int takephoto_count = 0;

    //init folder
    File mediaStorageDir ;

    //init upload progress
    ProgressBar mProgress1;
    TextView mProgress1Txt;
    private AlertDialog dialog;

    /**
     * Index in linearLayoutImage of the photo being uploaded. A value below zero switches the
     * progress labels and the post-execute branch to delete mode.
     */
    private int current_index_upload = 0;
    /**
     * onDestroy walks this list and deletes the entries whose url_path does not parse as a URL.
     */
    private List<Image_Info_Show> image_list_show = new ArrayList<Image_Info_Show>();

    private class Image_Info_Show {
        private String asset_no;
        private String asset_type;
        private String img_no;
        private String url_path;
        private Boolean status_delete;
    }

    /**
     * Sends one photo per instance as a multipart POST, called as execute(gid, imgNo). SERVER_URL
     * and currentFileImage are copied when the instance is constructed, so currentFileImage must
     * already point at the photo before new is called.
     */
    private class UploadFileToServer extends AsyncTask<String, String, String> {
        String resError, inform_id;
        String FILE_UPLOAD_URL = SERVER_URL;
        String imagepath = currentFileImage;
        File sourceFile;
        int totalSize;
        Boolean upload_End = false;

        @Override
        protected void onPreExecute() {
            // setting progress bar to zero
            super.onPreExecute();
            // The progress dialog is built once and then reused for later photos. It is built
            // again only if it is missing or no longer showing.
            if (dialog==null) {
                show_win_upload_progressbar();
            } else if (!dialog.isShowing()){
                show_win_upload_progressbar();
            }

            // The bar and its label are reset for each photo, because the chain reuses one dialog.
            mProgress1.setProgress(0);
            if (current_index_upload>-1) {
                mProgress1Txt.setText("Upload: 0%");
            } else {
                mProgress1Txt.setText("Delete: 0%");
            }

            sourceFile = new File(imagepath);
            // The length is 0 when the file is missing. In that case doInBackground skips the file
            // part and sends only the two text fields.
            totalSize = (int)sourceFile.length();
        }

        @Override
        protected String doInBackground(String... params) {
            // This is a static switch, so it turns off redirect following for every
            // HttpURLConnection in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            // Declare the Boundary String..
            String boundary = "*****";
            // what's in the binary file name
            String fileName = sourceFile.getName();

            // Id for our parsing purposes
            inform_id=params[0];
            HttpURLConnection httpUrlConnection = null;

            String contentDispositionHeader = "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + fileName + "\"\r\n" +
                    "Content-Type: application/octet-stream\r\n" +
                    "Content-Transfer-Encoding: binary\r\n";

            String contentLengthHeader = "Content-length: " + (sourceFile.length() + ("\r\n--" + boundary + "--\r\n").length()) + "\r\n";

            final String CRLF = "\r\n";
            final String DASHDASH = "--";

            String metaHeader = contentDispositionHeader + contentLengthHeader + "\r\n";

            String fileHeader = "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"metadata\"" + "\r\n\r\n" +
                    "\r\n";

            try {
                URL url = new URL(FILE_UPLOAD_URL);
                httpUrlConnection = (HttpURLConnection)url.openConnection();
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

                int metaLength = (fileHeader + metaHeader).length();

                DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

                // The body is written as a gid field from params[0], an img_no field from
                // params[1], then the filUpload file part and a closing boundary. Each part starts
                // with a "--*****" line.
                request.writeBytes(DASHDASH + boundary + CRLF);
                request.writeBytes("Content-Disposition: form-data; name=\"gid\"" + CRLF);
                request.writeBytes("Content-Type: text/plain; charset=UTF-8" + CRLF);
                request.writeBytes(CRLF);
                request.writeBytes(params[0] + CRLF);
                request.writeBytes(DASHDASH + boundary + CRLF);

                //append img_no
                request.writeBytes("Content-Disposition: form-data; name=\"img_no\"" + CRLF);
                request.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
                request.writeBytes(CRLF);
                request.writeBytes(params[1]+"\r\n");

                if (totalSize > 0) {
                    request.writeBytes(DASHDASH + boundary + CRLF );
                    request.writeBytes("Content-Disposition: form-data; name=\"filUpload\";filename=\"" + sourceFile.getAbsolutePath()
                            + "\"\r\n");
                    request.writeBytes(CRLF);

                    FileInputStream fileInputStream = new FileInputStream(sourceFile);
                    int bufferSize;
                    byte[] buffer;
                    // The file is streamed in chunks of at most 256 KB. Each chunk is sized by
                    // what available() reports.
                    int maxBufferSize = 256*1024;
                    int bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    buffer = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    int progress = 0;

                    while (bytesRead > 0) {
                        request.write(buffer, 0, bufferSize);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        // For example, a 307200-byte file: the first read takes 262144 bytes, the
                        // loop writes it, then reads 45056 bytes, so progress is 45056 and
                        // 45056*100/307200 reports 14. Next time available() is 0, so read gets a
                        // size of 0 and returns 0, "100" is sent, and the loop ends.
                        progress += bytesRead; // Here progress is total uploaded bytes

                        if (bytesRead==0) {
                            publishProgress("100"); // sending progress percent to publishProgress
                        } else {
                            publishProgress("" + (int)((progress * 100) / totalSize)); // sending progress percent to publishProgress
                        }
                    }

                    request.writeBytes(CRLF);
                    request.writeBytes(DASHDASH + boundary + DASHDASH + CRLF);
                    fileInputStream.close();
                }

                request.flush();
                request.close();

                // The whole response is joined into one string and parsed as JSON. The server's
                // "Error" text becomes resError, which onPostExecute compares with "Completed.".
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line);
                }
                JSONObject pjson = new JSONObject(builder.toString());
                pjson.get("StatusID");
                resError = pjson.get("Error").toString();

            } catch (Exception exc) {
                resError = exc.toString();
                return resError; // not null: the chain stops and the dialog shows the failure
            } finally {
                if (httpUrlConnection!=null) {
                    httpUrlConnection.disconnect();
                }
            }

            // A null result means the exchange finished without an exception. The chain then moves
            // on to the next photo, even if resError holds a server-side message.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // progress contains percentage, converting to int
            int progressPercentage = Integer.parseInt(progress[0]);

            mProgress1.setProgress(progressPercentage);
            if (current_index_upload>-1) {
                mProgress1Txt.setText("Upload: "+ progress[0] + "%");
            } else {
                mProgress1Txt.setText("Delete: "+ progress[0] + "%");
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (current_index_upload>-1) {
                // Appends the server message and the photo's 1-based position to the current
                // label.
                mProgress1Txt.setText(mProgress1Txt.getText()+" "+resError+" รูปที่ "+(current_index_upload+1));
            } else {
                mProgress1Txt.setText(mProgress1Txt.getText()+" "+resError);
            }
            // Any message other than "Completed." turns the label red, but the chain still
            // continues when result is null.
            if (!"Completed.".equals(resError)) {
                mProgress1Txt.setTextColor(ColorStateList.valueOf(Color.RED));
            }

            if (result==null) {
                if (current_index_upload>-1) {
                    // Moves to the next row. A new task starts only if that row's <id>.jpg file
                    // exists.
                    current_index_upload++;
                    if (current_index_upload < linearLayoutImage.getChildCount()) {
                        View child = linearLayoutImage.getChildAt(current_index_upload);
                        if (child instanceof LinearLayout) {
                            LinearLayout l = (LinearLayout) child;
                            File file = new File(mediaStorageDir + "/" + l.getId() + ".jpg");
                            if (file.exists()) {
                                Log.i("JOJO_image_file", file.getAbsolutePath());
                                // This must be set before the next task is constructed, because
                                // the task copies currentFileImage in its field initializer.
                                currentFileImage = file.getAbsolutePath();
                                new UploadFileToServer().execute(inform_id, String.valueOf(l.getId()));
                            }
                        }
                    } else  {
                        // After the last row, the dialog closes with the success toast at 2 s and
                        // the activity finishes at 4 s. These are two separate delayed posts on
                        // the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "บันทึกแจ้งเเหตุการณ์สำเร็จ", Toast.LENGTH_LONG).show();
                            }
                        }, 2000);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 4000);
                    }
                    lfl_loading.setVisibility(View.GONE);
                } else {
                    // In delete mode the bar is forced to 100%, and the dialog and activity close
                    // after 3 s.
                    mProgress1.setProgress(100);
                    mProgress1Txt.setText("Delete: 100% "+resError);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            finish();
                        }
                    }, 3000);
                }
                lfl_loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both helpers keep the aspect ratio by scaling the other side by the same factor, with
     * filtering on. For example, 4000x3000 scaled to width 1960 gives a factor of 0.49 and a
     * height of 1470.
     */
    private static class BitmapScaler {
        // Scale and maintain aspect ratio given a desired width
        // BitmapScaler.scaleToFitWidth(bitmap, 100);
        public static Bitmap scaleToFitWidth(Bitmap b, int width) {
            float factor = width / (float) b.getWidth();
            return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
        }


        // Scale and maintain aspect ratio given a desired height
        // BitmapScaler.scaleToFitHeight(bitmap, 100);
        public static Bitmap scaleToFitHeight(Bitmap b, int height) {
            float factor = height / (float) b.getHeight();
            return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factor), height, true);
        }
    }

    private String currentFileImage;
    final double MaxPixel = 5312.0;
    /**
     * Replaced in onCreate. It must hold its final value before any UploadFileToServer is built,
     * since each instance copies it on construction.
     */
    private String SERVER_URL = "http://uploads.example/public/uploadFile/uploadFile.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_notify);
        doa_webservices=getString(R.string.doa_webservices);
        SERVER_URL = getString(R.string.doa_uploadfile);

        lfl_loading = findViewById(R.id.layoutLoadingContainer);
        GifImageView gifImageView = findViewById(R.id.GifImageView);
        gifImageView.setGifImageResource(R.drawable.loading3);
        lfl_loading.setVisibility(View.GONE);
        //สร้าง folder
        mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "");
        if (mediaStorageDir.isDirectory()) {
            String[] children = mediaStorageDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(mediaStorageDir, children[i]).delete();
            }
        }

        plantSpinner = findViewById(R.id.dynamic_spinner);

        ImageView btn_mainback = findViewById(R.id.mainback);
        btn_mainback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("JOJO","btn_mainback");
                finish();
            }
        });

        ImageView btn_pickMap = findViewById(R.id.getAddress);
        btn_pickMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("JOJO","btn_getAddress");
                saveClick = false;
                // lat_edittext is assigned further down in onCreate, which works because this runs
                // only on a click. This button only fills the address. saveClick was just cleared,
                // so nothing is saved.
                if (!lat_edittext.getText().toString().equals("") && !long_edittext.getText().toString().equals("")) {
                    if (checkLatLongInExtentThailand(lat_edittext.getText().toString(), long_edittext.getText().toString())) {
                        String url = doa_webservices + "get_tambon_latlng/" + long_edittext.getText() + "/" + lat_edittext.getText() + "/";
                        new getPATlatlongAsyncTask().execute(url);
                    } else  {
                        Toast.makeText(getApplicationContext(),"ตำแหน่งอยู่นอกขอบเขตประเทศไทย",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),"กรุณาระบุข้อมูลพิกัดแผนที่",Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton btn_savenotify = findViewById(R.id.savenotify);
        btn_savenotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("JOJO","btn_savenotify");
                // Saving goes through a fresh coordinate lookup first. getPATlatlongAsyncTask sees
                // saveClick and calls saveDataNotify only if the lookup finds a place.
                saveClick = true;

                if (!lat_edittext.getText().toString().equals("") && !long_edittext.getText().toString().equals("")) {
                    if (checkLatLongInExtentThailand(lat_edittext.getText().toString(), long_edittext.getText().toString())) {
                        lfl_loading.setVisibility(View.VISIBLE);
                        String url = doa_webservices + "get_tambon_latlng/" + long_edittext.getText() + "/" + lat_edittext.getText() + "/";
                        new getPATlatlongAsyncTask().execute(url);
                    } else  {
                        Toast.makeText(getApplicationContext(),"ตำแหน่งอยู่นอกขอบเขตประเทศไทย",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),"กรุณาระบุข้อมูลพิกัดแผนที่",Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton btn_camera = findViewById(R.id.takephoto);
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("JOJO","btn_takephoto");
                // MaxPixel is passed unchanged to the camera helper.
                startCameraIntent(MaxPixel);
            }
        });

        // init
        lat_edittext = findViewById(R.id.editText);
        long_edittext = findViewById(R.id.editText2);
        detail_edittext = findViewById(R.id.editText3);
        address_edittext = findViewById(R.id.editText4);
        linearLayoutImage = findViewById(R.id.linearLayoutImage);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // If there is a cached last location, it fills both coordinate fields and at once starts
        // the address lookup. The location is null when no fix is cached, and then only a toast is
        // shown.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {

                            lat_edittext.setText(""+location.getLatitude());
                            long_edittext.setText(""+location.getLongitude());
                            if (checkLatLongInExtentThailand(lat_edittext.getText().toString(), long_edittext.getText().toString())) {
                                String url = doa_webservices + "get_tambon_latlng/" + long_edittext.getText() + "/" + lat_edittext.getText() + "/";
                                new getPATlatlongAsyncTask().execute(url);
                            } else  {
                                Toast.makeText(getApplicationContext(),"ตำแหน่งอยู่นอกขอบเขตประเทศไทย",Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),"ไม่พบตำแหน่งปัจจุบัน",Toast.LENGTH_LONG).show();
                        }
                    }
                });


        // get data
        String url = doa_webservices + "check_mobile_register/"+FirebaseInstanceId.getInstance().getToken();
        // The Firebase instance token identifies the device. The answer fills the mr_*
        // registration fields used in the report.
        new checkregisterAsyncTask().execute(url);

        // get plant
        new getPlantAsyncTask().execute(doa_webservices + "get_plant/");

    }

    @Override
    public void onClick(View v) {

        Log.i("JOJO_onClick", String.valueOf(v.getId()));
        // The remove icon carries the same id as its row, so matching ids finds the row. The row's
        // stored <id>.jpg is then deleted with it, and the loop stops at the first match.
        for (int i = 0; i < linearLayoutImage.getChildCount(); i++) {
            View child = linearLayoutImage.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout l = (LinearLayout) child;
                if (l.getId() == v.getId()) {
                    linearLayoutImage.removeView(l);
                    File file = new File(mediaStorageDir + "/" + l.getId() + ".jpg");
                    if (file.exists()) {
                        file.delete();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Asks for GPS updates every 2 s or 5 m, which go to onLocationChanged. A SecurityException
     * from a missing permission is caught and only logged.
     */
    private void getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  2000L, 5f, this);
        }
        catch(SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the report only when a plant id and all four text fields are non-empty, and otherwise
     * shows a toast. The JSON is built by joining strings. Only the detail text goes through
     * JSONObject.quote, and the other values are placed between quotes as they are.
     */
    private void saveDataNotify(){
        String p_name = plantSpinner.getSelectedItem().toString();
        int key = plantSpinner.getSelectedItemPosition();
        // The spinner's selected position is the key into spinnerMap, so the spinner must already
        // have been filled by getPlantAsyncTask.
        String p_id = spinnerMap.get(key);
        if (!p_id.equals("") && !detail_edittext.getText().toString().equals("") && !lat_edittext.getText().toString().equals("") && !long_edittext.getText().toString().equals("") && !address_edittext.getText().toString().equals(""))   {
            String json_string = "{\"pi_card_id\":\""+mr_card_id+"\"";
            json_string += ",\"pi_fullname\":\""+mr_name+"\"";
            json_string += ",\"pi_email\":\""+mr_email+"\"";
            json_string += ",\"pi_tel\":\""+mr_tel+"\"";
            json_string += ",\"pi_detail\":"+JSONObject.quote(detail_edittext.getText().toString());
            json_string += ",\"pi_lat\":\""+lat_edittext.getText().toString()+"\"";
            json_string += ",\"pi_long\":\""+long_edittext.getText().toString()+"\"";
            // prov_id, amp_id and dist_id come from keys 2, 1 and 0, as stored by the latest
            // successful lookup.
            json_string += ",\"prov_id\":\""+patMap.get(2)+"\"";
            json_string += ",\"amp_id\":\""+patMap.get(1)+"\"";
            json_string += ",\"dist_id\":\""+patMap.get(0)+"\"";
            json_string += ",\"mr_token\":\""+mr_token+"\"";
            json_string += ",\"p_id\":\""+p_id+"\"}";

            // The whole JSON text is URL-encoded and passed as the json query parameter.
            String url = doa_webservices + "set_notify_data/?json="+ URLEncoder.encode(json_string);
            new addNotifyAsyncTask().execute(url);
        } else {
            Toast.makeText(getApplicationContext(),"กรุณาระบุข้อมูลให้ครบทุกช่อง",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the set_notify_data answer two seconds after it arrives. On status 1, a data object
     * with a gid starts the photo chain if any rows exist, and otherwise shows a toast and
     * finishes after 2 s. A null answer shows a toast, then finishes and exits at 4 s.
     */
    class addNotifyAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return RestService.doGet(params[0]);
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final JSONObject jsonObject) {

            if (jsonObject != null) {
                Log.i("JOJO_addNotify", jsonObject.toString());
                try {
                    // A missing status key throws here, which is caught below, so nothing further
                    // happens and the loading overlay stays as it was.
                    int regis_status = jsonObject.getInt("status");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (regis_status ==1) {
                                JSONObject post_obj = null;
                                try {
                                    post_obj = jsonObject.getJSONObject("data");
                                    if (post_obj!=null) {
                                        if (linearLayoutImage.getChildCount()>0) {

                                            String inform_id = post_obj.getString("gid");

                                            uploadPhoto(inform_id);

                                        } else {
                                            Toast.makeText(getApplicationContext(), "บันทึกแจ้งเเหตุการณ์สำเร็จ", Toast.LENGTH_LONG).show();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            }, 2000);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }  else {
                                Toast.makeText(getApplicationContext(),"ไม่สามารถแจ้งเเหตุการณ์ได้",Toast.LENGTH_LONG).show();
                            }
                        }
                    }, 2000);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(getApplicationContext(),"ไม่สามารถติดต่อ server ได้",Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        // System.exit ends the whole app process, not only this activity.
                        System.exit(0);
                    }
                }, 4000);
                lfl_loading.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Resolves coordinates to a place. It expects status 1 and a data array, and reads only the
     * first element.
     */
    class getPATlatlongAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return RestService.doGet(params[0]);
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final JSONObject jsonObject) {

            if (jsonObject != null) {
                Log.i("JOJO_getPATlatlong", jsonObject.toString());
                try {
                    int permit = jsonObject.getInt("status");
                    if (permit == 1) {
                        JSONArray json_array = jsonObject.getJSONArray("data");
                        String p_info[] = new String[3];
                        if (json_array.length()>0) {
                            // Ids go into patMap for saveDataNotify. The display names go into
                            // p_info for the address line.
                            patMap.put(0,json_array.getJSONObject(0).getString("dist_id"));
                            p_info[0] = json_array.getJSONObject(0).getString("name_t");
                            patMap.put(1,json_array.getJSONObject(0).getString("amp_id"));
                            p_info[1] = json_array.getJSONObject(0).getString("amp_name");
                            patMap.put(2,json_array.getJSONObject(0).getString("prov_id"));
                            p_info[2] = json_array.getJSONObject(0).getString("prov_name");

                            // The address is written as the tambon, amphoe and province names,
                            // each after its short Thai prefix.
                            address_edittext.setText("ต."+p_info[0]+" อ." + p_info[1]+" จ."+p_info[2]);

                            // The flag is cleared before saving, so a later lookup without a save
                            // press does not send the report again.
                            if (saveClick){
                                saveClick = false;
                                saveDataNotify();
                            }

                        } else {
                            // An empty result clears the address, so saveDataNotify's non-empty
                            // check would refuse the report.
                            address_edittext.setText("");
                            Toast.makeText(getApplicationContext(),"ไม่พบข้อมูลสถานที่",Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),"ไม่พบข้อมูลสถานที่",Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The loading overlay is hidden after both a parsed answer and a JSON error.
                lfl_loading.setVisibility(View.GONE);

            } else {
                Toast.makeText(getApplicationContext(),"ไม่สามารถติดต่อ server ได้",Toast.LENGTH_LONG).show();
                lfl_loading.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Fills the plant spinner from arrayJSON and adds one extra final entry. For example, with 3
     * plants, positions 0 to 2 map to their p_id values and position 3 maps to "0" under the label
     * "อื่นๆ".
     */
    class getPlantAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return RestService.doGet(params[0]);
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final JSONObject jsonObject) {

            if (jsonObject != null) {
                Log.i("JOJO_getPlantAsyncTask", jsonObject.toString());
                try {
                    // get p_id
                    JSONArray json_array = jsonObject.getJSONArray("arrayJSON");
                    // The array has one slot more than the server list, to hold the extra final
                    // entry.
                    String[] json_name = new String[json_array.length()+1];
                    for(int i = 0; i < json_array.length(); i++){
                        spinnerMap.put(i,json_array.getJSONObject(i).getString("p_id"));
                        json_name[i] = json_array.getJSONObject(i).getString("p_name");
                    }
                    spinnerMap.put(json_name.length-1,"0");
                    json_name[json_name.length-1] = "อื่นๆ";

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                            AddNotifyActivity.this,
                            android.R.layout.simple_spinner_item, json_name);

                    // specify the layout for the drop-down list items when the spinner is opened
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    plantSpinner.setAdapter(spinnerArrayAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(getApplicationContext(),"ไม่สามารถติดต่อ server ได้",Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        System.exit(0);
                    }
                }, 4000);
            }

        }
    }

    /**
     * Loads the registration details for this device. The first data row is copied into the mr_*
     * fields only on status 1, and only after a 2 s delay. A null answer shows a toast, then
     * finishes and exits the process at 4 s.
     */
    class checkregisterAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return RestService.doGet(params[0]);
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final JSONObject jsonObject) {

            if (jsonObject != null) {
                Log.i("JOJO_checkregister", jsonObject.toString());
                try {
                    int regis_status = jsonObject.getInt("status");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (regis_status ==1) {
                                try {
                                    JSONArray registerArray = jsonObject.getJSONArray("data");
                                    mr_name = registerArray.getJSONObject(0).getString("mr_name");
                                    mr_tel = registerArray.getJSONObject(0).getString("mr_tel");
                                    mr_card_id = registerArray.getJSONObject(0).getString("mr_card_id");
                                    mr_email = registerArray.getJSONObject(0).getString("mr_email");
                                    mr_token = registerArray.getJSONObject(0).getString("mr_token");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 2000);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                lfl_loading.setVisibility(View.GONE);

            } else {
                Toast.makeText(getApplicationContext(),"ไม่สามารถติดต่อ server ได้",Toast.LENGTH_LONG).show();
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

    /**
     * Checks a rectangle of latitude 5.613 to 20.465 and longitude 97.343 to 105.637, not the
     * actual border. For example, "13.75" and "100.5" give true, while a field that holds only "-"
     * fails to parse and gives false.
     */
    private Boolean checkLatLongInExtentThailand(String latitudeTxt, String longitudeTxt) {
        Boolean inThailand = false;
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(latitudeTxt);
            longitude = Double.parseDouble(longitudeTxt);
        } catch (NumberFormatException e) { // a partly typed coordinate, such as "-", is no position
            return inThailand;
        }

        if (longitude >= 97.3433584709224 && longitude <= 105.636964517843 && latitude >= 5.61303787304103 && latitude <= 20.4650738151301 ) {
            inThailand = true;
        }

        return inThailand;
    }

    /**
     * Starts the upload with the first row whose file exists, records that row's index in
     * current_index_upload, and returns. UploadFileToServer.onPostExecute then walks the rest. If
     * no row has a file, nothing is started.
     */
    private void uploadPhoto(String gid){
        for (int i = 0; i < linearLayoutImage.getChildCount(); i++) {
            View child = linearLayoutImage.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout l = (LinearLayout) child;
                File file = new File(mediaStorageDir + "/" + l.getId() + ".jpg");
                if(file.exists()) {
                    Log.i("JOJO_image_file", file.getAbsolutePath());

                    // the remaining photos are uploaded one after another from onPostExecute
                    current_index_upload = i;
                    currentFileImage = file.getAbsolutePath();
                    new UploadFileToServer().execute(gid, String.valueOf(l.getId()));
                    return;
                }
            }
        }
    }

    /**
     * Re-encodes the image at from as a JPEG at quality 80, writes it to to, and then deletes the
     * original file.
     */
    public static void ResizeImages(String from,String to) throws IOException {
        Bitmap myBitmap = BitmapFactory.decodeFile(from);
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpegStream);
        File sourceFile = new File(to);
        sourceFile.createNewFile();
        FileOutputStream fo = new FileOutputStream(sourceFile);
        fo.write(jpegStream.toByteArray());
        fo.close();

        File file_del = new File(from);
        file_del.delete();
    }

    /**
     * Entries whose url_path parses as a URL are left alone. Any other path is treated as a local
     * file and deleted if it exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();     // Always call the superclass
        for (Image_Info_Show image: image_list_show) {
            String imagepath_url = image.url_path;
            URL url = null;
            try {
                url = new URL(imagepath_url);
            } catch (MalformedURLException e) {
                // not a URL, so it is a local file
                File filename = new File(imagepath_url);
                if (filename.exists()) {
                    filename.delete();
                }
            }

        }
    }

    /**
     * Caps the longer side below 2000 pixels, adds a preview row with a remove icon, and then
     * saves the image as a JPEG under 300 KB in mediaStorageDir.
     */
    @Override
    protected void onPhotoUriFound( Uri photoUri, Bitmap photo, String path ) {
        super.onPhotoUriFound(photoUri, photo, path);

        int originWidth = photo.getWidth();
        int originHeight = photo.getHeight();
        Bitmap bitmap;
        //scale
        if (originWidth>=originHeight) {
            // The step is 1% of the long side. For example, a width of 4000 gives a step of 40,
            // and 51 steps bring it to 1960. Whenever the loop runs the step is at least 20, so
            // the loop always ends.
            int step = originWidth/100;
            while (originWidth>=2000) {
                originWidth -= step;
            }
            bitmap = BitmapScaler.scaleToFitWidth(photo, originWidth);
        } else {
            int step = originHeight/100;
            while (originHeight>=2000) {
                originHeight -= step;
            }
            bitmap = BitmapScaler.scaleToFitHeight(photo, originHeight);
        }

        // add new photo
        takephoto_count++;
        LinearLayout linearLayout= new LinearLayout(this);
        // The row, its remove icon and its stored file all share this id. That link is how onClick
        // and the upload find one another.
        linearLayout.setId(takephoto_count);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(0, 0, 0, 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(params);

        DisplayMetrics metrics = new DisplayMetrics() ;
        getWindowManager().getDefaultDisplay().getMetrics(metrics) ;
        // The preview is drawn at 90% of the screen width. This only changes what is shown, not
        // the stored file.
        int imageWidth = metrics.widthPixels * 90/100;

        ImageView imageView = new ImageView(this); //Create runtime image
        imageView.setImageBitmap(BitmapScaler.scaleToFitWidth(bitmap,imageWidth));

        ImageView remove_imageView= new ImageView(this); //Create runtime image
        remove_imageView.setImageResource(R.drawable.ic_remove_circle_red_24dp);
        remove_imageView.setId(takephoto_count);
        // The activity's onClick handles removal, matching this icon's id to its row.
        remove_imageView.setOnClickListener(this);

        linearLayout.addView(imageView); //Add image to the linearlayout
        linearLayout.addView(remove_imageView); //Add image to the linearlayout
        linearLayoutImage.addView(linearLayout);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        //compression
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] jpgByteArray = stream.toByteArray();
        // Sizes are counted in thousands of bytes, so the limit of 300 means 300,000 bytes.
        long filesize = jpgByteArray.length/1000;

        // lower the JPEG quality until the file is below 300 KB
        while (filesize >= 300) {
            quality = quality - 5;
            ByteArrayOutputStream stream_compress = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream_compress);
            jpgByteArray = stream_compress.toByteArray();
            filesize = jpgByteArray.length/1000;
        }

        File srcFile = new File(path);
        // The suffix includes the dot and comes from the camera file's path, for example ".jpg".
        // The upload and remove steps look the file up as <id>.jpg.
        String suffix = srcFile.getAbsolutePath().substring(srcFile.getAbsolutePath().lastIndexOf("."));
        File file2 = new File(mediaStorageDir+"/"+takephoto_count+suffix);
        try {
            file2.createNewFile();
            FileOutputStream fos = new FileOutputStream(file2);
            fos.write(jpgByteArray);
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // The camera's original file is deleted only after the compressed copy has been written.
        if (srcFile.exists() && srcFile.delete()) {
            Log.d("Delete_Photo", path);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the latest GPS fix as strings, both as one "lat,long" text and as separate
        // fields.
        locationText = location.getLatitude()+","+location.getLongitude();
        locationLatitude = ""+location.getLatitude();
        locationLongitude = ""+location.getLongitude();

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Builds the upload dialog and sets mProgress1 and mProgress1Txt, which the upload task writes
     * to. It must therefore run before any progress update, which onPreExecute ensures. The dialog
     * cannot be dismissed by tapping outside it.
     */
    public void show_win_upload_progressbar() {
        LayoutInflater inflater = getLayoutInflater();
        View progressView = inflater.inflate(R.layout.download_progressbar, null);
        mProgress1Txt = progressView.findViewById(R.id.progressTxt1);
        mProgress1 = progressView.findViewById(R.id.progress1);

        AlertDialog.Builder builder = new AlertDialog.Builder(AddNotifyActivity.this);
        builder.setView(progressView);
        builder.setCancelable(false);

        builder.setNegativeButton("ยกเลิก",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Splits the label at the first colon. For example, "Upload: 40%" gives
                        // the token "Upload".
                        StringTokenizer st = new StringTokenizer(mProgress1Txt.getText().toString(), ":");
                        String gid = st.nextToken();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }
}

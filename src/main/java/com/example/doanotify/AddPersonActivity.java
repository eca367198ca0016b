/*
 * Registers this device's push token with the web service: the form's name, phone and join-code
 * fields are checked, the values are packed into one JSON object, and that JSON is sent as a URL
 * query parameter by a background task. The reply's status then decides between a toast and a
 * timed jump to AddNotifyActivity, or an error toast with the loading overlay hidden. A second
 * button asks the service to issue a confirmation code for the same token. Both tasks read the
 * base URL and share the loading overlay field set up in onCreate. If the server cannot be
 * reached, either task closes the screen and ends the process after a delay.
 */
package com.example.doanotify;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.doanotify.Utils.GifImageView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPersonActivity extends AppCompatActivity {
    /**
     * Loading overlay that covers the form while a registration request is pending; it is shown
     * only by the register button and hidden again on every failure path.
     */
    FrameLayout lfl_loading;
    /**
     * onCreate replaces this default with a string resource before any click can build a URL.
     * Paths are appended directly, so the value must end with a slash.
     */
    String doa_webservices = "http://doanotify-api.example:82/webservices/";   // web service url
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_person);
        doa_webservices=getString(R.string.doa_webservices);
        lfl_loading=findViewById(R.id.layoutLoadingContainer);
        GifImageView gifloading = findViewById(R.id.GifImageView);
        gifloading.setGifImageResource(R.drawable.loading3);
        lfl_loading.setVisibility(View.GONE);
        ImageView btn_mainback=findViewById(R.id.mainback);
        btn_mainback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("JOJO", "btn_mainback");
                AddPersonActivity.this.finish();
            }
        });
        ImageView btn_addperson=findViewById(R.id.addperson);
        btn_addperson.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("JOJO", "btn_addperson");
                // Read at click time, so this is null until Firebase has issued a token.
                String iid=FirebaseInstanceId.getInstance().getToken();
                EditText eName=findViewById(R.id.EditTextName1); //ชื่อ-สกุล
                EditText eCardId=findViewById(R.id.EditTextName2); //ยืนยันตัวตน
                EditText eTel=findViewById(R.id.EditTextName3);
                EditText eEmail=findViewById(R.id.EditTextEmail);
                EditText eCodeJoin=findViewById(R.id.EditTextConfirmRegis);
                // Checks run in this order: name, phone, join code, then token. Only the first
                // failure gets a toast and focus. Card id and email are optional and are sent as
                // empty strings.
                if(eName.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "กรุณาระบุชื่อ-สกุล", Toast.LENGTH_LONG).show();
                    eName.requestFocus();
                } else if(eTel.getText().toString().isEmpty()){
                    Toast.makeText(getApplicationContext(), "กรุณาระบุเบอร์ติดต่อ", Toast.LENGTH_LONG).show();
                    eTel.requestFocus();
                } else if(eCodeJoin.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "กรุณาระบุรหัสยืนยันการลงทะเบียน", Toast.LENGTH_LONG).show();
                    eCodeJoin.requestFocus();
                } else if (iid == null) { // no push token yet: the phone would be registered as "null"
                    Toast.makeText(getApplicationContext(), "ยังไม่พร้อมรับการแจ้งเตือน กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_LONG).show();
                } else {
                    lfl_loading.setVisibility(View.VISIBLE);
                    // values are quoted so user input cannot break the JSON structure
                    String jsontext="{\"mr_token\":" + JSONObject.quote(iid);
                    jsontext += ",\"mr_name\":"+ JSONObject.quote(eName.getText().toString());
                    jsontext += ",\"mr_tel\":"+ JSONObject.quote(eTel.getText().toString());
                    jsontext += ",\"mr_card_id\":"+ JSONObject.quote(eCardId.getText().toString());
                    jsontext += ",\"mr_confirm_id\":"+ JSONObject.quote(eCodeJoin.getText().toString());
                    jsontext += ",\"mr_email\":"+ JSONObject.quote(eEmail.getText().toString()) + "}";
                    final String strURL = doa_webservices + "register_mobile/?json="
                            + URLEncoder.encode(jsontext);
                    // doInBackground runs the GET off the main thread, and onPostExecute handles
                    // the reply back on it.
                    new addPersonAsyncTask().execute(strURL);
                }
            }
        });
        Button btn_getcode=findViewById(R.id.btn_getcode);
        btn_getcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String iid=FirebaseInstanceId.getInstance().getToken();
                if (iid == null) { // no push token yet: the code would be issued to "null"
                    Toast.makeText(getApplicationContext(), "ยังไม่พร้อมรับการแจ้งเตือน กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_LONG).show();
                    return;
                }
                // The token goes in the URL path, so the service ties the requested code to this
                // device.
                final String strURL = doa_webservices + "get_token_confirm/" + iid;
                new getTokenConfirmAsyncTask().execute(strURL);
            }
        });
    }
    /**
     * Sends the registration request and turns the reply into user feedback and navigation.
     */
    class addPersonAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... urls) {
            // A null return is treated below as "server unreachable", and a JSON object is treated
            // as a reply to inspect.
            return RestService.doGet(urls[0]);
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                Log.i("JOJO_addPerson", result.toString());
                try {
                    // getInt throws JSONException if status is missing or not numeric, and the
                    // catch treats that as a failed registration. Only a value of 1 counts as
                    // success.
                    int regis_status = result.getInt("status");
                    // Success waits 2000 ms here plus 2000 ms below, so the next screen opens
                    // about 4 seconds after the reply. Failure shows its toast and hides the
                    // overlay after the first 2000 ms.
                    new Handler().postDelayed(new Runnable() { // delay loading gif: it stays until the screen closes or the failure shows
                        @Override
                        public void run() {
                            if (regis_status == 1){
                                Toast.makeText(getApplicationContext(), "ลงทะเบียนสำเร็จ", Toast.LENGTH_LONG).show();
                                new Handler().postDelayed(new Runnable() { // delay
                                    @Override
                                    public void run() {
                                        // Finishing this screen before starting AddNotifyActivity
                                        // keeps the form off the back stack.
                                        finish();
                                        Intent intent = new Intent(AddPersonActivity.this, AddNotifyActivity.class);
                                        startActivity(intent);
                                    }
                                }, 2000);
                            } else{
                                Toast.makeText(getApplicationContext(), "ไม่สามารถลงทะเบียนได้", Toast.LENGTH_LONG).show();
                                lfl_loading.setVisibility(View.GONE);
                            }
                        }
                    }, 2000);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "ไม่สามารถลงทะเบียนได้", Toast.LENGTH_LONG).show();
                    lfl_loading.setVisibility(View.GONE);
                }
            } else {    // ไม่สามารถติดต่อ server ได้
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() { // delay loading gif
                    @Override
                    public void run() {
                        finish();
                        // The whole process is ended 4000 ms after the toast, not just this
                        // activity.
                        System.exit(0);
                    }
                }, 4000);
                // Runs right away, so the overlay is gone while the toast shows and the shutdown
                // waits.
                lfl_loading.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Requests a confirmation code. Only a null reply is acted on, with the same toast and delayed
     * process exit as registration.
     */
    class getTokenConfirmAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... urls) {
            // Uses the same RestService call as registration, so null again means the server could
            // not be reached.
            return RestService.doGet(urls[0]);
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {    // ไม่สามารถติดต่อ server ได้
                Toast.makeText(getApplicationContext(), "ไม่สามารถติดต่อ server ได้", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() { // delay loading gif
                    @Override
                    public void run() {
                        finish();
                        System.exit(0);
                    }
                }, 4000);
            }
        }
    }
}

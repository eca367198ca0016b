/*
 * Robolectric tests that drive the app's screens by filling fields and clicking buttons, then
 * check the latest toast, whether the activity is finishing, and what the harness's `service`
 * object holds afterwards. Answers from the service arrive asynchronously, so after a click that
 * reaches the network each test polls with `until` before it asserts. Several tests build records
 * first, through `report(...)` or `service.uploads`, and then open a screen that reads them.
 */
package com.example.doanotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AppHarness {

    /**
     * `performClick` runs the listener at once, so a check that fails on the spot has already
     * shown its toast when this returns. If a click shows no toast, the text of the earlier toast
     * comes back instead, so each assertion relies on its click showing a new one.
     */
    static String toastAfterClick(View button) {
        button.performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerNeedsNameTelAndTheIssuedCode() throws Exception {
        AddPersonActivity person = Robolectric.buildActivity(AddPersonActivity.class).setup().get();
        View send = person.findViewById(R.id.addperson);
        // All fields start empty, and each later step fills one more field, so the test proves the
        // order of the checks: name first, then telephone, then code.
        assertEquals("กรุณาระบุชื่อ-สกุล", toastAfterClick(send));
        ((EditText) person.findViewById(R.id.EditTextName1)).setText("สมชาย ใจดี");
        assertEquals("กรุณาระบุเบอร์ติดต่อ", toastAfterClick(send));
        ((EditText) person.findViewById(R.id.EditTextName3)).setText("0812345678");
        assertEquals("กรุณาระบุรหัสยืนยันการลงทะเบียน", toastAfterClick(send));

        ((EditText) person.findViewById(R.id.EditTextConfirmRegis)).setText("123");
        // The service never issued "123", so registration is refused. The screen stays open, and
        // the service's check for this token answers status 0, which shows no member was stored.
        send.performClick();
        until(() -> "ไม่สามารถลงทะเบียนได้".equals(ShadowToast.getTextOfLatestToast()), 100);
        assertFalse(person.isFinishing());
        assertEquals(0, RestService.doGet(webservices() + "check_mobile_register/" + token()).getInt("status"));

        setToken(null); // not yet issued: neither a code nor a registration is asked for
        assertEquals("ยังไม่พร้อมรับการแจ้งเตือน กรุณาลองใหม่อีกครั้ง", toastAfterClick(person.findViewById(R.id.btn_getcode)));
        assertEquals("ยังไม่พร้อมรับการแจ้งเตือน กรุณาลองใหม่อีกครั้ง", toastAfterClick(send));
    }

    @Test
    public void reportNeedsCoordinatesInThailandWithATambonAndEveryField() throws Exception {
        AddNotifyActivity notify = Robolectric.buildActivity(AddNotifyActivity.class).setup().get();
        Spinner plants = notify.findViewById(R.id.dynamic_spinner);
        // Waits until the plant list has filled the spinner, so later clicks see a loaded screen.
        until(() -> plants.getAdapter() != null);
        View pin = notify.findViewById(R.id.getAddress);
        View save = notify.findViewById(R.id.savenotify);
        EditText lat = notify.findViewById(R.id.editText);
        EditText lng = notify.findViewById(R.id.editText2);
        // With both coordinates empty, the pin button and the save button reject with the same
        // toast.
        assertEquals("กรุณาระบุข้อมูลพิกัดแผนที่", toastAfterClick(pin));
        assertEquals("กรุณาระบุข้อมูลพิกัดแผนที่", toastAfterClick(save));

        // A latitude of 35.68 with longitude 139.69 lies outside Thailand. The text "-" cannot be
        // parsed as a number, yet it gives the same out-of-Thailand toast from both buttons.
        for (String latitude : new String[]{"35.68", "-"}) {
            lat.setText(latitude);
            lng.setText("139.69");
            assertEquals("ตำแหน่งอยู่นอกขอบเขตประเทศไทย", toastAfterClick(pin));
            assertEquals("ตำแหน่งอยู่นอกขอบเขตประเทศไทย", toastAfterClick(save));
        }

        // The point 15.0, 100.0 passes the Thailand check, but no tambon area in the service's
        // data contains it, so the lookup answers status 0 and the app shows the place-not-found
        // toast.
        lat.setText("15.0");
        lng.setText("100.0");
        pin.performClick();
        until(() -> "ไม่พบข้อมูลสถานที่".equals(ShadowToast.getTextOfLatestToast()));

        // The point 18.8, 98.97 lies in a tambon area. Save therefore fills `editText4` with the
        // tambon, amphoe and province names, then still refuses because other fields are empty.
        lat.setText("18.8");
        lng.setText("98.97");
        save.performClick();
        until(() -> "กรุณาระบุข้อมูลให้ครบทุกช่อง".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ต.ช้างเผือก อ.เมืองเชียงใหม่ จ.เชียงใหม่", ((EditText) notify.findViewById(R.id.editText4)).getText().toString());
        // No row was added to reports, so the refusal came before any report was sent.
        assertEquals(0, service.data.getJSONArray("reports").length());
    }

    @Test
    public void aPhotoThatFailsToUploadIsNotReportedAsSaved() throws Exception {
        AddNotifyActivity notify = Robolectric.buildActivity(AddNotifyActivity.class).setup().get();
        until(() -> ((Spinner) notify.findViewById(R.id.dynamic_spinner)).getAdapter() != null);
        ((EditText) notify.findViewById(R.id.editText)).setText("13.85");
        ((EditText) notify.findViewById(R.id.editText2)).setText("100.55");
        ((EditText) notify.findViewById(R.id.editText3)).setText("ใบเหลือง");
        JobsTest.takePhoto(notify);
        notify.findViewById(R.id.savenotify).performClick();
        // Waits until the report row is stored before stopping the service. This way only the
        // photo upload that follows fails, not the report itself.
        until(() -> service.data.getJSONArray("reports").length() == 1);
        service.stop();
        until(() -> ShadowDialog.getLatestDialog() != null, 100);
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.progressTxt1);
        // The progress dialog's text shows the upload's `ConnectException`.
        until(() -> progress.getText().toString().contains("ConnectException"));
        // Runs the main looper 4 seconds ahead so that any delayed finish or success toast would
        // already have happened.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(notify.isFinishing());
        assertNotEquals("บันทึกแจ้งเเหตุการณ์สำเร็จ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAnUnreadAnswerIsMarkedRead() throws Exception {
        JSONObject report = report("1", "null", "N");
        DetailNotifyActivity detail = Robolectric.buildActivity(DetailNotifyActivity.class,
                new Intent().putExtra("gid", "1").putExtra("unread", "0")).setup().get();
        // The loading container goes to GONE once the detail has loaded, and only then are the
        // fields checked.
        until(() -> detail.findViewById(R.id.layoutLoadingContainer).getVisibility() == View.GONE);
        // With the answer given as the string "null", the answer field stays empty and `pi_read`
        // stays "N", so a report with no answer is not marked read.
        assertEquals("", ((EditText) detail.findViewById(R.id.editText31)).getText().toString());
        assertEquals("N", report.getString("pi_read"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: null for what is not an image
    public void aPhotoThatIsNotAnImageIsLeftOut() throws Exception {
        report("2", "ให้พ่นสารป้องกันเชื้อรา", "N");
        // Stores three bytes that are not an image as photo 1 of report 2. Decoding them gives
        // null, so no view is added and the image layout keeps 0 children.
        service.uploads.put("2", new TreeMap<>(Map.of(1, new byte[]{1, 2, 3})));
        DetailNotifyActivity detail = Robolectric.buildActivity(DetailNotifyActivity.class,
                new Intent().putExtra("gid", "2").putExtra("unread", "0")).setup().get();
        until(() -> detail.findViewById(R.id.layoutLoadingContainer).getVisibility() == View.GONE);
        assertEquals(0, ((LinearLayout) detail.findViewById(R.id.linearLayoutImage)).getChildCount());
    }

    @Test
    public void theBackImageClosesEachScreen() {
        // One Intent carries every extra that any of these screens reads, so each screen can be
        // set up with the same extras.
        Intent extras = new Intent().putExtra("wn_id", "1").putExtra("gid", "1").putExtra("unread", "0").putExtra("pda_id", "1");
        for (Class<? extends Activity> screen : Arrays.asList(DetailNewsActivity.class, AddPersonActivity.class, AddNotifyActivity.class,
                FeedbackActivity.class, DetailNotifyActivity.class, Plantwarning.class, PlantwarningDetail.class)) {
            Activity activity = Robolectric.buildActivity(screen, extras).setup().get();
            activity.findViewById(R.id.mainback).performClick();
            // The screen's class name is the failure message, which tells which screen did not
            // finish on its back image.
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }

    @Test
    public void noAnswerFromTheServiceGivesItsToast() throws Exception {
        // The service is stopped before `MainActivity` starts, so the screen's first request fails
        // and it shows its cannot-reach-server toast.
        service.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> "ไม่สามารถติดต่อ server ได้".equals(ShadowToast.getTextOfLatestToast()));
    }
}

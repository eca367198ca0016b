/*
 * Drives each screen through Robolectric against the DoaWebService that AppHarness starts. Tests
 * build an activity, then either wait for its background answers with until() or hold them with
 * holdRequests(), and check the views it shows and the records the service keeps. Some tests
 * change service.data or call RestService directly to set up or confirm what a screen sent. Clicks
 * are checked by the intent they started, read with started() or turned into the next screen with
 * opened().
 */
package com.example.doanotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** One test a job of PROJECT.md, each against the web service stand-in. */
public class JobsTest extends AppHarness {

    /**
     * Reads a TextView's text by id; the view must exist and be a TextView, or the cast fails.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsNewsAndOpensEachScreen() throws Exception {
        // Requests from both creations wait. answerThenStop runs them, then stops the service
        // before their answers are delivered, so the rows and photo checked below must come from
        // what the background work fetched.
        holdRequests();
        // After recreate(), the list must hold the shipped data's two rows, not more.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        answerThenStop();
        ListView news = main.findViewById(R.id.listView1);
        assertEquals(2, news.getAdapter().getCount());
        assertNotNull(((BitmapDrawable) ((ImageView) news.getAdapter().getView(0, null, news).findViewById(R.id.imageNewView)).getDrawable()).getBitmap());

        int[] buttons = {R.id.btn_notify, R.id.btn_register, R.id.btn_feedback, R.id.btn_warning};
        Class<?>[] screens = {AddNotifyActivity.class, AddPersonActivity.class, FeedbackActivity.class, Plantwarning.class};
        // buttons and screens pair by index; each click must leave an intent for the matching
        // screen.
        for (int i = 0; i < buttons.length; i++) {
            Button button = main.findViewById(buttons[i]);
            assertTrue(button.getText().length() > 0);
            button.performClick();
            started(main, screens[i]);
        }
    }

    @Test
    public void newsListShowsRowsReloadsOnSwipeAndOpensTheNews() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView news = main.findViewById(R.id.listView1);
        // Without held requests the answer arrives on the main looper, so the test waits until the
        // adapter is set.
        until(() -> news.getAdapter() != null);
        View row = news.getAdapter().getView(1, null, news);
        assertEquals("2026-12-10", text(row, R.id.textNewDateView));
        assertEquals("แนะนำวิธีป้องกันโรคใบด่างมันสำปะหลัง", text(row, R.id.textNewView));
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageNewView)).getDrawable()).getBitmap());

        // A third news row whose photo cannot be fetched; its row must still show, with a drawable
        // holding no bitmap.
        service.data.getJSONArray("news").put(new JSONObject().put("wn_id", "3").put("create_date", "2026-12-17")
                .put("wn_title", "ข่าวใหม่").put("wn_body", "").put("wn_photo", "missing.png"));
        // swipe() calls the layout's refresh listener directly, as a pull gesture would.
        swipe(main.findViewById(R.id.nu_swipe));
        until(() -> news.getAdapter().getCount() == 3);
        row = news.getAdapter().getView(2, null, news);
        assertEquals("ข่าวใหม่", text(row, R.id.textNewView));
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageNewView)).getDrawable()).getBitmap());

        news.performItemClick(row, 2, 0);
        // The clicked row's wn_id goes to the detail screen as a string extra.
        assertEquals("3", started(main, DetailNewsActivity.class).getStringExtra("wn_id"));
    }

    @Test
    public void newsDetailShowsDateTitleBodyAsTextAndPhoto() throws Exception {
        holdRequests();
        DetailNewsActivity detail = Robolectric.buildActivity(DetailNewsActivity.class,
                new Intent().putExtra("wn_id", "1")).setup().get();
        answerThenStop();
        // There is one child per photo of news 1.
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.linearLayoutImage)).getChildCount());
        assertEquals("2026-12-01", text(detail, R.id.textView01));
        assertEquals("เตือนเกษตรกรเฝ้าระวังเพลี้ยกระโดดสีน้ำตาลในนาข้าว", text(detail, R.id.editText410));
        String body = text(detail, R.id.editText41021);
        assertTrue(body, body.startsWith("ช่วงนี้อากาศร้อนชื้น เพลี้ยกระโดดสีน้ำตาล อาจระบาดในนาข้าว"));
        // The body must be shown as text, with no markup left.
        assertTrue(body, !body.contains("<"));
    }

    @Test
    public void registerWithTheIssuedCodeOpensTheReportScreen() throws Exception {
        AddPersonActivity person = Robolectric.buildActivity(AddPersonActivity.class).setup().get();
        // Clicking the code button must make the service print a code for this phone's token;
        // confirmationCode captures that code.
        String code = confirmationCode(() -> person.findViewById(R.id.btn_getcode).performClick());
        ((EditText) person.findViewById(R.id.EditTextName1)).setText("สมชาย ใจดี");
        ((EditText) person.findViewById(R.id.EditTextName2)).setText("1234567890123");
        ((EditText) person.findViewById(R.id.EditTextName3)).setText("0812345678");
        ((EditText) person.findViewById(R.id.EditTextConfirmRegis)).setText(code);
        person.findViewById(R.id.addperson).performClick();
        // The 100 ms step moves the main looper's clock on, so delayed posts can run while the
        // test waits.
        until(() -> "ลงทะเบียนสำเร็จ".equals(ShadowToast.getTextOfLatestToast()), 100);
        // After two more seconds the screen must be finishing and must have started the report
        // screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(person.isFinishing());
        opened(person, AddNotifyActivity.class);

        // The service must now hold the member under this token.
        JSONObject member = RestService.doGet(webservices() + "check_mobile_register/" + token());
        assertEquals("สมชาย ใจดี", member.getJSONArray("data").getJSONObject(0).getString("mr_name"));
    }

    /**
     * Acts as the camera app. The file is found by the content URI's last path segment in the
     * pictures folder the screen used. A 64 by 48 JPEG is written there, and RESULT_OK is
     * delivered to the activity as the camera's answer.
     */
    static void takePhoto(AddNotifyActivity notify) throws Exception {
        notify.findViewById(R.id.takephoto).performClick();
        Intent camera = shadowOf(notify).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(notify.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(notify).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void reportWithLocationAndPhotoIsSavedAndUploaded() throws Exception {
        // Registering first lets the check below find the member name for this token.
        register("สมชาย ใจดี");
        AddNotifyActivity notify = Robolectric.buildActivity(AddNotifyActivity.class).setup().get();
        Spinner plants = notify.findViewById(R.id.dynamic_spinner);
        until(() -> plants.getAdapter() != null);
        // Four plant entries are expected, and index 3 is checked by its text.
        assertEquals(4, plants.getAdapter().getCount());
        assertEquals("อื่นๆ", plants.getAdapter().getItem(3));
        // The looper clock moves on two seconds before mr_name must hold the registered name.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("สมชาย ใจดี", notify.mr_name);

        ((EditText) notify.findViewById(R.id.editText)).setText("13.85");
        ((EditText) notify.findViewById(R.id.editText2)).setText("100.55");
        // Looking up the typed coordinates must fill the address field, which until() checks.
        notify.findViewById(R.id.getAddress).performClick();
        until(() -> text(notify, R.id.editText4).equals("ต.ลาดยาว อ.จตุจักร จ.กรุงเทพมหานคร"));

        LinearLayout photos = notify.findViewById(R.id.linearLayoutImage);
        takePhoto(notify);
        takePhoto(notify);
        // Each photo adds one row to the layout. Clicking the second child of a row removes that
        // row, leaving one.
        assertEquals(2, photos.getChildCount());
        ((LinearLayout) photos.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(1, photos.getChildCount());

        ((EditText) notify.findViewById(R.id.editText3)).setText("ใบเหลือง");
        notify.findViewById(R.id.savenotify).performClick();
        // Saving opens a progress dialog whose text must end by reporting photo 1 done, before the
        // toast and the finish, two looper seconds apart.
        until(() -> ShadowDialog.getLatestDialog() != null, 100);
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.progressTxt1);
        until(() -> progress.getText().toString().endsWith("Completed. รูปที่ 1"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("บันทึกแจ้งเเหตุการณ์สำเร็จ", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(notify.isFinishing());

        // The service's first report must carry the member name, plant, detail and address fields
        // that were sent.
        JSONObject report = service.data.getJSONArray("reports").getJSONObject(0);
        assertEquals("สมชาย ใจดี ข้าว ใบเหลือง ลาดยาว จตุจักร กรุงเทพมหานคร", report.getString("pi_fullname") + " " + report.getString("p_name")
                + " " + report.getString("pi_detail") + " " + report.getString("district") + " " + report.getString("amphoe") + " " + report.getString("province"));
        // Only the one remaining photo must be uploaded for that gid.
        assertEquals(1, RestService.doGet(webservices() + "get_notify_detail_photo/" + report.getString("gid")).getJSONArray("arrayJSON").length());
    }

    @Test
    public void myReportsShowTheirStateReloadOnSwipeAndOpenTheReport() throws Exception {
        // pi_checker_result and pi_read decide each row's icon: the string null unread, an answer
        // unread, and a read row give the three icons listed in icons below.
        report("1", "null", "N");
        report("2", "ให้พ่นสารป้องกันเชื้อรา", "N");
        report("3", "ไม่พบโรค", "Y");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        RecyclerView list = feedback.findViewById(R.id.recyclerview);
        // The wait is for three bound rows, so that findViewHolderForAdapterPosition returns
        // holders for all of them.
        until(() -> list.getAdapter() != null && list.getChildCount() == 3);
        int[] icons = {R.drawable.ic_mail_gray_24dp, R.drawable.red_circle, R.drawable.ic_drafts_gray_24dp};
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals("ใบไหม้ " + (i + 1), text(row, R.id.text_description));
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.image_Status).getBackground()).getCreatedFromResId());
        }

        // A report with an empty answer makes a fourth row after the swipe.
        report("4", "", "N");
        swipe(feedback.findViewById(R.id.nu_swipe));
        until(() -> list.getAdapter().getItemCount() == 4);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = started(feedback, DetailNotifyActivity.class);
        assertEquals("2", detail.getStringExtra("gid"));
        // Row 1 has an answer that has not been read, so the detail screen must be told unread 1.
        assertEquals("1", detail.getStringExtra("unread"));
    }

    @Test
    public void reportDetailMarksTheAnswerReadAndShowsTheReport() throws Exception {
        JSONObject report = report("2", "ให้พ่นสารป้องกันเชื้อรา", "N");
        // uploads maps a gid to photos by index; the one photo stored here must show as one image.
        service.uploads.put("2", new TreeMap<>(Map.of(1, new byte[]{1, 2, 3})));
        holdRequests();
        DetailNotifyActivity detail = Robolectric.buildActivity(DetailNotifyActivity.class,
                new Intent().putExtra("gid", "2").putExtra("unread", "1")).setup().get();
        // Every request of the screen, including marking the report read, must be among those run
        // before the service stops.
        answerThenStop();
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.linearLayoutImage)).getChildCount());
        assertEquals("Y", report.getString("pi_read"));
        // The expected values are joined by |, in the order of the views read below; the address
        // view starts with a space.
        assertEquals("2026-12-02|ข้าว|ใบไหม้ 2|ให้พ่นสารป้องกันเชื้อรา|13.85|100.55| ต.ลาดยาว อ.จตุจักร จ.กรุงเทพมหานคร",
                text(detail, R.id.editText410) + "|" + text(detail, R.id.editText41) + "|" + text(detail, R.id.editText3) + "|"
                        + text(detail, R.id.editText31) + "|" + text(detail, R.id.editText) + "|" + text(detail, R.id.editText2) + "|" + text(detail, R.id.editText4));
    }

    @Test
    public void plantWarningsShowRowsReloadOnSwipeAndOpenTheWarning() throws Exception {
        Plantwarning warnings = Robolectric.buildActivity(Plantwarning.class).setup().get();
        RecyclerView list = warnings.findViewById(R.id.recyclerview);
        // Two warnings are expected from the shipped data.
        until(() -> list.getAdapter() != null && list.getChildCount() == 2);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ข้าว : เพลี้ยกระโดดสีน้ำตาล", text(row, R.id.text_title));
        // The row's description joins period, growth and problem into one line.
        assertEquals("ช่วงเตือนภัย : 1 ธ.ค. 2569 - 31 ม.ค. 2570  ระยะการเจริญเติบโต : ระยะแตกกอ ปัญหาที่ควรระวังต้นข้าวแห้งเป็นหย่อม",
                text(row, R.id.text_description));

        // A copy of the second warning under pda_id 3 makes a third row.
        service.data.getJSONArray("warnings").put(new JSONObject(service.data.getJSONArray("warnings").getJSONObject(1).toString()).put("pda_id", "3"));
        swipe(warnings.findViewById(R.id.nu_swipe));
        until(() -> list.getAdapter().getItemCount() == 3);

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The clicked row passes its pda_id as a string extra.
        assertEquals("3", started(warnings, PlantwarningDetail.class).getStringExtra("pda_id"));
    }

    @Test
    public void plantWarningDetailShowsTheWarning() throws Exception {
        PlantwarningDetail detail = Robolectric.buildActivity(PlantwarningDetail.class,
                new Intent().putExtra("pda_id", "2")).setup().get();
        // All views are set in the same pass, so waiting on the title means the answer has been
        // applied to every view.
        until(() -> text(detail, R.id.tv_pda_title).equals("โรคใบด่าง"));
        assertEquals("มันสำปะหลัง", text(detail, R.id.tv_p_name));
        // The detail screen adds its own label to each field, unlike the list row.
        assertEquals("ช่วงเตือนภัย : 15 ธ.ค. 2569 - 28 ก.พ. 2570", text(detail, R.id.tv_pda_period));
        assertEquals("ระยะการเจริญเติบโต : ระยะตั้งตัว", text(detail, R.id.tv_pda_growth));
        assertEquals("ปัญหาที่ควรระวัง : ใบด่างเหลือง หงิกงอ", text(detail, R.id.tv_pda_problem));
    }
}

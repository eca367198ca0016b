/*
 * A stand-in for the phone that runs the app: starts the web service stand-in, launches
 * MainActivity under Robolectric, prints the news rows of the first screen and saves a PNG of it
 * to target/start-screen.png. Run it with the README's start command.
 */
package doastub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.doanotify.MainActivity;
import com.example.doanotify.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        DoaWebService service = new DoaWebService(new File("stubs/data.json"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView news = activity.findViewById(R.id.listView1);
            for (int i = 0; i < 500 && news.getAdapter() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            for (int i = 0; news.getAdapter() != null && i < news.getAdapter().getCount(); i++) {
                View row = news.getAdapter().getView(i, null, news);
                System.out.println(((TextView) row.findViewById(R.id.textNewDateView)).getText() + "  "
                        + ((TextView) row.findViewById(R.id.textNewView)).getText());
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            service.stop();
        }
    }
}

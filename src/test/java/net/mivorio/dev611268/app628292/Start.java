/*
 * Drives one screen end to end under Robolectric. The feed folder is served over HTTP, the screen
 * named by the screen property is built and resumed, and the first service it started runs
 * synchronously on this thread. After waiting for background work, the test prints the action bar
 * title and one title | date | description line per adapter row, then draws the window into
 * target/<screen>.png. The server stops in finally even when a step throws.
 */
package net.mivorio.dev611268.app628292;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as the host does it: mvn test -Dtest=Start -Dscreen=Youtube152929 -Dfeeds=FOLDER.
 * Serves FOLDER as YouTube, opens the screen, runs the service that it starts, then prints the
 * screen's title and rows and writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Youtube152928");
        HttpServer server = FeedServer.start(new File(System.getProperty("feeds", "feeds")));
        try {
            // The class name is resolved in this test's package and must extend Activity;
            // otherwise asSubclass throws ClassCastException.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class))
                    .setup().get();
            // Only the first started service is run, and a screen that starts none is still
            // printed.
            Intent service = shadowOf(activity).getNextStartedService();
            if (service != null) {
                Robolectric.buildIntentService(YouTubeService.class, service).create().handleIntent();
            }
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The loader and the thumbnails load on other threads.
            for (int n = 0; n < 100; n++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("Title: " + activity.getActionBar().getTitle());
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int n = 0; n < adapter.getItemCount(); n++) {
                // Rows are created and bound straight from the adapter, so every row prints even
                // if the RecyclerView laid out only some of them.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, n);
                View row = holder.itemView;
                System.out.println("Row " + (n + 1) + ": " + text(row, R.id.title) + " | "
                        + text(row, R.id.date) + " | " + text(row, R.id.description));
            }
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes this draw real pixels into the bitmap.
            decor.draw(new Canvas(bitmap));
            File png = new File("target", screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }

    private static String text(View row, int id) {
        // The id must name a TextView in the row layout, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

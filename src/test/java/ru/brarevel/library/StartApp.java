/*
 * Runs the app once end to end in the test host and reports its first screen. It starts the
 * content server, gives the files directory free space and starts MainActivity, then waits for the
 * libraries to arrive. It prints the toolbar title and every prayer title and renders the decor
 * view into a PNG. Native graphics mode and the fixed screen qualifiers make the drawing real and
 * its size stable. The server is stopped in finally, so a failure does not leave it running.
 */
package ru.brarevel.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import contentserver.ContentServer;
import ru.brarevel.library.database.LibraryRepository;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The README's start command: runs the app in Robolectric (its host here) against the content
 * server stand-in, prints what the screen shows and writes target/screenshot.png.
 */
@RunWith(ProbeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = AppTestSupport.startContentServer();
        try {
            // The host's free space for the app's files (Robolectric's StatFs reports none by default).
            ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000, 1000, 1000);
            MainActivity activity = AppTestSupport.startMainActivity();
            // Waits until more than one library is stored, the sign that the server's library list
            // has been loaded.
            AppTestSupport.idleUntil(() -> LibraryRepository.getAllLibraries().size() > 1);

            System.out.println("Toolbar: " + ((TextView) activity.findViewById(R.id.tvToolbarTitle)).getText());
            ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.lvPrayers)).getWrappedList();
            ListAdapter adapter = list.getAdapter();
            // Goes through the adapter rather than the attached children, so rows below the fold
            // are printed too. Rows without a tvTitle are skipped.
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                TextView title = row.findViewById(R.id.tvTitle);
                if (title != null) System.out.println("  " + title.getText());
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size after layout. With these qualifiers at xhdpi
            // that is at most 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, so a target folder must
            // exist there or the stream cannot be opened.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            AppTestSupport.stopContentServer(server);
        }
    }
}

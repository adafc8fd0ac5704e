/*
 * Starts the local StandInServer on port 8765 unless that port is already bound, then checks that
 * the package's launch intent names Audio592271 and brings that screen up through ScreenRig. The
 * window is measured and laid out at exactly 480x800 before the list and the idle control bar are
 * checked. It is then drawn into a bitmap saved as target/screen.png, and printTexts walks the
 * drawn view tree. The finally block stops the server only when this test started it.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import server.StandInServer;

/**
 * The app's start: the manifest's launcher screen comes up with its list and an idle control bar.
 * It also writes the screen to target/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherScreenShowsTracksAndIdleControls() throws Exception {
        // Stays null when the port is already taken, so the finally block never stops a server
        // that this test did not start.
        StandInServer server = null;
        try {
            // Only BindException is caught; any other IOException from start fails the test before
            // anything else runs.
            server = StandInServer.start(8765);
        } catch (BindException alreadyRunning) {
            // The README's stand-in server is already serving the tracks.
        }
        try {
            ScreenRig rig = new ScreenRig();
            Intent launch = rig.app.getPackageManager().getLaunchIntentForPackage(rig.app.getPackageName());
            // The launch intent comes from the manifest's launcher entry, so this fails if another
            // activity becomes the launcher.
            assertEquals(Audio592271.class.getName(), launch.getComponent().getClassName());

            Audio592271 screen = rig.start();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            ScreenRig.idle();
            // Measuring and laying out at exact sizes gives the decor view its 480x800 size, which
            // the bitmap below takes from getWidth and getHeight.
            screen.getWindow().getDecorView().measure(
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.getWindow().getDecorView().layout(0, 0, 480, 800);
            assertTrue(list.getAdapter().getItemCount() > 0);
            // A child count above zero shows that rows were bound and laid out, not only that the
            // adapter holds items.
            assertTrue(list.getChildCount() > 0);
            assertEquals("no track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
            assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

            View root = screen.getWindow().getDecorView();
            // The NATIVE graphics mode set on the class is what makes draw put real pixels into
            // this bitmap.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The return value is ignored, so an existing target folder is fine; the stream below
            // still fails if the folder can't be made.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png; it shows:");
            printTexts(root);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Walks the tree depth first and skips any view that is INVISIBLE or GONE, together with all
     * its children. Buttons extend TextView, so their labels are printed too; empty texts are left
     * out.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

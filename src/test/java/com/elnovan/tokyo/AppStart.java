/*
 * Prints what a user would see on launch: the launcher activity found through the package manager,
 * the entries of its list, then the title and row texts of the screen its first entry opens. The
 * test asserts nothing and fails only if a step throws.
 */
package com.elnovan.tokyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app under Robolectric: the launcher the manifest names, its list of screens,
 * and the first screen with its rows. The host's part (running the services the screens start,
 * serving the sample stream's list from 127.0.0.1) is done by TestHost.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the first activity in this package that resolves to MAIN with the LAUNCHER
        // category; an empty result throws here.
        ResolveInfo launcherInfo = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).get(0);
        // setup() runs create, start and resume, so the launcher's list is filled before it is
        // read.
        Activity launcher = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcherInfo.activityInfo.name)).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        System.out.println("Screens:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }

        shadowOf(list).performItemClick(0);
        // The intent the click started, which Robolectric records instead of launching.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        // The track list resource is named after the started screen: a short class name
        // ".Radio177881" gives the array "Radio177881_track_files".
        String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(
                open.getComponent().getShortClassName().substring(1) + "_track_files", "array", app.getPackageName()));
        // The local server listens on the port of the first track file's URL, so the screen's
        // requests reach it.
        HttpServer server = TestHost.serve(URI.create(files[0]).getPort(), new int[] {200}, new int[1]);
        try {
            TestHost host = new TestHost(app);
            // The screen is built with the click's intent, so it sees the same extras.
            Activity screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open).setup().get();
            host.drain();
            System.out.println(screen.getTitle() + ":");
            RecyclerView recycler = screen.findViewById(R.id.recycler);
            // A fixed 480 by 4000 pixel layout makes the RecyclerView bind its rows; a row left
            // outside the laid-out area would have no view holder here.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 4000);
            for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
                View row = recycler.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
        } finally {
            // Stopped in finally, so the port is released even when a step fails.
            server.stop(0);
        }
    }
}

package com.pellero.storeandshareapps;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellero.storeandshareapps.activites.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app: installs a few apps as a device has them, starts MainActivity and prints the
 * rows that its list shows. Not part of the test run; README tells how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        File folder = Files.createTempDirectory("apks").toFile();
        Apps.install(folder, "com.example.camera", "Camera", "2.1", 524288, true);
        Apps.install(folder, "com.example.maps", "Maps", "10.4", 409600, true);
        Apps.install(folder, "com.example.notes", "Notes", "1.0", 307200, true);
        Apps.install(folder, "com.example.sync", "Sync Service", "3.0", 204800, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Apps.settle();

        ListView list = (ListView) activity.findViewById(R.id.appList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(text(row, R.id.appName) + " | " + text(row, R.id.appSize) + " | " + text(row, R.id.appVersion)
                    + " | archived: " + (row.findViewById(R.id.archieved).getVisibility() == View.VISIBLE ? "yes" : "no"));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

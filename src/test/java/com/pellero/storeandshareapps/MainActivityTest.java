/*
 * Drives MainActivity under Robolectric against three fake installed apps, two launchable and one
 * not. It checks the app list, backup, send, info, uninstall, search, the show-all toggle, the
 * settings entry and the ad banner. Every test first runs start(), which installs the apps into a
 * temporary folder, runs the activity through setup and waits in Apps.settle for the background
 * listing to post its result. Only then does it grab the list view and toolbar menu. The helpers
 * read names from adapter items as MyModel and read the preferences file in which the backup
 * folder is stored.
 */
package com.pellero.storeandshareapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.pellero.storeandshareapps.activites.MainActivity;
import com.pellero.storeandshareapps.activites.MySetting;
import com.pellero.storeandshareapps.model.MyModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File camera;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;
    private Menu menu;

    @Before
    public void start() throws Exception {
        // Kept because later tests compare, send and delete this APK; 1572864 bytes is 1.5 ×
        // 1048576, which is why its row must show "1.5 MB".
        camera = Apps.install(temp.getRoot(), "com.example.camera", "Camera", "2.1", 1572864, true);
        // Some apps have a styled label.
        SpannableString maps = new SpannableString("Maps");
        // The span covers only the first character and makes the label a SpannableString; the name
        // assertions still compare with the plain String "Maps", so the label must reach MyModel
        // as plain text.
        maps.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, 0);
        Apps.install(temp.getRoot(), "com.example.maps", maps, "10.4", 4096, true);
        // Has no launcher activity, so it may appear only under show-all or in search results.
        Apps.install(temp.getRoot(), "com.example.sync", "Sync Service", "3.0", 2048, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The list is filled by AsyncTasks, so reading it before settling would see it empty or
        // partly filled.
        Apps.settle();
        list = (ListView) activity.findViewById(R.id.appList);
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void listsLaunchableAppsByNameWithSizeAndVersion() {
        // Sync Service is left out for lacking a launcher entry, and the three names come back in
        // sorted order.
        assertEquals(Arrays.asList("Camera", "Maps", "Store and Share Apps"), names());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1.5 MB", text(row, R.id.appSize));
        assertEquals("V 2.1", text(row, R.id.appVersion));
        // A first start must write the default folder into the preferences and create it on disk.
        assertEquals(MyModel.defaultLocation, preferences().getString(activity.getString(R.string.storage_folder), null));
        assertTrue(new File(MyModel.defaultLocation).isDirectory());
    }

    @Test
    public void backupCopiesTheApkToTheBackupFolderAndMarksTheRow() throws Exception {
        // The backup must be a byte-for-byte copy of the source APK.
        File backup = backUpCamera();
        assertArrayEquals(Files.readAllBytes(camera.toPath()), Files.readAllBytes(backup.toPath()));
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.backup_complete), progress.getContentView().getText().toString());
        assertEquals(View.VISIBLE, progress.getActionButton(DialogAction.POSITIVE).getVisibility());
        // Only the backed-up row 0 shows the archived marker; row 1 must keep it gone.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.archieved).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.archieved).getVisibility());

        // The folder chosen in the settings is used from the next resume on.
        File other = temp.newFolder("other");
        // commit writes synchronously, so the resume below already sees the new folder.
        preferences().edit()
                .putString(activity.getString(R.string.storage_folder), other.getPath()).commit();
        // Pausing and resuming is what makes the activity reread the folder; the file name is the
        // app name, an underscore, then the version text "V 2.1".
        controller.pause().resume();
        assertEquals(new File(other, "Camera_V 2.1.apk"), backUpCamera());

        // A copy that fails says so.
        assertTrue(camera.delete());
        // With the source APK deleted the copy cannot succeed, and the progress dialog must report
        // failure rather than completion.
        backUpCamera();
        progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.backup_failed), progress.getContentView().getText().toString());
    }

    /**
     * Taps row 0, presses the backup button, runs the main-thread work that click posted, then
     * waits for the copy. It returns the expected path under whatever folder the preferences hold
     * at that moment.
     */
    private File backUpCamera() throws Exception {
        shadowOf(list).performItemClick(0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Apps.idle();
        Apps.settle();
        String folder = preferences()
                .getString(activity.getString(R.string.storage_folder), null);
        return new File(folder, "Camera_V 2.1.apk");
    }

    @Test
    public void sendOffersTheApkInAChooser() {
        // The neutral button of the row dialog is the send action.
        shadowOf(list).performItemClick(0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent, which carries the APK's file URI with a wildcard
        // type.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(camera), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("*/*", send.getType());
    }

    @Test
    public void infoOpensTheAppDetailsScreen() {
        // Index 0 of the long-press menu opens the system app details screen for the package.
        chooseOnLongPress(0, R.string.info);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.example.camera"), intent.getData());
    }

    @Test
    public void uninstallRemovesTheAppOnlyWhenItsApkIsGone() {
        // First uninstall: the APK is still present, so after a resume Camera stays listed and no
        // toast appears.
        chooseOnLongPress(0, R.string.uninstall);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals(Uri.parse("package:com.example.camera"), intent.getData());
        controller.pause().resume();
        assertEquals(Arrays.asList("Camera", "Maps", "Store and Share Apps"), names());
        assertNull(ShadowToast.getLatestToast());

        chooseOnLongPress(0, R.string.uninstall);
        // Deleting the APK mimics the package being removed while the uninstall screen was open.
        assertTrue(camera.delete());
        controller.pause().resume();
        // The toast text is the success string followed directly by the app name, with no
        // separator.
        assertEquals(activity.getString(R.string.uninstall_success) + "Camera", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Maps", "Store and Share Apps"), names());
        // The app is dropped from the all-apps list too, not only from the launchable one.
        menu.performIdentifierAction(R.id.show_all_apps, 0);
        assertTrue(!names().contains("Camera"));
    }

    /**
     * Calls the long-press listener directly with a null view. Info sits at index 0 and uninstall
     * at 1, and the label at that index is checked before it is tapped.
     */
    private void chooseOnLongPress(int position, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        int which = item == R.string.info ? 0 : 1;
        assertEquals(activity.getString(item), dialog.getListView().getAdapter().getItem(which).toString());
        dialog.getListView().performItemClick(null, which, which);
    }

    @Test
    public void searchListsMatchingAppsAmongAllApps() {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQuery("cam", false);
        assertEquals(Arrays.asList("Camera"), names());
        searchView.setQuery("SER", false);
        assertEquals(Arrays.asList("Sync Service"), names());
        searchView.setQuery("", false);
        assertEquals(Arrays.asList("Camera", "Maps", "Store and Share Apps"), names());
        assertEquals(activity.getString(R.string.show_all_apps), menu.findItem(R.id.show_all_apps).getTitle().toString());
    }

    @Test
    public void showAllAppsSwitchesBetweenAllAndLaunchableApps() throws Exception {
        // Each call flips the list and swaps the menu title, so two calls return to the starting
        // state.
        menu.performIdentifierAction(R.id.show_all_apps, 0);
        assertTrue(names().containsAll(Arrays.asList("Camera", "Maps", "Store and Share Apps", "Sync Service")));
        assertEquals(activity.getString(R.string.show_user_apps), menu.findItem(R.id.show_all_apps).getTitle().toString());
        menu.performIdentifierAction(R.id.show_all_apps, 0);
        assertEquals(Arrays.asList("Camera", "Maps", "Store and Share Apps"), names());
        assertEquals(activity.getString(R.string.show_all_apps), menu.findItem(R.id.show_all_apps).getTitle().toString());

        // Shown while the pass over all apps still runs, the list changes only when it ends.
        CountDownLatch start = new CountDownLatch(1), scan = new CountDownLatch(1);
        // Blocks the serial AsyncTask executor until start is counted down, so the new activity's
        // listing tasks queue behind this one.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> start.await(30, TimeUnit.SECONDS)));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        start.countDown();
        // Waits until the new activity's initial listing has run in the background.
        Apps.background();
        // Blocks the executor again, so the show-all pass queued at the tap below cannot run until
        // scan is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> scan.await(30, TimeUnit.SECONDS)));
        // Posts the initial listing's result to the list before the show-all tap.
        Apps.idle();
        list = (ListView) activity.findViewById(R.id.appList);
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.show_all_apps, 0);
        scan.countDown();
        Apps.background();
        // After the show-all pass has run but before the main thread runs, the adapter's count
        // must still match what the ListView last saw, so the pass does not change the adapter's
        // data off the main thread.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Only now does the pass's result reach the list.
        Apps.idle();
        assertTrue(names().containsAll(Arrays.asList("Camera", "Maps", "Store and Share Apps", "Sync Service")));
        assertEquals(names().size(), list.getCount());
    }

    @Test
    public void settingsOpensMySetting() {
        menu.performIdentifierAction(R.id.action_settings, 0);
        // The settings item must start MySetting by explicit component.
        assertEquals(MySetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adBannerShowsWhenAnAdLoadsAndHidesWhileSearching() {
        // The banner stays gone until an ad loads; onAdLoaded is called by hand because no ad
        // request completes here.
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        assertEquals(View.GONE, adView.getVisibility());
        assertNotNull(adView.getAdListener());
        adView.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, adView.getVisibility());
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // A non-empty query hides the banner and clearing it shows the banner again.
        searchView.setQuery("map", false);
        assertEquals(View.GONE, adView.getVisibility());
        searchView.setQuery("", false);
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    private SharedPreferences preferences() {
        // The file name comes from a string resource, and mode 0 is private mode.
        return activity.getSharedPreferences(activity.getString(R.string.store_share_apps), 0);
    }

    /**
     * Reads names from adapter items rather than row views, so it checks data even for rows never
     * laid out.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((MyModel) adapter.getItem(i)).getAppName());
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

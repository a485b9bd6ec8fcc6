/*
 * Drives MySetting's preference screen under Robolectric by clicking rows of its list by position:
 * backup folder choice, rating, recommending and the about box. Tests read and write the
 * preferences file directly by literal file name and key. Each test builds a fresh activity
 * through start() so that summaries show what was stored before it started. After each click,
 * Apps.idle runs main-thread work the click posted, such as showing a dialog.
 */
package com.pellero.storeandshareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellero.storeandshareapps.activites.MySetting;
import com.pellero.storeandshareapps.model.MyModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MySettingTest {
    // The rows of the preference list: the category, then its four preferences.
    private static final int LOCATION = 1, RATE = 2, RECOMMEND = 3, ABOUT = 4;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MySetting activity;

    /**
     * Keeps the latest instance in activity, so that click and location act on it; a test may call
     * it more than once.
     */
    private MySetting start() {
        activity = Robolectric.buildActivity(MySetting.class).setup().get();
        return activity;
    }

    private void click(int row) {
        shadowOf(activity.getListView()).performItemClick(row);
        Apps.idle();
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("store_share_apps", 0);
    }

    private Preference location() {
        return activity.findPreference("changeLocation");
    }

    @Test
    public void changeLocationStoresTheChosenSubFolder() throws Exception {
        // With nothing stored, the summary must be the default folder.
        assertEquals(MyModel.defaultLocation, start().findPreference("changeLocation").getSummary());

        // Storing the parent makes the picker open at backups, whose only sub-folder is sub, so
        // sub sits at index 1 just after the parent entry.
        File sub = temp.newFolder("backups", "sub");
        preferences().edit().putString("storage_folder", sub.getParent()).commit();
        start();
        assertEquals(sub.getParent(), location().getSummary());
        click(LOCATION);
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(sub.getParent(), picker.getTitleView().getText().toString());
        assertEquals("sub", picker.getListView().getAdapter().getItem(1).toString());
        // Tapping index 1 moves into sub and retitles the same dialog with its path.
        picker.getListView().performItemClick(null, 1, 1);
        assertEquals(sub.getPath(), picker.getTitleView().getText().toString());
        // Choosing must both store the path and refresh the summary without a restart.
        picker.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(sub.getPath(), preferences().getString("storage_folder", null));
        assertEquals(sub.getPath(), location().getSummary());
    }

    @Test
    public void pickerGoesUpAndRefusesAFolderThatCannotBeWritten() throws Exception {
        File missing = new File(temp.getRoot(), "missing");
        // The stored folder lies inside a folder that does not exist, so the picker opens on a
        // path with nothing in it.
        preferences().edit().putString("storage_folder", new File(missing, "child").getPath()).commit();
        start();
        click(LOCATION);
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Going up works on the path alone, so it reaches missing even though that folder was
        // never created.
        picker.getListView().performItemClick(null, 0, 0);
        assertEquals(missing.getPath(), picker.getTitleView().getText().toString());
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the main-thread work the refusal posts, such as showing the next dialog.
        Apps.idle();

        // A folder that cannot be written is refused with a toast, and the stored path stays as it
        // was.
        assertEquals("Choose another location", ShadowToast.getTextOfLatestToast());
        assertEquals(new File(missing, "child").getPath(), preferences().getString("storage_folder", null));
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The picker is opened again as a new dialog, not the old one shown again.
        assertNotSame(picker, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void rateOpensTheStorePage() {
        start();
        click(RATE);
        // Rating must open a VIEW intent at the store's details page for this app's package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.pellero.storeandshareapps"), intent.getData());

        // With no app store on the device, the screen stays and says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(RATE);
        assertEquals("No app store available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recommendSharesTheStoreLink() {
        start();
        // Recommending must share plain text that contains the store details link for the package.
        click(RECOMMEND);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.pellero.storeandshareapps"));
    }

    @Test
    public void aboutShowsTheAboutBox() {
        start();
        // The about box must show the title "About" and a TextView whose text is the about_text
        // resource.
        click(ABOUT);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("About", dialog.getTitleView().getText().toString());
        assertEquals(activity.getString(R.string.about_text), ((TextView) dialog.getCustomView()).getText().toString());
    }
}

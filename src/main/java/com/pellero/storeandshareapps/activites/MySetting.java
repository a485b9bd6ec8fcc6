/*
 * Settings screen for changing the backup folder, rating the app, recommending it and showing an
 * about dialog. It reads and writes the storage-folder key in the same private preferences file
 * that MainActivity rereads on every resume, so a new folder takes effect when the user returns.
 * The folder picker reports back through onFolderSelection, which stores a folder only if it is
 * readable and writable and otherwise reopens the picker.
 */
package com.pellero.storeandshareapps.activites;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellero.storeandshareapps.R;
import com.pellero.storeandshareapps.model.MyModel;
import com.pellero.storeandshareapps.util.FolderSelector;
import com.pellero.storeandshareapps.util.ToastClass;

import java.io.File;

public class MySetting extends PreferenceActivity implements FolderSelector.FolderSelectCallback {
    private PreferenceCategory category;
    private Preference locationPref;
    private Preference ratePref;
    private Preference recommPref;
    private Preference aboutPref;
    private SharedPreferences myPref;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
        // Takes the first item of the root adapter as the category, so all four preferences must
        // sit under the first category in the XML.
        category = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(0);
        locationPref = category.findPreference("changeLocation");
        ratePref = category.findPreference("rateMe");
        recommPref = category.findPreference("recommendMe");
        aboutPref = category.findPreference("aboutMe");
        myPref = getSharedPreferences(getString(R.string.store_share_apps), MODE_PRIVATE);
        // Shows the stored folder, or the built-in default when the key has never been written.
        locationPref.setSummary(myPref.getString(getString(R.string.storage_folder), MyModel.defaultLocation));

        locationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Below Honeycomb the picker is not offered and the user only gets a toast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ToastClass.setToastMsg("Changing Backup location not available", getApplicationContext());
                } else {
                    FolderSelector folderSelector = new FolderSelector();
                    folderSelector.init(myPref.getString(getString(R.string.storage_folder), MyModel.defaultLocation));
                    folderSelector.show(MySetting.this);
                }
                return true;
            }
        });
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The market: URI is handled by an installed store app; when none is present, the
                // catch shows a toast instead of crashing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ToastClass.setToastMsg("No app store available", getApplicationContext());
                }
                return true;
            }
        });
        recommPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Backup your apps and share it with friends. " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                shareIntent.setType("text/plain");
                // Started directly, without a chooser.
                startActivity(shareIntent);
                return true;
            }
        });
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Any exception while building the dialog is caught and printed, so a tap on about
                // cannot crash the screen.
                try {
                    new MaterialDialog.Builder(MySetting.this)
                            .title("About")
                            .customView(R.layout.about, false)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });
    }

    @Override
    public void onFolderSelection(File folder) {
        // Saves only a readable and writable folder and updates the summary at once.
        if (folder.canRead() && folder.canWrite()) {
            SharedPreferences.Editor edit = myPref.edit();
            edit.putString(getString(R.string.storage_folder), folder.toString());
            edit.apply();
            locationPref.setSummary(folder.toString());
        } else {
            ToastClass.setToastMsg("Choose another location", this);
            // Calls the location listener directly to reopen the picker at the stored folder;
            // passing null works because that listener never reads its argument.
            locationPref.getOnPreferenceClickListener().onPreferenceClick(null);
        }
    }
}

/*
 * Lists the device's installed apps and lets the user either copy an app's APK into a storage
 * folder or send the APK through a share chooser; a long press opens the system info or uninstall
 * screen. onCreate reads the storage folder from shared preferences, wires the list clicks and
 * starts a two-pass app scan, and the banner ad is requested only after the first pass ends. The
 * search box and the menu swap the list's adapter between userInstalledApp, allApp and a fresh
 * search-result list, so myAdapter always refers to whichever list is on screen. onResume drops an
 * app from every list when its APK has vanished after a choice from the long-press menu.
 */
package com.pellero.storeandshareapps.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pellero.storeandshareapps.R;
import com.pellero.storeandshareapps.adapter.MyAdapter;
import com.pellero.storeandshareapps.model.MyModel;
import com.pellero.storeandshareapps.util.FileCopy;
import com.pellero.storeandshareapps.util.MyComperator;
import com.pellero.storeandshareapps.util.ToastClass;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Starts at the built-in default path; loadDefaultStoreLocation replaces it with the stored
     * preference in onCreate and again on every resume.
     */
    File defaultLocation = new File(MyModel.defaultLocation);
    MaterialDialog materialProgess;
    /**
     * Apps that have a launch intent; shown at start and whenever the search text is cleared.
     */
    List<MyModel> userInstalledApp = new ArrayList<>();
    /**
     * Every installed app, filled in one step when the second scan pass ends; search looks only in
     * this list, so it finds nothing before then.
     */
    List<MyModel> allApp = new ArrayList<>();
    ListView listView;
    AdView adView;
    Toolbar toolbar;
    MyAdapter myAdapter;
    /**
     * Stays null until the first non-empty query; each later keystroke replaces it with a new
     * list.
     */
    List<MyModel> mySearchData;
    MyModel myModel;
    MaterialDialog.Builder builder;
    /**
     * Static so the static colour getters can reach resources; it is set in onCreate, so those
     * getters work only after that.
     */
    static Context context;
    ToastClass toast;
    /**
     * These three remember the app picked from the long-press menu so onResume can check whether
     * it was uninstalled; dataPosition -1 means nothing is pending.
     */
    String appsName = null;
    String sourceApp = null;
    int dataPosition = -1;
    /**
     * Set only by the ad listener; the search code and the back arrow show the banner again only
     * when this is true.
     */
    boolean isAdLoaded = false;
    Comparator<MyModel> nameComparator = new MyComperator.NameComparator();
    SharedPreferences sharedPreferences;
    MenuItem showAppMenu;

    public static int getNegativeColor() {
        return context.getResources().getColor(R.color.md_red_900);
    }

    public static int getNeutralColor() {
        return context.getResources().getColor(R.color.md_yellow_900);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setBackgroundColor(getResources().getColor(R.color.md_red_400));
        toolbar.setLogo(R.mipmap.ic_launcher);
        setSupportActionBar(toolbar);

        toast = new ToastClass(this);
        context = this;

        // Runs before the scan starts because doInBackground creates the folder held in
        // defaultLocation.
        loadDefaultStoreLocation();
        listView = (ListView) findViewById(R.id.appList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the current adapter, so in search or all-apps mode it is
                // taken from that list rather than userInstalledApp.
                myModel = (MyModel) listView.getItemAtPosition(position);
                final String appName = myModel.getAppName();
                String appSize = myModel.getAppSize();
                final String appSource = myModel.getAppSource();
                final Drawable appLogo = myModel.getAppLogo();
                final String appVersion = myModel.getAppVersion();

                builder = new MaterialDialog.Builder(context);
                builder.title(appName).titleColor(getResources().getColor(R.color.material_deep_teal_500));
                builder.content(appSize).contentGravity(GravityEnum.START);
                builder.positiveText(getString(R.string.backup_app));
                builder.neutralText(getString(R.string.send_app)).neutralColor(getNeutralColor());
                builder.icon(appLogo);
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();
                        final File src = new File(appSource);
                        // The backup name joins the folder, the label and the version text, e.g.
                        // folder /x, label Notes and version "V 2.1" give /x/Notes_V 2.1.apk.
                        final File dst = new File(defaultLocation + "/" + appName + "_" + appVersion + ".apk");

                        // Creates the folder and any missing parent folders when it does not exist
                        // as a directory.
                        if (!defaultLocation.exists() || !defaultLocation.isDirectory()) {
                            defaultLocation.mkdirs();
                        }
                        // The progress bar runs from 0 to 100. The copy starts in the show
                        // listener, so the dialog is already on screen when it is handed to
                        // FileCopy.copyFile together with myAdapter.
                        new MaterialDialog.Builder(context)
                                .title(R.string.creating_backup)
                                .icon(appLogo)
                                .content(getString(R.string.please_wait))
                                .positiveText(android.R.string.ok)
                                .progress(false, 100)
                                .showListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        MaterialDialog mDialog = (MaterialDialog) dialog;

                                        TextView label = (TextView) mDialog.findViewById(R.id.label);
                                        label.setTextColor(getResources().getColor(R.color.md_black_1000));
                                        FileCopy.copyFile(src, dst, myAdapter, mDialog);
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        dialog.dismiss();
                        Intent intent = new Intent();

                        //Set the action to send
                        intent.setAction(Intent.ACTION_SEND);

                        // Sends the installed APK itself from its source path as a file URI; the
                        // wildcard MIME type lets any receiving app be offered in the chooser.
                        File file = new File(appSource);
                        //Convert the file to uri
                        Uri fileUri = Uri.fromFile(file);

                        //pass the file along with the key intent Intent.EXTRA_STREAM
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

                        intent.setType("*/*");
                        startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_app)));
                    }
                });
                builder.show();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                MyModel itemData = (MyModel) listView.getItemAtPosition(position);
                final String appName = itemData.getAppName();
                final String source = itemData.getAppSource();
                Drawable appLogo = itemData.getAppLogo();

                // A package: URI names the app for both the app details settings screen and the
                // uninstall intent.
                final Uri packageUri = Uri.parse("package:" + itemData.getPackageName());

                MaterialDialog.Builder nBuilder = new MaterialDialog.Builder(context);
                nBuilder.title(appName).icon(appLogo);
                nBuilder.items(new CharSequence[]{getString(R.string.info), getString(R.string.uninstall)});
                nBuilder.show();
                nBuilder.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        materialDialog.dismiss();
                        // The choice is recorded for either item, so onResume also checks after a
                        // return from the info screen; it removes nothing while the file still
                        // exists.
                        sourceApp = source;
                        appsName = appName;
                        dataPosition = position;
                        if (charSequence.equals(getString(R.string.info))) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(packageUri);
                            startActivity(intent);
                        } else if (charSequence.equals(getString(R.string.uninstall))) {
                            Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                            startActivity(intent);
                        }
                    }
                });
                // Returning true consumes the long press, so the normal click dialog does not open
                // as well.
                return true;
            }
        });

        // Starts bound to userInstalledApp, which the first scan pass fills while it is on screen.
        myAdapter = new MyAdapter(context, userInstalledApp);
        listView.setAdapter(myAdapter);

        fillApps(true);
    }

    /**
     * Reads the folder from the private preferences file. When the key is absent it writes the
     * built-in default, so the settings screen shows the same value.
     */
    private void loadDefaultStoreLocation() {
        sharedPreferences = getSharedPreferences(getString(R.string.store_share_apps), MODE_PRIVATE);
        if (sharedPreferences.contains(getString(R.string.storage_folder))) {
            defaultLocation = new File(sharedPreferences.getString(getString(R.string.storage_folder), MyModel.defaultLocation));
        } else {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(getString(R.string.storage_folder), MyModel.defaultLocation);
            edit.apply();
            defaultLocation = new File(MyModel.defaultLocation);
        }
    }

    /**
     * Runs once, after the first scan pass. The banner is made visible only in onAdLoaded, and a
     * failed load leaves it as it was.
     */
    private void initAdView() {
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isAdLoaded = true;
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only when a long-press choice is pending.
        if (sourceApp != null && dataPosition > -1) {
            File file = new File(sourceApp);
            // A missing APK file is taken as proof that the uninstall went through.
            if (!file.exists()) {
                toast.setToastMsg(getString(R.string.uninstall_success) + appsName);
                // Each list loses its first entry with that source path. The break right after
                // remove stops the for-each before its iterator would throw
                // ConcurrentModificationException.
                for (MyModel myModel : userInstalledApp) {
                    if (myModel.getAppSource().equals(sourceApp)) {
                        userInstalledApp.remove(myModel);
                        break;
                    }
                }
                for (MyModel myModel : allApp) {
                    if (myModel.getAppSource().equals(sourceApp)) {
                        allApp.remove(myModel);
                        break;
                    }
                }
                if (mySearchData != null) {
                    for (MyModel myModel : mySearchData) {
                        if (myModel.getAppSource().equals(sourceApp)) {
                            mySearchData.remove(myModel);
                            break;
                        }
                    }
                }
            }
            // Cleared in either case so that a later resume does not check the same app again.
            sourceApp = null;
            appsName = null;
            dataPosition = -1;
        }
        // Refreshes whichever adapter is current, then rereads the folder in case the settings
        // screen changed it.
        myAdapter.notifyDataSetChanged();
        loadDefaultStoreLocation();
    }

    /**
     * Runs in two passes. fillApps(true) publishes launchable apps one by one to the visible list.
     * Its onPostExecute then starts fillApps(false), which collects all apps in the background and
     * adds them to allApp, sorted, only once, at the end.
     */
    private void fillApps(final boolean userInstalled) {
        new AsyncTask<Void, MyModel, Void>() {
            // The lists shown are only changed on the UI thread, so the background pass fills this.
            List<MyModel> scanned = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                // Only the first pass shows the blocking spinner; the second pass runs without a
                // dialog.
                if (userInstalled)
                    materialProgess = new MaterialDialog.Builder(context)
                            .cancelable(false)
                            .title(getString(R.string.loading_apps))
                            .titleGravity(GravityEnum.CENTER)
                            .iconRes(R.mipmap.ic_launcher)
                            .content(getString(R.string.please_wait))
                            .progress(true, 0)
                            .show();
            }

            @Override
            protected Void doInBackground(Void... params) {

                if (!defaultLocation.exists() || !defaultLocation.isDirectory()) {
                    defaultLocation.mkdirs();
                }
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                // One try for each app. An exception, such as a package vanishing between listing
                // and getPackageInfo, skips only that app.
                for (ApplicationInfo installedApplication : installedApplications) {
                    try {
                        // In the first pass, launchable apps go to the UI one at a time through
                        // publishProgress. In the second pass every app, launchable or not, is
                        // collected into scanned.
                        if (userInstalled && isUserApp(packageManager, installedApplication)) {
                            publishProgress(loadAppDetails(packageManager, installedApplication));
                            continue;
                        } else if (!userInstalled) {
                            scanned.add(loadAppDetails(packageManager, installedApplication));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            // Builds a model from the label, package name, APK path, icon, "V " plus versionName,
            // and the APK size in MB. For example, 1,572,864 bytes / 1,048,576 = 1.5 gives "1.5
            // MB"; the "#.##" pattern keeps at most two decimals and drops trailing zeros.
            private MyModel loadAppDetails(PackageManager packageManager, ApplicationInfo installedApplication) throws PackageManager.NameNotFoundException {
                String appName = installedApplication.loadLabel(packageManager).toString();
                String packageName = installedApplication.packageName;
                String sourceDir = installedApplication.sourceDir;
                Drawable logo = installedApplication.loadIcon(packageManager);
                String appVersion = "V ";

                // Throws NameNotFoundException if the package has gone, and the loop's catch then
                // skips only this app.
                PackageInfo packageInfo = packageManager.getPackageInfo(installedApplication.packageName, 0);
                appVersion += packageInfo.versionName;

                DecimalFormat format = new DecimalFormat("#.##");
                String size = format.format(new File(sourceDir).length() / (1024.0 * 1024));
                String appSize = size + " MB";
                return new MyModel(appName, packageName, logo, appSize, appVersion, sourceDir, null);
            }

            @Override
            protected void onProgressUpdate(MyModel... values) {
                // The first published app closes the loading dialog, so the list appears as soon
                // as it has one entry.
                if (materialProgess.isShowing()) {
                    materialProgess.dismiss();
                }
                userInstalledApp.add(values[0]);
                // Re-sorting after each add keeps the growing list in name order while the user
                // watches it.
                Collections.sort(userInstalledApp, nameComparator);
                myAdapter.notifyDataSetChanged();

            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The second pass starts only after the first one finishes, so the two scans never
                // run at once. onPostExecute is already on the UI thread, so runOnUiThread runs
                // initAdView straight away.
                if (userInstalled) {
                    fillApps(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initAdView();
                        }
                    });
                } else {
                    // All apps are added in a single step on the UI thread; notify redraws the
                    // current adapter, which matters if it is showing allApp.
                    allApp.addAll(scanned);
                    Collections.sort(allApp, nameComparator);
                    myAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Counts as a user app any package with a launcher entry, and that can include preinstalled
     * apps.
     */
    private boolean isUserApp(PackageManager packageManager, ApplicationInfo installedApplication) {
        return (packageManager.getLaunchIntentForPackage(installedApplication.packageName) != null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem searchMenu = menu.findItem(R.id.action_search);
        showAppMenu = menu.findItem(R.id.show_all_apps);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);

        // The close button is disabled and made transparent, so the toolbar back arrow set below
        // is the only way out of search.
        final ImageView imageView = (ImageView) searchView.getRootView().findViewById(R.id.search_close_btn);
        imageView.setEnabled(false);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.md_transparent));

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collapses the search box, and removeView drops the navigation button
                        // view passed into this listener.
                        searchView.onActionViewCollapsed();
                        if (isAdLoaded) adView.setVisibility(View.VISIBLE);
                        toolbar.removeView(v);
                    }
                });
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                // An empty query always returns to the launchable-app list and resets the menu
                // title to match, whatever list was shown before the search.
                if (s.isEmpty()) {
                    if (isAdLoaded) adView.setVisibility(View.VISIBLE);
                    myAdapter = new MyAdapter(context, userInstalledApp);
                    listView.setAdapter(myAdapter);
                    myAdapter.notifyDataSetChanged();
                    showAppMenu.setTitle(getString(R.string.show_all_apps));
                } else {
                    if (adView != null) adView.setVisibility(View.GONE);

                    // A new list and adapter for every change, so results never pile up from the
                    // previous query.
                    mySearchData = new ArrayList<>();
                    myAdapter = new MyAdapter(context, mySearchData);
                    listView.setAdapter(myAdapter);

                    searchWord(s);
                }
                return true;
            }
        });
        searchView.setQueryHint(getString(R.string.search_app));
        return true;
    }

    /**
     * Does a case-insensitive substring test on the app name across allApp, e.g. "cal" matches
     * "Calendar" and "Local Maps". It is called from the query listener on the UI thread, so the
     * Runnable runs at once.
     */
    private void searchWord(final CharSequence s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (MyModel myModel : allApp) {
                    if (myModel.getAppName().toLowerCase().contains(s.toString().toLowerCase())) {
                        mySearchData.add(myModel);
                    }
                }
                myAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, MySetting.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.show_all_apps) {
            // The menu title doubles as the toggle state: while it reads show_user_apps, allApp is
            // on screen and a tap switches back to the launchable apps.
            if (item.getTitle().equals(getString(R.string.show_user_apps))) {
                item.setTitle(getString(R.string.show_all_apps));
                myAdapter = new MyAdapter(context, userInstalledApp);
                listView.setAdapter(myAdapter);
                myAdapter.notifyDataSetChanged();
            } else {
                item.setTitle(getString(R.string.show_user_apps));
                myAdapter = new MyAdapter(context, allApp);
                listView.setAdapter(myAdapter);
                myAdapter.notifyDataSetChanged();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

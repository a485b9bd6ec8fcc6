/*
 * Binds each MyModel to a row of R.layout.app_list, showing its logo, name, size and version. It
 * also shows an archived marker when the backup folder holds an APK for that app whose byte length
 * equals the installed source. The backup folder is read from private shared preferences on every
 * bind.
 */
package com.pellero.storeandshareapps.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellero.storeandshareapps.R;
import com.pellero.storeandshareapps.model.MyModel;

import java.io.File;
import java.util.List;

public class MyAdapter extends ArrayAdapter<MyModel>{
	private TextView appName, appSize, appVersion;
	private ImageView appLogo, archieved;
	private MyModel myModel;
	private LayoutInflater layoutInflater;
	private String fileStoreLocation;
	SharedPreferences sharedPreferences;
	
	public MyAdapter(Context context, List<MyModel> myModelList) {
		super(context, R.layout.app_list, myModelList);
		sharedPreferences = context.getSharedPreferences(context.getString(R.string.store_share_apps), Context.MODE_PRIVATE);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		// A recycled row is reused as is. Only a null view is inflated, with attachToRoot false
		// because the list adds the row itself.
		if(view == null){
			view = layoutInflater.inflate(R.layout.app_list, parent, false);
		}
		
		myModel = getItem(position);
		
		appLogo = (ImageView) view.findViewById(R.id.appLogo);
		appLogo.setImageDrawable(myModel.getAppLogo());
		
		appName = (TextView) view.findViewById(R.id.appName);
		appName.setText(myModel.getAppName());
		
		appSize = (TextView) view.findViewById(R.id.appSize);
		appSize.setText(myModel.getAppSize());
		
		appVersion = (TextView) view.findViewById(R.id.appVersion);
		appVersion.setText(myModel.getAppVersion());
		
		archieved = (ImageView) view.findViewById(R.id.archieved);
		
		// The folder is reread on every bind, so a changed preference shows at the next redraw.
		// Without a saved value it falls back to MyModel.defaultLocation.
		fileStoreLocation = sharedPreferences.getString(view.getContext().getString(R.string.storage_folder), MyModel.defaultLocation);
		
		File sourceFile = new File(myModel.getAppSource());
		// Backup name is "<folder>/<name>_<version>.apk", e.g. "<folder>/Maps_V 2.1.apk".
		File destinationFile = new File(fileStoreLocation+"/"+myModel.getAppName()+"_"+myModel.getAppVersion()+".apk");
		
		// A backup counts only if it exists and its length matches the source. A partial copy of a
		// 10240-byte APK that stopped at 4096 bytes hides the marker.
		if(destinationFile.exists() && destinationFile.length() == sourceFile.length()){
			archieved.setVisibility(View.VISIBLE);
		}else{
			archieved.setVisibility(View.GONE);
		}		
		
		return view;
	}
}

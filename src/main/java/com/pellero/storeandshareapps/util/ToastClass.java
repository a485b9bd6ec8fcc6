/*
 * Shows a toast message, using either a stored context or one passed with each call. The overloads
 * without a duration use Toast.LENGTH_LONG.
 */
package com.pellero.storeandshareapps.util;

import android.content.Context;
import android.widget.Toast;

public class ToastClass {
	private Context context;
	
	public ToastClass(Context context) {
		this.context = context;
	}
	
	public void setToastMsg(String message){
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The duration goes straight to Toast.makeText, normally Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public void setToastMsg(String message, int duration){
		Toast.makeText(context, message, duration).show();
	}
	
	public static void setToastMsg(String message, Context context){
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	public static void setToastMsg(String message, Context context, int duration){
		Toast.makeText(context, message, duration).show();
	}
	
}

/*
 * Copies one file to another on a background AsyncTask while driving a MaterialDialog's progress
 * bar. The dialog's positive button is hidden during the copy and shown again afterwards. The
 * adapter is then told to redraw so rows can recheck their archived marker. Any IOException sets a
 * flag that chooses between the failed and the complete message.
 */
package com.pellero.storeandshareapps.util;

import android.os.AsyncTask;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellero.storeandshareapps.R;
import com.pellero.storeandshareapps.adapter.MyAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopy {
	/**
	 * Static, so it holds the button of the most recently started copy between onPreExecute and
	 * onPostExecute.
	 */
	static View actionButton;
	public static void copyFile(final File src, final File dst, final MyAdapter myAdapter, final MaterialDialog materialDialog) {
		new AsyncTask<Void, Integer, Void>(){
			boolean failed;

			@Override
			protected void onPreExecute() {
				materialDialog.setProgress(0);
				
				actionButton = materialDialog.getActionButton(DialogAction.POSITIVE);
				actionButton.setVisibility(View.INVISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(src);
					out = new FileOutputStream(dst);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;							        
					long src_length=src.length();

			        // Progress is the destination's length before this chunk is written, as a
			        // percentage of the source's length. With 5120 of 10240 bytes written, it
			        // publishes 50. An empty source ends the loop at once.
			        while ((len = in.read(buf)) > 0) {
			        	long dst_length=dst.length();
			            publishProgress((int)( (dst_length*100)/src_length ));
			            out.write(buf, 0, len);
			        }
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}finally{
					try {
						if(in != null){
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						failed = true;
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				materialDialog.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the copy, so the list redraw and the dialog updates
				// are done there.
				myAdapter.notifyDataSetChanged();
				actionButton.setVisibility(View.VISIBLE);
				if (!failed) {
					materialDialog.setProgress(100);
				}
				materialDialog.setContent(materialDialog.getContext().getResources().getString(failed ? R.string.backup_failed : R.string.backup_complete));
			}
			
		}.execute();
	}
}

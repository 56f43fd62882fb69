/*
 * Confirm button of the update prompt: dismisses the dialog and starts the owner's downloadTask on
 * a new thread, keeping network IO off the UI thread.
 */
package com.plugin.update;

import android.content.DialogInterface;

class DownloadConfirmListener implements DialogInterface.OnClickListener {
	final AppUpdater owner;
	DownloadConfirmListener(AppUpdater owner){
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try{
			dialog.dismiss();
			new Thread(owner.downloadTask).start();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
}

/*
 * Runs on the handler's looper thread and maps the four AppUpdater message codes to UI actions:
 * show the update prompt, show the progress dialog, cancel it, or show a network-error toast.
 */
package com.plugin.update;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/*
 * Handler(1) 弹出升级提示框
 * 
 * */
class UpdateHandler extends Handler {
	final AppUpdater owner;
	UpdateHandler(AppUpdater owner){
		this.owner = owner;
	}
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case AppUpdater.MSG_SHOW_UPDATE_DIALOG:
			owner.showUpdateDialog();
			break;
		case AppUpdater.MSG_SHOW_PROGRESS:
			owner.showProgressDialog();	
			break;
		case AppUpdater.MSG_DISMISS_PROGRESS:
			// The null check matters because DownloadTask posts dismiss even when the download
			// failed before any dialog was created.
			if(owner.progressDialog != null) owner.progressDialog.cancel();
			break;
		case AppUpdater.MSG_SHOW_NETWORK_ERROR:
			Toast.makeText(owner.context, "获取网络异常，请检查网络连接", Toast.LENGTH_LONG).show();		
			break;
		}
		super.handleMessage(msg);
	}
	
}

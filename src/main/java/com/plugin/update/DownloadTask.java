/*
 * Downloads from owner.url into the shared directory under a fixed APK name. A failure posts the
 * network-error message, and finally always posts dismiss, even if no progress dialog was shown.
 */
package com.plugin.update;

class DownloadTask implements Runnable{
	final AppUpdater owner;
	DownloadTask(AppUpdater owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		try{
        //下载服务器文件	
        owner.downloadFile(owner.url,AppUpdater.path,"bestpayplugin.apk",owner.handler);
		}catch(Exception e){
			e.printStackTrace();
			owner.handler.sendEmptyMessage(AppUpdater.MSG_SHOW_NETWORK_ERROR);
		}finally{
			owner.handler.sendEmptyMessage(AppUpdater.MSG_DISMISS_PROGRESS);
		}
	}
		}

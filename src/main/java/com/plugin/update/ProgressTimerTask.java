/*
 * Every 200 ms on the Timer's thread, copies downloadedSize into the progress dialog. Once
 * progress equals the dialog maximum, or the dialog is no longer showing, it posts dismiss and
 * cancels its own timer, so polling stops.
 */
package com.plugin.update;

import java.util.Timer;
import java.util.TimerTask;

/**
 *进度条显示 
 *间隔200ms
 */
class ProgressTimerTask extends TimerTask {
	final AppUpdater owner;
	private final Timer timer;
	
	ProgressTimerTask(AppUpdater owner,Timer timer){
		this.owner = owner;
		this.timer = timer;
	}
		@Override
		public void run() {
			owner.progressDialog.setProgress(owner.downloadedSize);
			if(owner.progressDialog.getMax() == owner.progressDialog.getProgress() || !owner.progressDialog.isShowing()){
				owner.handler.sendEmptyMessage(AppUpdater.MSG_DISMISS_PROGRESS);
				timer.cancel();
			}
		}
		
	}

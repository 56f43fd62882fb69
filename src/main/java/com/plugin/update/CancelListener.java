/*
 * Closes the update prompt when the user declines. No download starts, and the owner reference is
 * only stored.
 */
package com.plugin.update;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	final AppUpdater owner;
	CancelListener(AppUpdater owner){
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		 dialog.dismiss();
		
	}
		}

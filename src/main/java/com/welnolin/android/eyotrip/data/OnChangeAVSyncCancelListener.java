/*
 * Dialog click handler that keeps a reference to an OnChangeAVSyncListener but takes no action
 * when clicked.
 */
package com.welnolin.android.eyotrip.data;

import android.content.DialogInterface;

class OnChangeAVSyncCancelListener  implements DialogInterface.OnClickListener{
	final HttpAdapter.OnChangeAVSyncListener outer;
	OnChangeAVSyncCancelListener (HttpAdapter.OnChangeAVSyncListener listener) {
		super();
		outer = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

/*
 * Stores the picked dialog item as a one-based av on the wrapped listener's td, then calls
 * HttpAdapter.uploadStartSub with it and 0.
 */
package com.welnolin.android.eyotrip.data;

import android.content.DialogInterface;

class OnChangeAVChoiceListener implements DialogInterface.OnClickListener {
	final HttpAdapter.OnChangeAVListener outer;
	OnChangeAVChoiceListener (HttpAdapter.OnChangeAVListener listener) {
		super();
		outer = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		outer.td.av = which + 1;
		HttpAdapter.uploadStartSub(outer.context, outer.td, 0);
	}
}

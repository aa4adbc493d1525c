/*
 * Sets the wrapped listener's td.av to the picked item plus one, then hands the same click to a
 * new HttpAdapter.OnSyncStartClickListener built from its context and td.
 */
package com.welnolin.android.eyotrip.data;

import android.content.DialogInterface;

class OnChangeAVSyncChoiceListener implements DialogInterface.OnClickListener {
	final HttpAdapter.OnChangeAVSyncListener outer;
	OnChangeAVSyncChoiceListener (HttpAdapter.OnChangeAVSyncListener listener) {
		super();
		outer = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		outer.td.av = which + 1;
		
		HttpAdapter.OnSyncStartClickListener l = new HttpAdapter.OnSyncStartClickListener(outer.context, outer.td);
		l.onClick(dialog, which);
	}
}

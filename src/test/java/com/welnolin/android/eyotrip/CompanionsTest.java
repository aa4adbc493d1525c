/*
 * Follows companions from S000's add button through S015 and S016 and back into S000's grid. Each
 * result is handed back by hand with receiveResult. One test picks a user followed on the site
 * from S015's site list. The other types a contact into S016 and checks its name and email rules.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.HttpAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Trip companions picked in S015/S016 from S000's companions panel. */
public class CompanionsTest extends AppTestBase {
	/** Opens S015 from S000's add button; returns its intent. */
	private Intent openS015(S000 s000) {
		s000.findViewById(R.id.s001_company_addl).performClick();
		// Each call clicks again and takes the next for-result intent, so the result handed to
		// S000 answers a freshly started request.
		Intent i = shadowOf(s000).getNextStartedActivityForResult().intent;
		assertEquals(S015.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Taps companion cell 0 of S000's grid; returns its dialog. */
	private AlertDialog tapCompanion(S000 s000) {
		GridView g = (GridView) s000.findViewById(R.id.s001_company_grid);
		// The item id comes from the adapter, so the click carries the same id that a real tap on
		// cell 0 would.
		g.performItemClick(null, 0, g.getAdapter().getItemId(0));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void siteUserPickedInS015JoinsTheGridAndIsDeletedInTheDialog() throws Exception {
		long friend = login("b@x.cn", "小白").getLong("uid");
		// The friend registers first; logging in as 阿明 then overwrites prefs "user", so 阿明 is the
		// one who follows 小白.
		login("a@x.cn", "阿明");
		HttpAdapter.addFollow(ctx, friend, 3);
		S000 s000 = Robolectric.buildActivity(S000.class).setup().get();
		final S015 s015 = Robolectric.buildActivity(S015.class, openS015(s000)).setup().get();
		final ListView list = (ListView) s015.findViewById(R.id.list);
		// S015 loads the followed users on a worker thread, so the main looper runs until the one
		// follow appears.
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		waitFor(() -> s015.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s015).getResultCode());
		long tid = s015.getIntent().getLongExtra("tid", 0);
		DBAdapter dba = new DBAdapter(s000);
		dba.openRead();
		assertEquals(String.valueOf(friend), dba.getFriendList(tid).get(0).rid1);
		dba.close();
		// The RESULT_OK handed back makes S000 reload its companions, so the grid shows 小白 for the
		// dialog below.
		shadowOf(s000).receiveResult(openS015(s000), Activity.RESULT_OK, null);

		AlertDialog d = tapCompanion(s000);
		assertEquals("小白", ((TextView) d.findViewById(R.id.textName)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.imageEyo).getVisibility());
		// Confirming deletes the only companion, so once the looper has run, the grid is hidden
		// and the trip has no friend rows left.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, s000.findViewById(R.id.s001_company_grid).getVisibility());
		dba.openRead();
		assertEquals(0, dba.getFriendList(tid).size());
		dba.close();
	}

	@Test
	public void handEnteredContactIsCheckedThenJoinsTheGrid() throws Exception {
		S000 s000 = Robolectric.buildActivity(S000.class).setup().get();
		S015 s015 = Robolectric.buildActivity(S015.class, openS015(s000)).setup().get();
		s015.findViewById(R.id.buttonAddf).performClick();
		Intent i16 = shadowOf(s015).getNextStartedActivityForResult().intent;
		S016 s016 = Robolectric.buildActivity(S016.class, i16).setup().get();
		type(s016, R.id.editEmail, "li@x.cn");
		s016.findViewById(R.id.buttonSave).performClick();
		// Saving with an e-mail but an empty name shows the name toast first; the next save, with
		// a name but "li@x", fails the e-mail format check and keeps S016 open.
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
		type(s016, R.id.editName, "老李");
		type(s016, R.id.editEmail, "li@x");
		s016.findViewById(R.id.buttonSave).performClick();
		assertEquals("邮箱地址格式错误", ShadowToast.getTextOfLatestToast());
		assertFalse(s016.isFinishing());
		type(s016, R.id.editEmail, "li@x.cn");
		s016.findViewById(R.id.buttonSave).performClick();
		assertTrue(s016.isFinishing());
		// The results are chained by hand: S016's code goes to S015, which then finishes, and
		// S015's code goes to S000, which loads the new companion into its grid.
		shadowOf(s015).receiveResult(i16, shadowOf(s016).getResultCode(), null);
		assertTrue(s015.isFinishing());
		shadowOf(s000).receiveResult(openS015(s000), shadowOf(s015).getResultCode(), null);

		AlertDialog d = tapCompanion(s000);
		assertEquals("老李", ((TextView) d.findViewById(R.id.textName)).getText().toString());
		assertEquals("li@x.cn", ((TextView) d.findViewById(R.id.textEmail)).getText().toString());
	}
}

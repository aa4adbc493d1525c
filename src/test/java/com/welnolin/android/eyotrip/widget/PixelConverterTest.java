package com.welnolin.android.eyotrip.widget;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;
import com.welnolin.android.eyotrip.AppTestBase;
import com.welnolin.android.eyotrip.S001;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** The map's WGS84 <-> Google China correction from the fix grid that S001 copies out as fixdata2. */
public class PixelConverterTest extends AppTestBase {
	/** Where only one corner of a grid block is stored (the edge of the table), its offset applies both ways. */
	@Test
	public void singleStoredCornerShiftsBothWays() {
		// A database of its own, so the bundled fixdata2 grid plays no part.
		String file = ctx.getDatabasePath("fixtest").getAbsolutePath();
		SQLiteDatabase db = fixTable(file);
		// The block of 39.9N 116.4E: i = 444, j = 298; offsets in 1e-5 degrees.
		db.execSQL("insert into fix values (?, ?, ?)", new Object[] { 298 * 660 + 444, 620, 130 });
		db.close();
		GeoPoint gg = PixelConverter.gps2gg(file, new GeoPoint(39900000, 116400000));
		// A delta of 2 micro-degrees allows for rounding in the conversion.
		assertEquals(39901300, gg.getLatitudeE6(), 2);
		assertEquals(116406200, gg.getLongitudeE6(), 2);
		GeoPoint gps = PixelConverter.gg2gps(file, gg);
		assertEquals(39900000, gps.getLatitudeE6(), 2);
		assertEquals(116400000, gps.getLongitudeE6(), 2);
	}

	/** Between the four stored corners of a block the offset is interpolated: at its centre it is their mean. */
	@Test
	public void offsetAtBlockCentreIsTheCornersMean() {
		String file = ctx.getDatabasePath("fixtest").getAbsolutePath();
		SQLiteDatabase db = fixTable(file);
		// The block of 39.8-40.0N 116.4-116.6E: x grows to the east, y to the north.
		int base = 298 * 660 + 444;
		// Corners at base, base + 2 (east), base + 1320 (two rows of 660 north) and base + 1322; x
		// is 40 on the east pair and y 40 on the north pair, so each mean is 20: 39900200 and
		// 116500200.
		for (int k : new int[] { 0, 2, 1320, 1322 })
			db.execSQL("insert into fix values (?, ?, ?)", new Object[] { base + k, k == 2 || k == 1322 ? 40 : 0, k >= 1320 ? 40 : 0 });
		db.close();
		GeoPoint gg = PixelConverter.gps2gg(file, new GeoPoint(39900000, 116500000));
		assertEquals(39900200, gg.getLatitudeE6(), 2);
		assertEquals(116500200, gg.getLongitudeE6(), 2);
		GeoPoint gps = PixelConverter.gg2gps(file, gg);
		assertEquals(39900000, gps.getLatitudeE6(), 2);
		assertEquals(116500000, gps.getLongitudeE6(), 2);
	}

	/** An empty fix table in a database of its own, left open. */
	private static SQLiteDatabase fixTable(String file) {
		new File(file).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// x and y hold the longitude and latitude offsets in 1e-5 degrees, as the tests below read
		// them.
		db.execSQL("create table fix (id integer primary key, x integer, y integer)");
		return db;
	}

	/** The bundled grid as S001 copies it out: a Hangzhou fix lands on its GCJ-02 point and comes back. */
	@Test
	public void bundledGridShiftsGpsToGcj02AndBack() {
		// Setting up S001 copies the bundled grid out as fixdata2, so this must run before that
		// file is opened.
		Robolectric.buildActivity(S001.class).setup();
		String file = ctx.getDatabasePath("fixdata2").getAbsolutePath();
		GeoPoint gg = PixelConverter.gps2gg(file, new GeoPoint(30259244, 120148812));
		// The WGS-84 -> GCJ-02 formula of tools/fixdata2.py gives 30.256925N 120.153523E.
		assertEquals(30256925, gg.getLatitudeE6(), 150);
		assertEquals(120153523, gg.getLongitudeE6(), 150);
		GeoPoint gps = PixelConverter.gg2gps(file, gg);
		assertEquals(30259244, gps.getLatitudeE6(), 300);
		assertEquals(120148812, gps.getLongitudeE6(), 300);
	}
}

/*
 * Implements Projection for MyMapView, shifting coordinates between two systems with a correction
 * grid read from the SQLite "fix" table in mv.fixdbfile; satellite mode decides which direction is
 * applied. gg2gps and gps2gg work in E6 integer degrees. For points inside 72E to 137.9E and 10N
 * to 54.9N they look up the four grid corners around the current guess, let parse fill any missing
 * corners, interpolate an offset and average it into the guess, for up to 16 passes. Points
 * outside that box come back unchanged, and the GeoPoint overloads only unpack and repack around
 * the int versions.
 */
package com.welnolin.android.eyotrip.widget;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

public class PixelConverter implements Projection {
    /**
     * Public so callers can reach the wrapped map; its getProjection, isSatellite and fixdbfile
     * drive the conversions here.
     */
    public MyMapView mv;

    public PixelConverter(MyMapView mapView) {
        this.mv = mapView;
    }

    public GeoPoint fromPixels(int x, int y) {
        // The map's own projection yields a point in its displayed system; satellite mode converts
        // it with gps2gg, any other mode with gg2gps.
        GeoPoint gp = this.mv.getProjection().fromPixels(x, y);
        return this.mv.isSatellite() ? gps2gg(this.mv.fixdbfile, gp) : gg2gps(this.mv.fixdbfile, gp);
    }

    public float metersToEquatorPixels(float meters) {
        // Distance scaling is passed through with no grid correction.
        return this.mv.getProjection().metersToEquatorPixels(meters);
    }

    public Point toPixels(GeoPoint in, Point out) {
        // The reverse of fromPixels: satellite mode applies gg2gps before projecting, other modes
        // apply gps2gg.
        return this.mv.isSatellite() ? this.mv.getProjection().toPixels(gg2gps(this.mv.fixdbfile, in), out) : this.mv.getProjection().toPixels(gps2gg(this.mv.fixdbfile, in), out);
    }

    public static GeoPoint gg2gps(String dbfile, GeoPoint gg) {
        int lat = gg.getLatitudeE6();
        int lng = gg.getLongitudeE6();
        // out[0] holds latitude and out[1] longitude, the GeoPoint constructor order, while the
        // int overload takes longitude before latitude.
        int[] out = new int[2];
        out[0] = lat;
        out[1] = lng;
        gg2gps(dbfile, lng, lat, out);
        return new GeoPoint(out[0], out[1]);
    }

    public static void gg2gps(String dbfile, int gglng, int gglat, int[] out) {
        // Outside the grid's box the input is copied to out untouched and no database is opened.
        if (gglng < 72000000 || gglng > 137900000 || gglat < 10000000 || gglat > 54900000) {
            out[1] = gglng;
            out[0] = gglat;
            return;
        }
        int xtry = gglng;
        int ytry = gglat;
        String[] col = new String[]{"id", "x", "y"};
        Integer[] td = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0};
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbfile, null, SQLiteDatabase.OPEN_READONLY);
            // Iteratively refine the position using the offsets stored in the "fix" grid table
            for (int k = 0; k < 16; k++) {
                if (xtry < 72000000 || xtry > 137900000 || ytry < 10000000 || ytry > 54900000) {
                    out[1] = gglng;
                    out[0] = gglat;
                    db.close();
                    return;
                }
                // i and j count 0.1-degree cells from 72E and 10N in E6 units; e.g. lng 116400000
                // gives i = 444, lat 39900000 gives j = 299. One grid row holds 660 cells.
                int i = (int) Math.floor((xtry - 72000000) / 100000.0f);
                int j = (int) Math.floor((ytry - 10000000) / 100000.0f);
                // Clearing the low bit snaps to even cells so corners sit two cells apart; in the
                // example above j 299 becomes 298 and i 444 stays 444.
                i = i >> 1 << 1;
                j = j >> 1 << 1;
                // The four ids are the base corner, the one two cells east, the one two rows north
                // (2 × 660 = 1320) and the north-east one; for i 444 and j 298 they are 197124,
                // 197126, 198444 and 198446.
                String condi = "id IN (" + ((j * 660) + i) + ", " + (((j * 660) + i) + 2) + ", " + (((j * 660) + i) + 1320) + ", " + (((j * 660) + i) + 1322) + ")";
                int cnt = 0;
                // Ordering by id returns rows as base, east, north, north-east, the order parse
                // relies on when all four are present.
                Cursor c = db.query("fix", col, condi, null, null, null, "id");
                if (c != null) {
                    cnt = c.getCount();
                    if (cnt > 0 && c.moveToFirst()) {
                        td = parse(td, c, cnt, i, j, xtry, ytry);
                    }
                    c.close();
                }
                if (cnt > 0) {
                    // t and u are measured against the 200000 between corners, which sit two
                    // cells apart, so they range 0 to 1.
                    double t = (xtry - 7.2E7f - 100000 * i) / 200000.0f;
                    double u = (ytry - 1.0E7f - 100000 * j) / 200000.0f;
                    // Bilinear interpolation of the four grid corners
                    double dx = (1.0d - t) * (1.0d - u) * td[0].intValue() + (1.0d - u) * t * td[2].intValue()
                            + t * u * td[6].intValue() + (1.0d - t) * u * td[4].intValue() - xtry;
                    double dy = (1.0d - t) * (1.0d - u) * td[1].intValue() + (1.0d - u) * t * td[3].intValue()
                            + t * u * td[7].intValue() + (1.0d - t) * u * td[5].intValue() - ytry;
                    // The new guess is the mean of the old guess and the input minus the offset, a
                    // damped step toward a point whose position plus its offset equals the input.
                    xtry = (int) Math.floor((xtry + gglng - dx) / 2.0d);
                    ytry = (int) Math.floor((ytry + gglat - dy) / 2.0d);
                } else {
                    // No rows for this cell: the oversized counter ends the loop and the current
                    // guess is kept.
                    k = 999;
                }
            }
            db.close();
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }
        }
        // Latitude goes to out[0] and longitude to out[1].
        out[1] = xtry;
        out[0] = ytry;
    }

    /**
     * Same unpacking as gg2gps, with out[0] latitude and out[1] longitude.
     */
    public static GeoPoint gps2gg(String dbfile, GeoPoint gps) {
        int lat = gps.getLatitudeE6();
        int lng = gps.getLongitudeE6();
        int[] out = new int[2];
        out[0] = lat;
        out[1] = lng;
        gps2gg(dbfile, lng, lat, out);
        return new GeoPoint(out[0], out[1]);
    }

    /**
     * Fills td with absolute corner positions: slots 0 and 1 base, 2 and 3 east, 4 and 5 north, 6
     * and 7 north-east, each x then y. Stored values are scaled by 10 and added to the current
     * guess; the cursor must already be on its first row and is advanced here.
     */
    private static Integer[] parse(Integer[] td, Cursor c, int cnt, int i, int j, int xtry, int ytry) {
        int k2;
        // A single row is applied to all four corners.
        if (cnt == 1) {
            Integer num = Integer.valueOf(c.getInt(1) * 10 + xtry);
            td[6] = num;
            td[4] = num;
            td[2] = num;
            td[0] = num;
            Integer num2 = Integer.valueOf(c.getInt(2) * 10 + ytry);
            td[7] = num2;
            td[5] = num2;
            td[3] = num2;
            td[1] = num2;
        } else if (cnt == 2) {
            k2 = 0;
            // bits records which corners arrived: 1 base, 2 east, 4 north, 8 north-east.
            int bits = 0;
            while (k2 < 2) {
                int id = c.getInt(0);
                if (id == (j * 660) + i) {
                    td[0] = Integer.valueOf(c.getInt(1) * 10);
                    td[1] = Integer.valueOf(c.getInt(2) * 10);
                    bits |= 1;
                } else if (id == ((j * 660) + i) + 2) {
                    td[2] = Integer.valueOf(c.getInt(1) * 10);
                    td[3] = Integer.valueOf(c.getInt(2) * 10);
                    bits |= 2;
                } else if (id == ((j * 660) + i) + 1320) {
                    td[4] = Integer.valueOf(c.getInt(1) * 10);
                    td[5] = Integer.valueOf(c.getInt(2) * 10);
                    bits |= 4;
                } else if (id == ((j * 660) + i) + 1322) {
                    td[6] = Integer.valueOf(c.getInt(1) * 10);
                    td[7] = Integer.valueOf(c.getInt(2) * 10);
                    bits |= 8;
                }
                c.moveToNext();
                k2++;
            }
            // With two adjacent corners (3, 5, 10, 12) the missing side copies the present one;
            // with diagonal corners (9 or 6) both missing corners take the mean of the present
            // pair.
            if (bits == 3) {
                td[4] = td[0];
                td[5] = td[1];
                td[6] = td[2];
                td[7] = td[3];
            } else if (bits == 5) {
                td[2] = td[0];
                td[3] = td[1];
                td[6] = td[4];
                td[7] = td[5];
            } else if (bits == 9) {
                td[2] = Integer.valueOf((td[0].intValue() + td[6].intValue()) / 2);
                td[4] = td[2];
                td[3] = Integer.valueOf((td[1].intValue() + td[7].intValue()) / 2);
                td[5] = td[3];
            } else if (bits == 6) {
                td[0] = Integer.valueOf((td[2].intValue() + td[4].intValue()) / 2);
                td[6] = td[0];
                td[1] = Integer.valueOf((td[3].intValue() + td[5].intValue()) / 2);
                td[7] = td[1];
            } else if (bits == 10) {
                td[0] = td[2];
                td[1] = td[3];
                td[4] = td[6];
                td[5] = td[7];
            } else if (bits == 12) {
                td[0] = td[4];
                td[1] = td[5];
                td[2] = td[6];
                td[3] = td[7];
            }
            // The current guess is added only after the copies and means, so the four corners end
            // up absolute as in the other branches.
            for (k2 = 0; k2 < 4; k2++) {
                td[k2 * 2] = Integer.valueOf(td[k2 * 2].intValue() + xtry);
                td[(k2 * 2) + 1] = Integer.valueOf(td[(k2 * 2) + 1].intValue() + ytry);
            }
        } else if (cnt == 3) {
            k2 = 0;
            int bits = 0;
            while (k2 < 3) {
                int id = c.getInt(0);
                if (id == (j * 660) + i) {
                    td[0] = Integer.valueOf(c.getInt(1) * 10);
                    td[1] = Integer.valueOf(c.getInt(2) * 10);
                    bits |= 1;
                } else if (id == ((j * 660) + i) + 2) {
                    td[2] = Integer.valueOf(c.getInt(1) * 10);
                    td[3] = Integer.valueOf(c.getInt(2) * 10);
                    bits |= 2;
                } else if (id == ((j * 660) + i) + 1320) {
                    td[4] = Integer.valueOf(c.getInt(1) * 10);
                    td[5] = Integer.valueOf(c.getInt(2) * 10);
                    bits |= 4;
                } else if (id == ((j * 660) + i) + 1322) {
                    td[6] = Integer.valueOf(c.getInt(1) * 10);
                    td[7] = Integer.valueOf(c.getInt(2) * 10);
                    bits |= 8;
                }
                c.moveToNext();
                k2++;
            }
            // The single missing corner takes the mean of its two neighbours: base from east and
            // north (14), east from base and north-east (13), north from base and north-east (11),
            // north-east from east and north (7).
            if (bits == 14) {
                td[0] = Integer.valueOf((td[2].intValue() + td[4].intValue()) / 2);
                td[1] = Integer.valueOf((td[3].intValue() + td[5].intValue()) / 2);
            } else if (bits == 13) {
                td[2] = Integer.valueOf((td[0].intValue() + td[6].intValue()) / 2);
                td[3] = Integer.valueOf((td[1].intValue() + td[7].intValue()) / 2);
            } else if (bits == 11) {
                td[4] = Integer.valueOf((td[0].intValue() + td[6].intValue()) / 2);
                td[5] = Integer.valueOf((td[1].intValue() + td[7].intValue()) / 2);
            } else if (bits == 7) {
                td[6] = Integer.valueOf((td[2].intValue() + td[4].intValue()) / 2);
                td[7] = Integer.valueOf((td[3].intValue() + td[5].intValue()) / 2);
            }
            for (k2 = 0; k2 < 4; k2++) {
                td[k2 * 2] = Integer.valueOf(td[k2 * 2].intValue() + xtry);
                td[(k2 * 2) + 1] = Integer.valueOf(td[(k2 * 2) + 1].intValue() + ytry);
            }
        } else if (cnt == 4) {
            // With all four rows present, the id ordering of the query fills the slots in base,
            // east, north, north-east order.
            for (k2 = 0; k2 < 4; k2++) {
                td[k2 * 2] = Integer.valueOf((c.getInt(1) * 10) + xtry);
                td[(k2 * 2) + 1] = Integer.valueOf((c.getInt(2) * 10) + ytry);
                c.moveToNext();
            }
        }
        return td;
    }

    /**
     * Mirrors gg2gps over the same grid and bounds; only the sign of the offset in the update step
     * differs.
     */
    public static void gps2gg(String dbfile, int gpslng, int gpslat, int[] out) {
        if (gpslng < 72000000 || gpslng > 137900000 || gpslat < 10000000 || gpslat > 54900000) {
            out[1] = gpslng;
            out[0] = gpslat;
            return;
        }
        int xtry = gpslng;
        int ytry = gpslat;
        String[] col = new String[]{"id", "x", "y"};
        Integer[] td = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0};
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbfile, null, SQLiteDatabase.OPEN_READONLY);
            // Iteratively refine the position using the offsets stored in the "fix" grid table
            for (int k = 0; k < 16; k++) {
                if (xtry < 72000000 || xtry > 137900000 || ytry < 10000000 || ytry > 54900000) {
                    out[1] = gpslng;
                    out[0] = gpslat;
                    db.close();
                    return;
                }
                int i = (int) Math.floor((xtry - 72000000) / 100000.0f);
                int j = (int) Math.floor((ytry - 10000000) / 100000.0f);
                i = i >> 1 << 1;
                j = j >> 1 << 1;
                String condi = "id IN (" + ((j * 660) + i) + ", " + (((j * 660) + i) + 2) + ", " + (((j * 660) + i) + 1320) + ", " + (((j * 660) + i) + 1322) + ")";
                int cnt = 0;
                Cursor c = db.query("fix", col, condi, null, null, null, "id");
                if (c != null) {
                    cnt = c.getCount();
                    if (cnt > 0 && c.moveToFirst()) {
                        td = parse(td, c, cnt, i, j, xtry, ytry);
                    }
                    c.close();
                }
                if (cnt > 0) {
                    // Same t and u as in gg2gps, here from integer subtraction before the float
                    // division.
                    double t = (xtry - 72000000 - 100000 * i) / 200000.0f;
                    double u = (ytry - 10000000 - 100000 * j) / 200000.0f;
                    // Bilinear interpolation of the four grid corners
                    double dx = (1.0d - t) * (1.0d - u) * td[0].intValue() + (1.0d - u) * t * td[2].intValue()
                            + t * u * td[6].intValue() + (1.0d - t) * u * td[4].intValue() - xtry;
                    double dy = (1.0d - t) * (1.0d - u) * td[1].intValue() + (1.0d - u) * t * td[3].intValue()
                            + t * u * td[7].intValue() + (1.0d - t) * u * td[5].intValue() - ytry;
                    // Adding the offset instead of subtracting it drives the guess toward a point
                    // whose position minus its offset equals the input, the inverse of the gg2gps
                    // step.
                    xtry = (int) Math.floor((xtry + gpslng + dx) / 2.0d);
                    ytry = (int) Math.floor((ytry + gpslat + dy) / 2.0d);
                } else {
                    // As in gg2gps, an empty lookup ends the loop with the current guess.
                    k = 999;
                }
            }
            db.close();
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }
        }
        out[1] = xtry;
        out[0] = ytry;
    }
}

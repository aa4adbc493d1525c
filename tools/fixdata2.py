#!/usr/bin/env python3
"""Writes src/main/res/raw/fixdata2, the fix grid that widget/PixelConverter reads.

One row every 0.2 degree over 72-137.8E, 10-54.8N: id = j*660 + i with i, j the even 0.1 degree
steps from 72E and 10N; x, y = GCJ-02 minus WGS-84 at the point (longitude, latitude) in 1e-5
degree, from the published WGS-84 -> GCJ-02 formula (Krasovsky a, ee). Its out-of-China box is
not applied: the grid is PixelConverter's own box, so every point carries its offset.
Run from the project folder:  python3 tools/fixdata2.py
"""
import math, os, sqlite3

A = 6378245.0
EE = 0.00669342162296594323
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "raw", "fixdata2")


def transform_lat(x, y):
    r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * math.sqrt(abs(x))
    r += (20.0 * math.sin(6.0 * x * math.pi) + 20.0 * math.sin(2.0 * x * math.pi)) * 2.0 / 3.0
    r += (20.0 * math.sin(y * math.pi) + 40.0 * math.sin(y / 3.0 * math.pi)) * 2.0 / 3.0
    r += (160.0 * math.sin(y / 12.0 * math.pi) + 320.0 * math.sin(y * math.pi / 30.0)) * 2.0 / 3.0
    return r


def transform_lng(x, y):
    r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * math.sqrt(abs(x))
    r += (20.0 * math.sin(6.0 * x * math.pi) + 20.0 * math.sin(2.0 * x * math.pi)) * 2.0 / 3.0
    r += (20.0 * math.sin(x * math.pi) + 40.0 * math.sin(x / 3.0 * math.pi)) * 2.0 / 3.0
    r += (150.0 * math.sin(x / 12.0 * math.pi) + 300.0 * math.sin(x / 30.0 * math.pi)) * 2.0 / 3.0
    return r


def offset(lng, lat):
    """GCJ-02 minus WGS-84 at (lng, lat), in degrees: (dlng, dlat)."""
    dlat = transform_lat(lng - 105.0, lat - 35.0)
    dlng = transform_lng(lng - 105.0, lat - 35.0)
    rad = lat / 180.0 * math.pi
    magic = 1 - EE * math.sin(rad) ** 2
    dlat = dlat * 180.0 / ((A * (1 - EE)) / (magic * math.sqrt(magic)) * math.pi)
    dlng = dlng * 180.0 / (A / math.sqrt(magic) * math.cos(rad) * math.pi)
    return dlng, dlat


def rows():
    for j in range(0, 450, 2):
        for i in range(0, 660, 2):
            dlng, dlat = offset(72 + i / 10.0, 10 + j / 10.0)
            yield j * 660 + i, round(dlng * 1e5), round(dlat * 1e5)


def main():
    tmp = OUT + ".tmp"
    if os.path.exists(tmp):
        os.remove(tmp)
    db = sqlite3.connect(tmp)
    db.execute("CREATE TABLE android_metadata (locale TEXT)")
    db.execute("INSERT INTO android_metadata VALUES (?)", ("zh_CN",))
    db.execute("CREATE TABLE fix (id INTEGER PRIMARY KEY, x INTEGER, y INTEGER)")
    db.executemany("INSERT INTO fix (id, x, y) VALUES (?, ?, ?)", rows())
    db.commit()
    db.execute("VACUUM")
    db.close()
    os.replace(tmp, OUT)
    print("%s: %d bytes" % (os.path.normpath(OUT), os.path.getsize(OUT)))


if __name__ == "__main__":
    main()

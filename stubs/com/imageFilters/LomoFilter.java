/*
 * Stand-in for the com.imageFilters library's LomoFilter: the "Lomo" toy-camera look. It raises
 * the contrast, shifts the colours warm (more red, less blue) and darkens the image towards the
 * corners (vignette). imageProcess() works on a copy; the source bitmap is not changed.
 */
package com.imageFilters;

import android.graphics.Bitmap;

public class LomoFilter {
	private static final float CONTRAST = 1.35f;
	private static final int RED_SHIFT = 12;
	private static final int BLUE_SHIFT = -12;
	/** How much darker the corners get than the centre (0..1). */
	private static final float VIGNETTE = 0.7f;

	private final Bitmap src;
	private Bitmap dst = null;

	public LomoFilter(Bitmap src) {
		this.src = src;
	}

	public LomoFilter imageProcess() {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		float cx = w / 2f;
		float cy = h / 2f;
		float maxD2 = cx * cx + cy * cy;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int p = pixels[i];
				float dx = x - cx;
				float dy = y - cy;
				float v = 1 - VIGNETTE * (dx * dx + dy * dy) / maxD2;
				int r = channel(((p >> 16) & 0xff) + RED_SHIFT, v);
				int g = channel((p >> 8) & 0xff, v);
				int b = channel((p & 0xff) + BLUE_SHIFT, v);
				pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
			}
		}
		dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		dst.setPixels(pixels, 0, w, 0, 0, w, h);
		return this;
	}

	public Bitmap getDstBitmap() {
		return dst;
	}

	/** Contrast around mid-grey, then the vignette factor, clamped to 0..255. */
	private static int channel(int c, float vignette) {
		float f = ((c - 128) * CONTRAST + 128) * vignette;
		return f < 0 ? 0 : (f > 255 ? 255 : (int) f);
	}
}

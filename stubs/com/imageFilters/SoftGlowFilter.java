/*
 * Stand-in for the com.imageFilters library's SoftGlowFilter: a soft glow. The image is blurred
 * (box blur, radius px, horizontal then vertical), the blur is brightened by the fraction glow,
 * laid over the image in "screen" mode at half strength, and the result gets the fraction
 * contrast more contrast. imageProcess() works on a copy; the source bitmap is not changed.
 */
package com.imageFilters;

import android.graphics.Bitmap;

public class SoftGlowFilter {
	private final Bitmap src;
	private final int radius;
	private final float glow;
	private final float contrast;
	private Bitmap dst = null;

	public SoftGlowFilter(Bitmap src, int radius, float glow, float contrast) {
		this.src = src;
		this.radius = radius;
		this.glow = glow;
		this.contrast = contrast;
	}

	public SoftGlowFilter imageProcess() {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		int[] blur = new int[w * h];
		boxBlur(pixels, tmp, h, w, w, 1);
		boxBlur(tmp, blur, w, h, 1, w);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int q = blur[i];
			int r = blend((p >> 16) & 0xff, (q >> 16) & 0xff);
			int g = blend((p >> 8) & 0xff, (q >> 8) & 0xff);
			int b = blend(p & 0xff, q & 0xff);
			pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		dst.setPixels(pixels, 0, w, 0, 0, w, h);
		return this;
	}

	public Bitmap getDstBitmap() {
		return dst;
	}

	/** One channel: screen the brightened blur over the original at half strength, then contrast. */
	private int blend(int o, int b) {
		float g = Math.min(255, b * (1 + glow));
		float s = 255 - (255 - o) * (255 - g) / 255;
		float m = ((o + s) / 2 - 128) * (1 + contrast) + 128;
		return m < 0 ? 0 : (m > 255 ? 255 : (int) m);
	}

	/**
	 * Box blur along one direction: lines of len pixels, line l starting at l * lineStep, pixels
	 * step apart. Edge pixels are repeated past the ends. The RGB of in is averaged into out.
	 */
	private void boxBlur(int[] in, int[] out, int lines, int len, int lineStep, int step) {
		int div = 2 * radius + 1;
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			int sr = 0, sg = 0, sb = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + clamp(i, len) * step];
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = 0xff000000 | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				int pOut = in[base + clamp(i - radius, len) * step];
				int pIn = in[base + clamp(i + radius + 1, len) * step];
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}

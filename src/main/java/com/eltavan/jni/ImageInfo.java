package com.eltavan.jni;

/**
 * An icon handed to the engine: its size and its pixels, row by row.
 */
public class ImageInfo {

	public final int width;
	public final int height;
	public final int[] pixels;

	public ImageInfo(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
}

package com.qualazo.opencv;

import java.nio.ByteBuffer;

/**
 * Static native bindings; every method runs in the opencvJNI library.
 */
public class OpencvJNI {
	static {
		// Runs once when the class is initialised, before any native method can be called.
		System.loadLibrary("opencvJNI");
	}

	public static native void naCropImage(String filepath, String outpath, int x, int y, int width, int height);
	public static native void naRotateImage(String filepath, String outpath, int z, boolean needCrop);
	public static native boolean naInitOutput(int width, int height, boolean highQuality);
	public static native boolean naReplaceSrc1AsSrc2();
	public static native boolean naSetSrcFile1(String filepath, int bright);
	public static native boolean naSetSrcFile2(String filepath, int contrast);
	public static native boolean naSetWatermark(int width, int height, int[] pixels);
	public static native boolean naSetMask(int posx, int posy, int[] x, int[] y, int[] width, int[] height, int[] shine);
	public static native void naSetTitle(String str);
	public static native void naSetFontFile(String filepath, String ext);
	public static native boolean naEffectTitle(int type, int param);
	public static native boolean naEffectSingle(int type, int param);
	public static native boolean naSwitchImage(int effect, int param);
	public static native int naGetDestImage(String filepath, ByteBuffer outBuffer);
	public static native void naRelease();
	/**
	 * Callers treat 0 as success, with the result written to outpath.
	 */
	public static native int naBlackAndWhite(String filepath, String outpath, int blockSize, int constValue, int diameter);
	public static native int naInitBWFilter(String filepath);
	/**
	 * Callers treat 0 as success, after which the buffer holds one byte per preview pixel.
	 */
	public static native int naBWFilter(int blockSize, int constValue, int diameter, ByteBuffer buffer);
	public static native void naReleaseBWFilter();
}

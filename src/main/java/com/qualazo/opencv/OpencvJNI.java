/*
 * Static bindings to routines in the native "opencvJNI" library, which loads when the class is
 * first used; each method is native and static, so callers need no instance. The black-and-white
 * activity uses the crop call and the BW filter group: init once per image, filter many times,
 * then release.
 */
package com.qualazo.opencv;

import java.nio.ByteBuffer;

public class OpencvJNI {
	static {
		// Throws UnsatisfiedLinkError if the library cannot be loaded.
		System.loadLibrary("opencvJNI");
	}

	public static native void naCropImage(String filepath, String outpath, int x, int y, int width, int height);
	public static native void naRotateImage(String filepath, String outpath, int degree, boolean needCrop);
	public static native boolean naInitOutput(int width, int height, boolean highQuality);
	public static native boolean naReplaceSrc1AsSrc2();
	public static native boolean naSetSrcFile1(String filepath, int degree);
	public static native boolean naSetSrcFile2(String filepath, int degree);
	public static native boolean naSetWatermark(int width, int height, int[] pixels);
	public static native boolean naSetMask(int width, int height, int[] mask1, int[] mask2, int[] mask3, int[] mask4, int[] mask5);
	public static native void naSetTitle(String title);
	public static native void naSetFontFile(String defaultFontFile, String hansFontFile);
	public static native boolean naEffectTitle(int type, int param);
	public static native boolean naEffectSingle(int type, int param);
	public static native boolean naSwitchImage(int effect, int param);
	public static native int naGetDestImage(String text, ByteBuffer outBuffer);
	public static native void naRelease();
	/**
	 * The activity treats a return of 0 as success and any other value as failure.
	 */
	public static native int naBlackAndWhite(String filepath, String outpath, int blockSize, int constValue, int diameter);
	public static native int naInitBWFilter(String filepath);
	/**
	 * The activity reads the filled buffer as ALPHA_8 pixels, one byte each, and treats a return
	 * of 0 as success.
	 */
	public static native int naBWFilter(int blockSize, int constValue, int diameter, ByteBuffer buffer);
	/**
	 * The activity calls this in onDestroy.
	 */
	public static native void naReleaseBWFilter();
}

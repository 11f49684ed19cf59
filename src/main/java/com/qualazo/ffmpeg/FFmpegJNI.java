package com.qualazo.ffmpeg;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;

/**
 * Static native bindings; every method runs in the ffmpegJNI library. Times are milliseconds.
 * Boxed Integer/Long arguments are outputs: the library overwrites their values.
 */
public class FFmpegJNI {
	static {
		// Runs once when the class is initialised, before any native method can be called.
		System.loadLibrary("ffmpegJNI");
	}

	public static native void nativeInit();
	public static native int naGetAvcodecVersion();

	// 录制: RGBA frames of the slate, overlays, then the PCM of the microphone
	public static native void naInitLogoOverlay(ByteBuffer rgba, int width, int height);
	public static native void naInitHeadOverlay(ByteBuffer rgba, int width, int height);
	public static native void initialize264(String outFile, int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean fileExists);
	/** Callers treat 0 as success. */
	public static native int writeframe(ByteBuffer rgba, long pts);
	/** Callers treat 0 as success, after which the output file is complete. */
	public static native int close();
	public static native void muxVideoAndPCM(String pcmFile, String videoFile, String outFile);

	// 导入视频
	public static native void naClearConvertProgress();
	public static native void naLoadWaterMark(ByteBuffer rgba, int width, int height);
	/** Returns the duration in seconds; 0 or less is a failure. */
	public static native long naConvertVideo(String srcFile, String outFile, ByteBuffer watermark, int width, int height);
	public static native int naGetConvertProgress();

	// 缩略图
	public static native void naStartCapture(String file, Integer width, Integer height);
	public static native long naGetCaptureDuration();
	/** Returns the pts of the frame drawn into bitmap, below 0 when there is none. */
	public static native long naDrawFrameAt(int width, int height, Bitmap bitmap, int ms);
	public static native void naStopCapture();

	// 源视频播放: naGetSrcFrame returns 0 for a video frame, 1 for an audio frame, else the end
	public static native void naInitSrc(String file, Integer width, Integer height, Long videoDuration, Long audioDuration);
	/** 0 when the source has no audio. */
	public static native int naGetSrcAudioSampleRate();
	public static native long naGetSrcAudioChannelLayout();
	public static native int naGetSrcAudioChannels();
	public static native void naSeekSrcVideo(long ms);
	public static native int naGetSrcFrame(int mode, long prevPts, Long pts);
	public static native int naGetSrcVideoBitmap(int width, int height, Bitmap bitmap);
	/** Returns the number of interleaved samples written. */
	public static native int naGetSrcAudioBuf(short[] buffer);
	public static native void naSrcAudioWrite(short[] buffer, int len);
	public static native void naReleaseSrc();

	// 剪切: fragments are start/end pairs to remove; returns the new duration, below 0 on failure
	public static native long naCutVideo(String srcFile, String outFile, long[] fragments);
	public static native int naGetCutVideoProgress();

	// 插入视频
	public static native int naInitInsert(String file, int sampleRate, long channelLayout, int channels);
	public static native long naGetInsertVideoDuration();
	public static native void naSeekInsertVideo(long ms);
	public static native int naGetInsertFrame(int mode, long prevPts, Long pts);
	public static native int naGetInsertBitmap(int width, int height, Bitmap bitmap);
	public static native int naGetInsertAudioBuf(short[] buffer);
	public static native void naReleaseInsert();
	/** Returns the new duration, below 0 on failure. */
	public static native long naInsertVideoAt(String srcFile, String outFile, String insertFile, long ms);
	public static native int naGetInserVideoProgress();

	// 配音
	public static native void naInitAac(String file, int sampleRate, long channelLayout, int channels);
	public static native void naSeekAac(long ms);
	/** Returns the number of interleaved samples written, below 0 at the end of the file. */
	public static native int naReadAac(int samplesPerChannel, short[] buffer);
	public static native void naReleaseAac();
	/** Callers treat 0 as success. */
	public static native int naDubbing(String srcFile, String[] aacFiles, long[] startMs, String outFile, int mixMode);
	public static native int naGetDubbingProgress();

	// 背景音乐: the merge uses the music opened by naInitMusic
	public static native void naInitMusic(String file, int sampleRate, long channelLayout, int channels, double factor, Long duration);
	public static native int naGetLoadWaveProgress();
	/** Returns the number of wave values written to each array. */
	public static native int naReadMusicWave(int perSecond, short[] left, short[] right);
	public static native void naSeekMusic(long ms);
	public static native void naReadMusicFramePcm(short[] buffer, boolean cover);
	public static native void naReleaseMusic();
	/** Callers treat 0 as success. */
	public static native int naMusicMerge(String srcFile, String outFile, boolean cover);
	public static native int naMusicMergeWithOnlyVideo(String srcFile, String outFile);
	public static native int naGetMusicMergeProgress();

	// 图片生成视频
	public static native void initImages2Video(String outFile, int width, int height);
	public static native int importImageFrame(ByteBuffer rgba, int width, int height, long pts);
	public static native void endImageImport();
	/** Returns the duration, below 0 on failure. */
	public static native long insertBackMusic(String musicFile, String videoFile, String outFile);
}

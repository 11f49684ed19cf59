// Stands in for the FFmpeg media engine (libffmpegJNI) behind com.qualazo.ffmpeg.FFmpegJNI, which
// can't be had. Its "videos" are small text files: a header line (frame size, audio rate, channels,
// video and audio length in ms) and one line per video frame (pts, the frame's average colour).
// The audio is silence of that length. Encoding writes what was fed, edits rewrite the frame list
// and lengths, decoders hand the frames back (a bitmap filled with the frame's colour) with audio
// frames of 1024 samples per channel in pts order. Other files are read through
// MediaMetadataRetriever (duration, size, has-audio), so a gallery video or a song is known by what
// a test registers for it (ShadowMediaMetadataRetriever.addMetadata). Progress jumps to 100 when a
// job ends. Overlays, the version, audio output and the music's position (its sound is silence)
// are no-ops (the defaults of unshadowed natives).
package stub.shadow;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import com.qualazo.ffmpeg.FFmpegJNI;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(FFmpegJNI.class)
public class ShadowFFmpegJNI {
	private static final String MAGIC = "STUBMEDIA ";

	/** One media file. frames holds {pts, argb}. rate 0 means no audio. */
	static class Media {
		int w, h, rate, channels;
		long videoMs, audioMs;
		List<long[]> frames = new ArrayList<long[]>();
	}

	/** Reading position in a media file, as a demuxer keeps it. */
	static class Reader {
		final Media m;
		int vi, ai, colour;
		boolean decoded;

		Reader(Media m) { this.m = m; }

		long audioPts(int i) { return i * 1024000L / m.rate; }

		int audioFrames() { return m.rate == 0 ? 0 : (int) ((m.audioMs * m.rate / 1000 + 1023) / 1024); }

		void seek(long ms) {
			for (vi = 0; vi < m.frames.size() && m.frames.get(vi)[0] < ms; vi++);
			ai = m.rate == 0 ? 0 : (int) (ms * m.rate / 1024000);
		}

		int next(Long pts) {
			boolean v = vi < m.frames.size(), a = ai < audioFrames();
			if (v && (!a || m.frames.get(vi)[0] <= audioPts(ai))) {
				long[] f = m.frames.get(vi++);
				colour = (int) f[1];
				decoded = true;
				set(pts, f[0]);
				return 0;
			}
			if (!a) return -1;
			set(pts, audioPts(ai++));
			return 1;
		}

		int bitmap(Bitmap b) {
			if (!decoded) return -1;
			b.eraseColor(colour);
			return 0;
		}

		int audio(short[] buf) {
			int n = Math.min(buf.length, 1024 * m.channels);
			Arrays.fill(buf, 0, n, (short) 0);
			return n;
		}
	}

	private static Media enc, capture, music;
	private static String encPath;
	private static int encSrcW, encSrcH;
	private static Reader src, insert;
	private static Media aac;
	private static long aacPos, aacEnd;
	private static int aacChannels;
	private static volatile int convertProgress, cutProgress, insertProgress, dubProgress, mergeProgress, waveProgress;

	/** Writes an out-parameter the caller made with new Integer(..)/new Long(..). */
	static void set(Object box, long v) {
		try {
			Field f = box.getClass().getDeclaredField("value");
			f.setAccessible(true);
			if (box instanceof Integer) f.setInt(box, (int) v); else f.setLong(box, v);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Media load(String path) {
		if (path == null || !new File(path).isFile()) return null;
		try (BufferedReader r = new BufferedReader(new FileReader(path))) {
			char[] head = new char[MAGIC.length()];
			if (r.read(head) == head.length && MAGIC.equals(new String(head))) {
				Media m = new Media();
				String[] p = r.readLine().split(" ");
				m.w = Integer.parseInt(p[0]);
				m.h = Integer.parseInt(p[1]);
				m.rate = Integer.parseInt(p[2]);
				m.channels = Integer.parseInt(p[3]);
				m.videoMs = Long.parseLong(p[4]);
				m.audioMs = Long.parseLong(p[5]);
				for (String l; (l = r.readLine()) != null;) {
					p = l.split(" ");
					m.frames.add(new long[] {Long.parseLong(p[0]), Long.parseLong(p[1])});
				}
				return m;
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
		return probe(path);
	}

	/** A file of another format: what MediaMetadataRetriever knows of it, one grey frame per 100 ms. */
	private static Media probe(String path) {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(path);
			String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (d == null) return null;
			Media m = new Media();
			String w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			if (w != null && h != null) {
				m.w = Integer.parseInt(w);
				m.h = Integer.parseInt(h);
				m.videoMs = Long.parseLong(d);
				for (long t = 0; t < m.videoMs; t += 100) m.frames.add(new long[] {t, 0xff808080});
			}
			if (w == null || "yes".equals(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
				m.rate = 44100;
				m.channels = 2;
				m.audioMs = Long.parseLong(d);
			}
			return m;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try { r.release(); } catch (IOException e) { }
		}
	}

	/**
	 * Writes a video, and tells the device's media framework about it as it would read an mp4: its
	 * metadata and middle frame (what ThumbnailUtils takes) for MediaMetadataRetriever, its length for
	 * MediaPlayer (VideoView).
	 */
	static boolean save(Media m, String path) {
		try (Writer w = new FileWriter(path)) {
			w.write(MAGIC + m.w + " " + m.h + " " + m.rate + " " + m.channels + " " + m.videoMs + " " + m.audioMs + "\n");
			for (long[] f : m.frames) w.write(f[0] + " " + f[1] + "\n");
		} catch (IOException e) {
			return false;
		}
		long ms = Math.max(m.videoMs, m.audioMs);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, m.rate == 0 ? "no" : "yes");
		if (!m.frames.isEmpty()) {
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(m.w));
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(m.h));
			Bitmap b = Bitmap.createBitmap(Math.max(m.w, 1), Math.max(m.h, 1), Bitmap.Config.ARGB_8888);
			b.eraseColor((int) m.frames.get(m.frames.size() / 2)[1]);
			ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, b);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
		return true;
	}

	/** Average colour of 8x8 pixels spread over a frame, read back as the Bitmap it was copied from. */
	private static long colourOf(ByteBuffer rgba, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ByteBuffer d = rgba.duplicate();
		d.rewind();
		b.copyPixelsFromBuffer(d);
		int r = 0, g = 0, bl = 0;
		for (int i = 0; i < 64; i++) {
			int c = b.getPixel((i % 8) * w / 8, (i / 8) * h / 8);
			r += Color.red(c);
			g += Color.green(c);
			bl += Color.blue(c);
		}
		b.recycle();
		return Color.rgb(r / 64, g / 64, bl / 64) & 0xffffffffL;
	}

	// 录制 and images to video: frames are kept until close writes them; the length is the last pts
	@Implementation
	protected static void initialize264(String out, int srcW, int srcH, int dstW, int dstH, boolean fileExists) {
		enc = new Media();
		enc.w = dstW;
		enc.h = dstH;
		encSrcW = srcW;
		encSrcH = srcH;
		encPath = out;
	}

	@Implementation
	protected static int writeframe(ByteBuffer rgba, long pts) {
		if (enc == null) return -1;
		enc.frames.add(new long[] {pts, colourOf(rgba, encSrcW, encSrcH)});
		enc.videoMs = pts;
		return 0;
	}

	@Implementation
	protected static int close() {
		if (enc == null) return -1;
		boolean ok = save(enc, encPath);
		enc = null;
		return ok ? 0 : -2;
	}

	/** The PCM's format is the recorder's (44100 Hz mono assumed); its sound spans the video. */
	@Implementation
	protected static void muxVideoAndPCM(String pcm, String video, String out) {
		Media m = load(video);
		if (m == null) return;
		if (new File(pcm).length() > 0) {
			m.rate = 44100;
			m.channels = 1;
			m.audioMs = m.videoMs;
		}
		save(m, out);
	}

	@Implementation
	protected static void initImages2Video(String out, int w, int h) {
		initialize264(out, w, h, w, h, false);
	}

	@Implementation
	protected static int importImageFrame(ByteBuffer rgba, int w, int h, long pts) {
		return writeframe(rgba, pts);
	}

	@Implementation
	protected static void endImageImport() {
		close();
	}

	/** The music (looped or cut) becomes the sound of the whole video. */
	@Implementation
	protected static long insertBackMusic(String musicFile, String video, String out) {
		Media v = load(video), a = load(musicFile);
		if (v == null || a == null || a.rate == 0) return -1;
		v.rate = a.rate;
		v.channels = a.channels;
		v.audioMs = v.videoMs;
		return save(v, out) ? v.videoMs : -1;
	}

	// 导入
	@Implementation
	protected static void naClearConvertProgress() {
		convertProgress = 0;
	}

	@Implementation
	protected static long naConvertVideo(String in, String out, ByteBuffer wm, int w, int h) {
		Media m = load(in);
		if (m == null || m.videoMs <= 0 || !save(m, out)) return -1;
		convertProgress = 100;
		return (m.videoMs + 999) / 1000;
	}

	@Implementation
	protected static int naGetConvertProgress() {
		return convertProgress;
	}

	// 缩略图
	@Implementation
	protected static synchronized void naStartCapture(String path, Integer w, Integer h) {
		capture = load(path);
		if (capture == null) return;
		set(w, capture.w);
		set(h, capture.h);
	}

	@Implementation
	protected static synchronized long naGetCaptureDuration() {
		return capture == null ? 0 : capture.videoMs;
	}

	@Implementation
	protected static synchronized long naDrawFrameAt(int w, int h, Bitmap bmp, int ms) {
		if (capture == null || capture.frames.isEmpty() || ms > capture.videoMs) return -1;
		long[] f = capture.frames.get(0);
		for (long[] g : capture.frames) if (g[0] <= ms) f = g;
		bmp.eraseColor((int) f[1]);
		return f[0];
	}

	@Implementation
	protected static synchronized void naStopCapture() {
		capture = null;
	}

	// 源视频
	@Implementation
	protected static synchronized void naInitSrc(String path, Integer w, Integer h, Long videoMs, Long audioMs) {
		Media m = load(path);
		src = m == null ? null : new Reader(m);
		if (m == null) return;
		set(w, m.w);
		set(h, m.h);
		set(videoMs, m.videoMs);
		set(audioMs, m.audioMs);
	}

	@Implementation
	protected static synchronized int naGetSrcAudioSampleRate() {
		return src == null ? 0 : src.m.rate;
	}

	/** AV_CH_LAYOUT_MONO (4) or AV_CH_LAYOUT_STEREO (3). */
	@Implementation
	protected static synchronized long naGetSrcAudioChannelLayout() {
		return src == null || src.m.channels != 1 ? 3 : 4;
	}

	@Implementation
	protected static synchronized int naGetSrcAudioChannels() {
		return src == null ? 0 : src.m.channels;
	}

	@Implementation
	protected static synchronized void naSeekSrcVideo(long ms) {
		if (src != null) src.seek(ms);
	}

	@Implementation
	protected static synchronized int naGetSrcFrame(int mode, long prevPts, Long pts) {
		return src == null ? -1 : src.next(pts);
	}

	@Implementation
	protected static synchronized int naGetSrcVideoBitmap(int w, int h, Bitmap bmp) {
		return src == null ? -1 : src.bitmap(bmp);
	}

	@Implementation
	protected static synchronized int naGetSrcAudioBuf(short[] buf) {
		return src == null ? 0 : src.audio(buf);
	}

	@Implementation
	protected static synchronized void naReleaseSrc() {
		src = null;
	}

	// 剪切
	/** t minus the parts of the cut fragments (start/end pairs) that lie before it. */
	private static long afterCut(long t, long[] frag) {
		long r = t;
		for (int i = 0; i + 1 < frag.length; i += 2) r -= Math.max(0, Math.min(t, frag[i + 1]) - frag[i]);
		return r;
	}

	@Implementation
	protected static long naCutVideo(String in, String out, long[] frag) {
		cutProgress = 0;
		Media m = load(in);
		if (m == null) return -1;
		List<long[]> kept = new ArrayList<long[]>();
		for (long[] f : m.frames) {
			// a frame is kept when the instant at its pts lies outside every fragment
			if (afterCut(f[0] + 1, frag) > afterCut(f[0], frag)) kept.add(new long[] {afterCut(f[0], frag), f[1]});
		}
		m.frames = kept;
		m.videoMs = afterCut(m.videoMs, frag);
		m.audioMs = afterCut(m.audioMs, frag);
		if (!save(m, out)) return -1;
		cutProgress = 100;
		return m.videoMs;
	}

	@Implementation
	protected static int naGetCutVideoProgress() {
		return cutProgress;
	}

	// 插入: the clip's sound is resampled to the source's format
	@Implementation
	protected static synchronized int naInitInsert(String path, int rate, long layout, int channels) {
		Media m = load(path);
		insert = m == null ? null : new Reader(m);
		if (m == null) return -1;
		if (m.rate != 0) {
			m.rate = rate;
			m.channels = channels;
		}
		return 0;
	}

	@Implementation
	protected static synchronized long naGetInsertVideoDuration() {
		return insert == null ? 0 : insert.m.videoMs;
	}

	@Implementation
	protected static synchronized void naSeekInsertVideo(long ms) {
		if (insert != null) insert.seek(ms);
	}

	@Implementation
	protected static synchronized int naGetInsertFrame(int mode, long prevPts, Long pts) {
		return insert == null ? -1 : insert.next(pts);
	}

	@Implementation
	protected static synchronized int naGetInsertBitmap(int w, int h, Bitmap bmp) {
		return insert == null ? -1 : insert.bitmap(bmp);
	}

	@Implementation
	protected static synchronized int naGetInsertAudioBuf(short[] buf) {
		return insert == null ? 0 : insert.audio(buf);
	}

	@Implementation
	protected static synchronized void naReleaseInsert() {
		insert = null;
	}

	/** The clip goes in at ms; what follows moves back by its length. */
	@Implementation
	protected static long naInsertVideoAt(String in, String out, String clip, long ms) {
		insertProgress = 0;
		Media a = load(in), b = load(clip);
		if (a == null || b == null) return -1;
		List<long[]> frames = new ArrayList<long[]>();
		for (long[] f : a.frames) if (f[0] < ms) frames.add(f);
		for (long[] f : b.frames) frames.add(new long[] {f[0] + ms, f[1]});
		for (long[] f : a.frames) if (f[0] >= ms) frames.add(new long[] {f[0] + b.videoMs, f[1]});
		a.frames = frames;
		a.videoMs += b.videoMs;
		if (a.rate != 0) a.audioMs += b.videoMs;
		if (!save(a, out)) return -1;
		insertProgress = 100;
		return a.videoMs;
	}

	@Implementation
	protected static int naGetInserVideoProgress() {
		return insertProgress;
	}

	// 配音: a recorded fragment, read in the source's format
	@Implementation
	protected static synchronized void naInitAac(String path, int rate, long layout, int channels) {
		aac = load(path);
		aacChannels = channels;
		aacPos = 0;
		aacEnd = aac == null ? 0 : aac.audioMs * rate / 1000;
		if (aac != null) aac.rate = rate;
	}

	@Implementation
	protected static synchronized void naSeekAac(long ms) {
		if (aac != null) aacPos = ms * aac.rate / 1000;
	}

	@Implementation
	protected static synchronized int naReadAac(int samples, short[] buf) {
		if (aac == null || aacPos >= aacEnd) return -1;
		int n = (int) Math.min(Math.min(samples, aacEnd - aacPos), buf.length / aacChannels);
		aacPos += n;
		Arrays.fill(buf, 0, n * aacChannels, (short) 0);
		return n * aacChannels;
	}

	@Implementation
	protected static synchronized void naReleaseAac() {
		aac = null;
	}

	/** The video's sound lasts at least to the end of the last fragment. */
	@Implementation
	protected static int naDubbing(String in, String[] files, long[] starts, String out, int mode) {
		dubProgress = 0;
		Media v = load(in);
		if (v == null) return -1;
		for (int i = 0; i < files.length; i++) {
			Media a = load(files[i]);
			if (a == null || a.rate == 0) continue;
			if (v.rate == 0) {
				v.rate = a.rate;
				v.channels = a.channels;
			}
			v.audioMs = Math.max(v.audioMs, starts[i] + a.audioMs);
		}
		if (!save(v, out)) return -1;
		dubProgress = 100;
		return 0;
	}

	@Implementation
	protected static int naGetDubbingProgress() {
		return dubProgress;
	}

	// 背景音乐: opened in the source's format; its sound is silence, so mixing leaves the buffer
	@Implementation
	protected static synchronized void naInitMusic(String path, int rate, long layout, int channels, double factor, Long duration) {
		waveProgress = 0;
		music = load(path);
		if (music == null || music.rate == 0) {
			music = null;
			return;
		}
		music.rate = rate;
		music.channels = channels;
		set(duration, music.audioMs);
	}

	@Implementation
	protected static synchronized int naReadMusicWave(int perSecond, short[] left, short[] right) {
		int n = music == null ? 0 : (int) Math.min(left.length, music.audioMs * perSecond / 1000);
		Arrays.fill(left, 0, n, (short) 0);
		Arrays.fill(right, 0, n, (short) 0);
		waveProgress = 100;
		return n;
	}

	@Implementation
	protected static int naGetLoadWaveProgress() {
		return waveProgress;
	}

	@Implementation
	protected static synchronized void naReadMusicFramePcm(short[] buf, boolean cover) {
		if (music != null && cover) Arrays.fill(buf, (short) 0);
	}

	@Implementation
	protected static synchronized void naReleaseMusic() {
		music = null;
	}

	/** The music, looped over the video, replaces (cover) or joins its sound. */
	@Implementation
	protected static synchronized int naMusicMerge(String in, String out, boolean cover) {
		mergeProgress = 0;
		Media v = load(in);
		if (v == null || music == null) return -1;
		if (cover || v.rate == 0) {
			v.rate = music.rate;
			v.channels = music.channels;
		}
		v.audioMs = Math.max(v.audioMs, v.videoMs);
		if (!save(v, out)) return -1;
		mergeProgress = 100;
		return 0;
	}

	@Implementation
	protected static int naMusicMergeWithOnlyVideo(String in, String out) {
		return naMusicMerge(in, out, true);
	}

	@Implementation
	protected static int naGetMusicMergeProgress() {
		return mergeProgress;
	}
}

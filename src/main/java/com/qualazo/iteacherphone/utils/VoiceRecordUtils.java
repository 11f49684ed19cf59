/*
 * Records the microphone through AudioRecord on a background thread. Calls go in order
 * creatAudioRecord, startRecord, any pauseRecord and continueRecord pairs, then stopRecord. After
 * stopping, the writer thread alone closes the file, stops and releases the recorder and nulls it,
 * so creatAudioRecord must run again before another startRecord.
 */
package com.qualazo.iteacherphone.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.qualazo.iteacherphone.common.Constants;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音：麦克风的声音写成 PCM 文件（44100 Hz、单声道、16 位小端，无文件头），放在 TMP_PATH 下。
 * 暂停期间的声音丢弃。停止后文件写完关闭，再向 handler 发 MSG_FINISHED，由它把声音并入视频。
 */
public class VoiceRecordUtils {
	private static final int MSG_FINISHED = 10001;
	private static final int SAMPLE_RATE = 44100;

	private Handler handler;
	private AudioRecord audioRecord;
	private int bufferSize;
	private String fileName;
	/**
	 * volatile because other threads set these flags while the writer thread polls them.
	 */
	private volatile boolean isRecording = false;
	private volatile boolean isPaused = false;

	public VoiceRecordUtils(Handler handler) {
		this.handler = handler;
	}

	public void creatAudioRecord(String name) {
		fileName = Constants.TMP_PATH + "/" + name;
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	public void startRecord() {
		audioRecord.startRecording();
		// Set before the thread starts so its loop is entered at once.
		isRecording = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				writeDataToFile();
			}
		}).start();
	}

	public void pauseRecord() {
		isPaused = true;
	}

	public void continueRecord() {
		isPaused = false;
	}

	public void stopRecord() {
		isRecording = false;
	}

	private void writeDataToFile() {
		byte[] data = new byte[bufferSize];
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			try {
				while (isRecording) {
					// Reads keep draining the recorder while paused, so the paused audio is
					// dropped rather than delayed; at 44100 Hz 16-bit mono each second is 88200
					// bytes.
					int len = audioRecord.read(data, 0, bufferSize);
					if (len > 0 && !isPaused) {
						fos.write(data, 0, len);
					}
				}
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		audioRecord.stop();
		audioRecord.release();
		audioRecord = null;
		handler.sendEmptyMessage(MSG_FINISHED);
	}
}

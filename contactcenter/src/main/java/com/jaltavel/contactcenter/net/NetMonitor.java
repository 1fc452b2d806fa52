/*
 * Watches link quality by running a continuous ping to a fixed host on its own thread. Every 20
 * seconds it picks the PjSipService audio codec from that window's replies: PCMU when at least 99%
 * answered and the average delay is at most 80 ms, ILBC otherwise or when no reply arrived. init()
 * creates and starts the single instance once, and getInstance() returns null before that.
 * pingHost is a one-shot delay probe that needs no instance.
 */
package com.jaltavel.contactcenter.net;

import android.text.TextUtils;
import android.util.Log;

import com.normetix.pjsip.PjSipService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetMonitor {
	private static NetMonitor mInstance = null;

	/**
	 * Milliseconds between codec decisions, and also the delay before the first one.
	 */
	public static final long MONITOR_INTERVAL = 20 * 1000;
	public static final String PING_ONCE_CMD = "ping -c 1 %s";
	/**
	 * Thresholds used by monitor(): a success rate as a fraction and a delay in milliseconds.
	 */
	public static final double MIN_SUCCESS_RATE = 0.99;
	public static final double MAX_DELAY_TIME = 80;

	private PjSipService mPjService;
	PingThread mPingThread;
	MonitorTask mMonitorTask;
	Timer mTimer;
	
	/**
	 * Cumulative since start and never reset; they feed the public getters.
	 */
	int mTotalPacketNumber = 0;
	int mSuccessPacketNumber = 0;
	
	/**
	 * Per-window counts, cleared by reset() after each codec decision.
	 */
	int mPerTotalPacketNumber = 0;
	int mPerSuccessPacketNumber = 0;
	
	double mMinDelay = Double.MAX_VALUE;
	double mMaxDelay = Double.MIN_VALUE;
	double mDelay = 0;
	/**
	 * Per-window delay sum, also cleared by reset(); min, max, last delay and mDelayLog keep
	 * growing across windows.
	 */
	double mSumDelay = 0;
	
	ArrayList<Double> mDelayLog;

	/**
	 * Captures the text between "time=" and "ms".
	 */
	static Pattern p = Pattern.compile("time=(.*)ms");

	private NetMonitor(PjSipService pjService) {
		mPjService = pjService;
		mPingThread = new PingThread();
		mDelayLog = new ArrayList<Double>();
		mTimer = new Timer();
		mMonitorTask = new MonitorTask();
	}

	void startMonitor() {
		Log.i("NET_MONITOR", "START MONITOR!!!");
		mPingThread.start();
		mTimer.schedule(mMonitorTask, MONITOR_INTERVAL, MONITOR_INTERVAL);
	}

	class PingThread extends Thread {
		Process mProcess;

		@Override
		public void run() {
			try {
				String cmd = "ping 203.0.113.20";
				mProcess = Runtime.getRuntime().exec(cmd);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			BufferedReader buf = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
			boolean readed = false;
			String str = new String();
			try {
				while ((str = buf.readLine()) != null && !isInterrupted()) {
					Log.i("NET_MONITOR", "PING:" + str);
					// the first line of ping output is a header, not a reply
					if (readed) {
						// Every line after the header counts as a sent packet, reply or not, so
						// status lines without a time lower the success rate.
						mTotalPacketNumber++;
						mPerTotalPacketNumber++;
						Double delay = parseDelayTime(str);
						if (delay != null) {
							mSuccessPacketNumber++;
							mPerSuccessPacketNumber++;
							mDelay = delay;
							if (mMinDelay > delay) {
								mMinDelay = delay;
							}
							if (mMaxDelay < delay) {
								mMaxDelay = delay;
							}
							mSumDelay += delay;
							mDelayLog.add(delay);
						}
					} else {
						readed = true;
					}
				}
				mProcess.destroy();
			} catch (Exception e) {

			}
		}
	}

	void monitor() {
		if (mPerTotalPacketNumber != 0 && mPerSuccessPacketNumber != 0) {
			// Example: 19 replies out of 20 lines give 0.95, below 0.99, so ILBC is chosen even at
			// a 40 ms average. 20 of 20 with a delay sum of 1000 give 1.0 and 50 ms, so PCMU.
			double successRate = (double) mPerSuccessPacketNumber / mPerTotalPacketNumber;
			double avgDelay = mSumDelay / mPerSuccessPacketNumber;
			Log.i("NET_MONITOR", "Success Rate:" + successRate);
			Log.i("NET_MONITOR", "Average Delay:" + avgDelay);
			if (successRate < MIN_SUCCESS_RATE || avgDelay > MAX_DELAY_TIME) {
				mPjService.setAudioCodec("ILBC/8000/1");
			} else {
				mPjService.setAudioCodec("PCMU/8000/1");
			}
		} else {
			// No line or no reply in this window falls back to ILBC.
			mPjService.setAudioCodec("ILBC/8000/1");
		}
		// Each window is judged on its own; reset() starts the next one from zero.
		reset();
	}

	void reset() {
		mSumDelay = 0;
		mPerSuccessPacketNumber = 0;
		mPerTotalPacketNumber = 0;
	}

	public double getSuccessRate() {
		// Uses the cumulative totals since start, not the current window.
		return (double) mSuccessPacketNumber / mTotalPacketNumber;
	}

	public int getTotalPacketNumber() {
		return mTotalPacketNumber;
	}

	public int getSuccessPacketNumber() {
		return mSuccessPacketNumber;
	}

	public double getDelay() {
		return mDelay;
	}

	class MonitorTask extends TimerTask {
		@Override
		public void run() {
			monitor();
		}
	}

	/**
	 * Synchronized so concurrent first calls create one instance and start one ping thread; later
	 * calls are ignored, even with a different service.
	 */
	public static synchronized void init(PjSipService pjService) {
		if (mInstance == null) {
			mInstance = new NetMonitor(pjService);
			mInstance.startMonitor();
		}
	}

	public static synchronized NetMonitor getInstance() {
		return mInstance;
	}

	/**
	 * Returns the delay in milliseconds after the first "time=" on the line, or null when the line
	 * is empty, has no match or the value isn't a number.
	 */
	public static Double parseDelayTime(String result) {
		if (!TextUtils.isEmpty(result)) {
			Matcher m = p.matcher(result);
			String delayString = "";
			if (m.find()) {
				delayString = m.group(1).trim();
			}

			if (!TextUtils.isEmpty(delayString)) {
				try {
					return Double.parseDouble(delayString);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Runs a single-packet ping and returns the last delay found in its output. Double.MAX_VALUE
	 * stands for a failure to start, no reply or a read error, so such a host ranks worst in any
	 * comparison by delay.
	 */
	public static double pingHost(String host) {
		Process process;
		try {
			String cmd = String.format(PING_ONCE_CMD, host);
			process = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			return Double.MAX_VALUE;
		}
		BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String str = new String();
		try {
			double communicateDelay = Double.MAX_VALUE;
			while ((str = buf.readLine()) != null) {
				Double v = parseDelayTime(str);
				if (v != null) {
					communicateDelay = v;
				}
			}
			process.destroy();
			return communicateDelay;
		} catch (Exception e) {

		}
		return Double.MAX_VALUE;
	}
}

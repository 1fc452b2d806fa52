/*
 * Samples the cumulative network bytes sent and received once a second, both for every installed
 * package whose name contains CC and for every one containing MM, and posts both readings to the
 * caller's Handler. A separate thread runs a continuous ping to a fixed host and keeps a text
 * summary of the latest delay and reply rate. The timer appends that summary to the CC reading.
 * The uid lists are rebuilt on each start().
 */
package com.jaltavel.contactcenter.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Monitor {
	public static final String CC = "com.jaltavel.contactcenter";
	public static final String MM = "com.tencent.mm";

	Timer mTimer;
	MonitorTimerTask mTask;

	/**
	 * Uids matched by package name in initUids; several packages can match, and their traffic is
	 * summed.
	 */
	ArrayList<Integer> mCcUids = new ArrayList<Integer>();
	ArrayList<Integer> mMmUids = new ArrayList<Integer>();

	Handler mHandler;
	Ping mPing;
	Context mContext;

	int mTempSeq;
	double mTempDelay;
	/**
	 * Totals from the previous tick, used to turn cumulative counters into per-second deltas; they
	 * start at zero, so the first delta equals the whole total.
	 */
	long mCcTxBytes;
	long mCcRxBytes;
	long mMmTxBytes;
	long mMmRxBytes;
	
	/**
	 * Summary written by the ping thread and read by the timer; null until the first reply is
	 * parsed.
	 */
	String mCcPing;
	String mCc;
	String mMm;
	PingThread mPingThread;
	
	public Monitor(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
	}

	public void start() {
		initUids();
		mTimer = new Timer();
		mTask = new MonitorTimerTask();
		mTimer.schedule(mTask, 0, 1000);
		mPingThread = new PingThread();
		mPingThread.start();
	}

	void initUids() {
		mCcUids.clear();
		mMmUids.clear();
		// Uses contains() rather than equality, so any package whose name includes CC or MM is
		// counted too.
		List<PackageInfo> packinfos = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_PERMISSIONS);
		for (PackageInfo packageInfo : packinfos) {
			if (packageInfo.applicationInfo.packageName.contains(CC))
				mCcUids.add(packageInfo.applicationInfo.uid);
			if (packageInfo.applicationInfo.packageName.contains(MM))
				mMmUids.add(packageInfo.applicationInfo.uid);
		}
	}

	long getTxBytes(List<Integer> uids) {
		long tx = 0;
		for (Integer uid : uids) {
			tx += TrafficStats.getUidTxBytes(uid);
		}
		return tx;
	}

	long getRxBytes(List<Integer> uids) {
		long rx = 0;
		for (Integer uid : uids) {
			rx += TrafficStats.getUidRxBytes(uid);
		}
		return rx;
	}

	/**
	 * Group 1 is the sequence number, group 3 the delay before "ms".
	 */
	final static Pattern p = Pattern.compile("icmp_seq=(.*) ttl(.*)time=(.*)ms");

	/**
	 * Stores the last match's sequence and delay in mTempSeq and mTempDelay. Returns false for
	 * empty input, for no match (parsing "" throws) or for a non-positive value. Example:
	 * "icmp_seq=3 ttl=55 time=12.4 ms" gives seq 3 and delay 12.4.
	 */
	public boolean parsePingResult(String result) {
		if (!TextUtils.isEmpty(result)) {
			Matcher m = p.matcher(result);
			String seqStr = "";
			String delayStr = "";
			while (m.find()) {
				seqStr = m.group(1).trim();
				delayStr = m.group(3).trim();
			}

			try {
				mTempSeq = Integer.parseInt(seqStr);
				mTempDelay = Double.parseDouble(delayStr);
			} catch (Exception e) {
				return false;
			}

			if (mTempSeq <= 0 || mTempDelay <= 0) {
				return false;
			}
			return true;
		}

		return false;
	}

	public void stop() {
		// Does nothing unless the ping process started; interrupting ends the read loop when the
		// next line is read, after which the process is destroyed.
		if (mPingThread != null && mPingThread.mProcess != null) {
			mPingThread.interrupt();
			mTimer.cancel();
		}
	}

	class PingThread extends Thread {
		Process mProcess;
		int mTotalPacketNumber = -1;
		int mSuccessPacketNumber;
		@Override
		public void run() {
			Process process = null;
			try {
				String cmd = "ping 203.0.113.20";
				process = Runtime.getRuntime().exec(cmd);
				mProcess = process;
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
			BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String str = new String();
			try {
				while ((str = buf.readLine()) != null && !isInterrupted()) {
					// Cleared before each line so a line that fails to parse leaves no earlier
					// value behind.
					mTempSeq = 0;
					mTempDelay = 0;
					if (parsePingResult(str)) {
						// The latest sequence number serves as the count of packets sent, so gaps
						// in the sequence count as losses. Example: replies with seq 1, 2, 4 and 5
						// end with success 4 and total 5, giving "80.00%\n4/5".
						mTotalPacketNumber = mTempSeq;
						mSuccessPacketNumber++;
						double p = mSuccessPacketNumber * 100 / (double)mTotalPacketNumber;
						String lost = String.format("%.2f", p) + "%\n" + mSuccessPacketNumber + "/" + mTotalPacketNumber;
						mCcPing = String.format("%.2f ms\n%s", mTempDelay, lost);
					}
				}
				process.destroy();
			} catch (Exception e) {

			}
		}
	}

	class MonitorTimerTask extends TimerTask {

		@Override
		public void run() {

			long cTx = getTxBytes(mCcUids);
			long cRx = getRxBytes(mCcUids);

			// Delta since the last tick, that is bytes per one-second interval; the string holds
			// delta tx/rx, then total tx/rx, then the ping summary.
			long cSTx = cTx - mCcTxBytes;
			long cSRx = cRx - mCcRxBytes;
			mCc = String.format("%d/%d\n%d/%d\n%s", cSTx, cSRx, cTx, cRx, mCcPing);

			mCcTxBytes = cTx;
			mCcRxBytes = cRx;

			long mTx = getTxBytes(mMmUids);
			long mRx = getRxBytes(mMmUids);

			long mSTx = mTx - mMmTxBytes;
			long mSRx = mRx - mMmRxBytes;
			mMm = String.format("%d/%d\n%d/%d", mSTx, mSRx, mTx, mRx);

			mMmTxBytes = mTx;
			mMmRxBytes = mRx;

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("cc", mCc);
			bundle.putString("mm", mMm);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}
}

/*
 * Runs the system ping command against one host about once per second on a background thread and
 * keeps running statistics about the replies. startPing resets the counters and starts a
 * PingThread. Each round runs "ping -c 1", passes every output line to parsePingResult, updates
 * the counters and then hands this Ping to the IResult callback on that thread, so getters read
 * inside the callback show the round just finished. stopPing only sets the volatile flag, which
 * the loop checks before each round and before sleeping, so a round already under way still
 * completes and reports.
 */
package com.jaltavel.contactcenter.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ping {
    private PingThread mThread;

    public interface IResult {
        void onResult(Ping p);
    }

    private static final String CMD = "ping -c 1 %s";
    
    private volatile boolean mStopped;
    private String mHost;
    /**
     * Incremented once for each launched ping process, before its output is read, so a round with
     * no parsable reply still lowers the success rate.
     */
    private int mSeq;
    private int mSuccessPacketNumber;
    /**
     * Delay of the latest reply that parsed, in the milliseconds printed by ping; a round with no
     * parsable reply leaves the previous value.
     */
    private double mDelay;


    private static final long INTERVAL = 1000;// 设置时间间隔（1秒,可根据实际情况修改）
    static final Pattern p = Pattern
            .compile("icmp_seq=(.*) ttl(.*)time=(.*)ms");
	double mTempDelay;
	int mTempSeq;

    class PingThread extends Thread {
        BufferedReader mBuf;
        Process mProcess;
        IResult mIResult;

        PingThread(IResult iResult) {
            mIResult = iResult;
        }

        @Override
        public void run() {          
            while (!mStopped) {
                try {
                    mProcess = Runtime.getRuntime().exec(
                            String.format(CMD, mHost));
                    mBuf = new BufferedReader(new InputStreamReader(
                            mProcess.getInputStream()));
                    String str = new String();
                    mSeq++;
                    while ((str = mBuf.readLine()) != null) {
                        if (parsePingResult(str)) {
                            mSuccessPacketNumber++;
                            mDelay = mTempDelay;
                        }
                    }
                    mProcess.destroy();

                    mIResult.onResult(Ping.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!mStopped) {
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public Ping(String host) {
        mHost = host;
    }

    public void startPing(IResult iResult) {
        mSeq = 0;
        mDelay = 0;
        mSuccessPacketNumber = 0;
        mThread = new PingThread(iResult);
        mThread.start();
    }

    public void stopPing() {
        if (mThread != null) {
            mStopped = true;
            mThread = null;
        }
    }

    public int getSeq() {
        return this.mSeq;
    }

    public double getDelay() {
        return this.mDelay;
    }

    public double getSuccessRate() {
        // Before any round has run, 0/0 in double arithmetic gives NaN rather than throwing.
        return (double) mSuccessPacketNumber / mSeq;
    }
    
    public int getSuccessPacketNumber() {
        return mSuccessPacketNumber;
    }
    
    public boolean parsePingResult(String str) {
        if (null == str || "".equals(str)) {
            return false;
        }
        Matcher m = p.matcher(str);
        String seqStr = "";
        String delayStr = "";
        // Only the last match on the line is kept: for "icmp_seq=1 ttl=64 time=12.3 ms", group 1
        // is "1" and group 3 is "12.3 ", which trims to 12.3.
        while (m.find()) {
            seqStr = m.group(1).trim();
            delayStr = m.group(3).trim();
        }
        
        // A line with no match leaves both strings empty, so parseInt throws and the line is
        // rejected.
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
}

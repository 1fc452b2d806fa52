/*
 * Shows this app's own network traffic and ping results as text. When the view is attached, a
 * timer samples this process's transmit and receive byte totals every second. It hands each sample
 * to the handler, which formats the change since the last sample along with the totals. A
 * background thread runs a ping process and parses each output line into a delay and a success
 * ratio, which the handler adds to the text. When the view is detached, the timer is cancelled and
 * the ping thread and its process are stopped.
 */
package com.jaltavel.contactcenter.ui.view;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class NetStatsView extends TextView{
	Timer mTimer;
	TimerTask mTask;
	long mNewTBytes;
	long mTBytes;
	long mNewRBytes;
	long mRBytes;
	int mUid;
	String mBands,mDelay,mLost;
	
	PingThread mPingThread;
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 19){
				// Deltas are bytes since the previous sample, taken about one second earlier. For
				// example, totals of 5000 then 6200 give 1200. On the first sample the baselines
				// are still 0, so each delta equals its total.
				long dt = mNewTBytes - mTBytes;
				long dr = mNewRBytes - mRBytes;
				
				mBands = String.format("%d/%d\n%d/%d", dt,dr,mNewTBytes,mNewRBytes);
				
				// The new totals become the baseline, so the next message measures only the next
				// interval.
				mTBytes=mNewTBytes;
				mRBytes=mNewRBytes;
			}
			if(msg.what == 20){
			}
			// The text is rebuilt on every message. The ping strings stay null until the ping
			// thread sets them, and string concatenation then shows them as "null".
			NetStatsView.this.setText(mBands+"\n"+mLost+"\n"+mDelay);
		}
	};

	public NetStatsView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}

	public NetStatsView(Context context) {
		
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getStats();
		mPingThread=new PingThread();
		mPingThread.start();
	}
	
	private void getStats(){
		// TrafficStats counters are per uid, so the sample covers every process sharing this app's
		// uid.
		mUid=android.os.Process.myUid();
		mTask=new TimerTask() {
			
			@Override
			public void run() {
				mNewTBytes=TrafficStats.getUidTxBytes(mUid);
				mNewRBytes=TrafficStats.getUidRxBytes(mUid);
				
				mHandler.sendEmptyMessage(19);
			}
		};
		mTimer=new Timer();
		// The first sample runs at once and then every 1000 ms on the timer's own thread. That is
		// why the results are posted to the handler instead of setting the text directly.
		mTimer.schedule(mTask, 0, 1000);
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mTimer.cancel();
		mPingThread.interrupt();
		// readLine does not wake on interrupt; ending ping closes its output and ends the loop.
		if(mPingThread.mProcess!=null) mPingThread.mProcess.destroy();
	}
	
	
	class PingThread extends Thread{
		int mTotalPacketNumber=-1,mSuccessPacketNumber;
		volatile Process mProcess;
		
		@Override
		public void run() {
			Process process=null;
			try{
				process=Runtime.getRuntime().exec("ping 203.0.113.20");
				mProcess=process;
				
			}catch (IOException e){
				e.printStackTrace();
			}
			if(process==null) return;
			BufferedReader buf=new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line=new String();
			try {
				// The interrupt flag is checked only between lines. The loop otherwise ends when
				// the ping output reaches end of stream.
				while (!isInterrupted() && (line=buf.readLine())!=null) {
					Log.i("PING",line);

					mTotalPacketNumber++;
					if(line.contains("time")){
						mSuccessPacketNumber++;
						int index = line.lastIndexOf("=");
						// The delay is whatever text follows the last '=' on a line containing
						// "time".
						mDelay = line.substring(index+1, line.length());
						
						// This is the success share of counted lines. For example, 9 successes
						// over 10 counted lines gives "90.00%" and "9/10".
						double lost = (double)mSuccessPacketNumber*100/mTotalPacketNumber;
						mLost=String.format("%.2f", lost)+"%"+"\n"+mSuccessPacketNumber+"/"+mTotalPacketNumber;
					}
				}
				process.destroy();
			} catch (Exception e) {
				
			}
		}
	}
}

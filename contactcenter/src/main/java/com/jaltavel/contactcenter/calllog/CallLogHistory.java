package com.jaltavel.contactcenter.calllog;

import com.jaltavel.contactcenter.entity.CallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Groups call logs into one CallLogSet per remote number; mHistoryMap and the list must always
 * hold the same sets. Adding, removing and sorting lock the history: the server sync changes it
 * off the main thread while the call-log page sorts it.
 */
public class CallLogHistory extends ArrayList<CallLogSet> {
	private static final long serialVersionUID = 1386781788579163410L;
	public boolean mChanged = false; // 有新记录加入后为true,排序后重置为false
	public HashMap<String, CallLogSet> mHistoryMap = new HashMap<String, CallLogSet>();

	public CallLogHistory() {
	}

	public CallLogHistory(CallLogHistory callLogHistory) {
		super(callLogHistory);
		for (CallLogSet callLogSet : this) {
			mHistoryMap.put(callLogSet.mRemoteNumber, callLogSet);
		}
	}

	public synchronized void addCallLog(CallLog callLog) {
		CallLogSet callLogSet = mHistoryMap.get(callLog.mRemoteNumber);
		if (callLogSet == null) {
			callLogSet = new CallLogSet(callLog.mRemoteNumber);
			mHistoryMap.put(callLog.mRemoteNumber, callLogSet);
			add(callLogSet);
		}
		// The set is created and indexed before the log is added, so a first log for a number
		// always finds its set.
		callLogSet.addCallLog(callLog);
		mChanged = true;
	}

	public synchronized void sort() {
		if (mChanged) {
			// Sorting runs only after new logs were added, newest set first by
			// CallLogSet.compareTo.
			Collections.sort(this);
			mChanged = false;
		}
	}

	public synchronized void removeCallLog(CallLog callLog) {
		CallLogSet callLogSet = mHistoryMap.get(callLog.mRemoteNumber);
		if (callLogSet != null) {
			callLogSet.removeCallLog(callLog);
			// An emptied set is dropped from both the list and the map so a later log for that
			// number starts a fresh set.
			if (callLogSet.mCount < 1) {
				remove(callLogSet);
				mHistoryMap.remove(callLogSet.mRemoteNumber);
			}
		}
	}
}

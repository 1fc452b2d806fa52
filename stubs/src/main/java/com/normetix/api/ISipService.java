// Stands in for the SIP stack: the service interface the apps call, served in-process by a local binder.
package com.normetix.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {

	SipCallSession getActiveCallInProgress() throws RemoteException;

	void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	void sendMessage(String msg, String callee, long accountId) throws RemoteException;

	void removeAllAccounts() throws RemoteException;

	int getAgentState() throws RemoteException;

	int answer(int callId, int status) throws RemoteException;

	int hangup(int callId, int status) throws RemoteException;

	int hold(int callId) throws RemoteException;

	int reinvite(int callId, boolean unhold) throws RemoteException;

	int sendDtmf(int callId, int keyCode) throws RemoteException;

	void setMicrophoneMute(boolean on) throws RemoteException;

	void setBluetoothOn(boolean on) throws RemoteException;

	void setSpeakerphoneOn(boolean on) throws RemoteException;

	void startRecording(int callId, int way) throws RemoteException;

	void stopRecording(int callId) throws RemoteException;

	void updateCallOptions(int callId, Bundle options) throws RemoteException;

	void zrtpSASVerified(int callId) throws RemoteException;

	void zrtpSASRevoke(int callId) throws RemoteException;

	MediaState getCurrentMediaState() throws RemoteException;

	/**
	 * Local binder only: asInterface returns the object itself when it lives in this process,
	 * and null otherwise.
	 */
	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.normetix.api.ISipService";

		/**
		 * Stub does not override onTransact as an AIDL-generated stub does, so calls from another
		 * process never reach these methods, and asInterface gives null where AIDL would build a
		 * proxy.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISipService) {
				return (ISipService) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

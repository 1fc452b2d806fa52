/*
 * Runs as a background thread that reads newline-terminated lines from the client's socket. Each
 * line goes to the Handler as a MSG_READ message, so the line is processed on the Handler's
 * thread. The loop ends on end of stream or interrupt. A read failure not caused by stopThread
 * asks the SocketClient to restart both threads, while a plain end of stream only ends this
 * thread.
 */
package com.jaltavel.contactcenter.socket;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

class ReadThread extends Thread {

    private BufferedReader mBr;
    private Socket mSocket;
    private Handler mHandler;
    private SocketClient mSocketClient;
    private boolean hasStarted;

    public final static int MSG_READ = 33684;

    ReadThread(SocketClient socketClient, Handler handler) {
        mHandler = handler;
        mSocketClient = socketClient;
        hasStarted = false;
    }

    @Override
    public void run() {
        Log.e(getClass().getName(), "ReadThread Starting");

        hasStarted = true;
        // getSocket opens the shared connection on first use. If that fails the thread ends at
        // once without a restart.
        mSocket = mSocketClient.getSocket();
        if (mSocket != null) {
            try {
                mBr = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                // readLine blocks, so an interrupt is seen only after a line arrives. Closing the
                // socket makes the pending read throw instead.
                while (!isInterrupted()) {
                    String readed = mBr.readLine();
                    if (readed == null) {
                        // end of stream
                        break;
                    } else {
                        Log.e("SOCKET", readed);
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_READ;
                            msg.obj = readed;
                            msg.sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    if (!isInterrupted()) { // not closed by stopThread
                        mSocketClient.restart();
                    }
                    e.printStackTrace();
                } catch (Exception ixe) {
                    // do nothing
                }
            }
        }
    }

    public void stopThread() {
        interrupt();
    }

    /**
     * Before run begins it reports running, so a just-created thread is not taken as dead and
     * replaced.
     */
    public boolean isInRunning() {
        if (hasStarted) {
            // Asked from its own failure path the thread is ending, so restart may replace it.
            return isAlive() && Thread.currentThread() != this;
        } else {
            return true;
        }
    }
}

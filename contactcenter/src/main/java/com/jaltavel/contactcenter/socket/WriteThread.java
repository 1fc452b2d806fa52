/*
 * Writes to the shared socket from its own thread. It opens the socket, sends the opening inquire
 * message, then runs a Looper whose WriteHandler writes each posted frame to the output stream in
 * order. write posts frames from any thread and returns false until the handler exists. A write
 * failure ends the loop and asks SocketClient to restart, and stopThread ends it with MSG_STOP.
 */
package com.jaltavel.contactcenter.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;

class WriteThread extends Thread {

    private final static int MSG_WRITE = 38969;
    private final static int MSG_STOP = 22869;

    private Socket mSocket = null;
    private OutputStream mOs = null;
    private SocketClient mSocketClient;
    private WriteHandler mWriteHandler;
    private WriteDataManager mWriteDataManager;

    private boolean hasStarted;

    public WriteThread(SocketClient socketClient, WriteDataManager writeDataManager) {
        mSocketClient = socketClient;
        mWriteDataManager = writeDataManager;
        hasStarted = false;
    }

    public boolean write(WriteObject writeObject) {
        // The handler is set only after the socket opens and writeFirst has run, so earlier writes
        // are refused rather than queued.
        if (mWriteHandler == null) {
            return false;
        } else {
            Message msg = mWriteHandler.obtainMessage();
            msg.what = MSG_WRITE;
            // The frame is built here on the caller's thread, so later changes to the object are
            // not sent.
            msg.obj = writeObject.toString();
            msg.sendToTarget();

            return true;
        }
    }

    @Override
    public void run() {
        Log.e(getClass().getName(), "WriteThread Starting");

        hasStarted = true;

        mSocket = mSocketClient.getSocket();
        if (mSocket != null) {
            try {
                mOs = mSocket.getOutputStream();
                if (mWriteDataManager != null) {
                    // This runs before the Looper starts, which puts the inquire message ahead of
                    // every posted write.
                    mWriteDataManager.writeFirst(mOs);
                }

                Looper.prepare();
                mWriteHandler = new WriteHandler(this);
                Looper.loop();
            } catch (Exception e) {
                mWriteHandler = null;
                e.printStackTrace();
            }
        }
    }

    public void stopThread() {
        // Interrupting does not end Looper.loop; the MSG_STOP message is what ends it.
        interrupt();
        if (mWriteHandler != null) {
            mWriteHandler.sendEmptyMessage(MSG_STOP);
        }
    }

    public boolean isInRunning() {
        if (hasStarted) {
            // Asked from its own failure path the thread is ending, so restart may replace it.
            return isAlive() && Thread.currentThread() != this;
        } else {
            return true;
        }
    }

    private static class WriteHandler extends Handler {

        private WriteThread mWriteThread;

        private WriteHandler(WriteThread writeThread) {
            super();
            mWriteThread = writeThread;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_STOP) {
                Looper.myLooper().quit();
            } else if (msg.what == MSG_WRITE) {
                try {
                    mWriteThread.mOs.write(msg.obj.toString().getBytes("utf-8"));
                } catch (Exception e) {
                    // restart runs on this thread, where isInRunning reports false, so the pair
                    // gets replaced. The quit ends this loop once the message returns.
                    Looper.myLooper().quit();
                    mWriteThread.mSocketClient.restart();
                    e.printStackTrace();
                }

            }
        }
    }
}

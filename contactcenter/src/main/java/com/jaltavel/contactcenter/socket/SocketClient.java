/*
 * Owns one TCP connection to a fixed host and port, plus the reader and writer threads that share
 * it. Writes go through write, which posts a framed message to the writer thread and records the
 * object by serial number. Lines read come back on the ReadHandler's thread and go to
 * ReadDataManager. When either thread is found dead, restart closes the socket and starts a new
 * pair, and getSocket reopens the socket lazily. Synchronized methods keep serial assignment and
 * thread replacement from interleaving.
 */
package com.jaltavel.contactcenter.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

public class SocketClient {
    public static final int START_THREAD_INTERVAL = 1000 * 5;

    public static final int DEFAULT_SERIAL_NUMBER = -1;

    public static final String JSON_TAG_SERIAL_NUMBER = "serial";

    public static final String JSON_TAG_ACTION = "action";

    private String mIp;
    private int mPort;
    private Context mContext;
    private Socket mSocket = null;
    private ReadThread mReadThread;
    private WriteThread mWriteThread;
    private ReadHandler mReadHandler;
    private OnReadData mOnReadData;
    private WriteDataManager mWriteDataManager;
    private int mCurrentSerialNumber;
    public long mLastStartTime;
    Queue<WriteObject> mWaitToWriteQueue;
    private Hashtable<Integer, WriteObject> mWritedObjectTable;

    public SocketClient(String ip, int port, Context context) {
        mIp = ip;
        mPort = port;
        mContext = context;
        // Serials start at 1, so they never equal the -1 or 0 constants in ReadedDataObject.
        mCurrentSerialNumber = 1;
        // ReadHandler binds to the Looper of the thread running this constructor. That thread must
        // have a Looper, and read lines are handled on it.
        mReadHandler = new ReadHandler(this);
        mOnReadData = new ReadDataManager(mContext);
        mWritedObjectTable = new Hashtable<Integer, WriteObject>();
        mWriteDataManager = new WriteDataManager(this);
        mWaitToWriteQueue = new LinkedList<WriteObject>();
        mLastStartTime = 0;
    }

    public synchronized boolean write(WriteObject writeObject) {
        if (mWriteThread != null && isAlive()) {
            boolean result = mWriteThread.write(writeObject);
            if (result) {
                // Only accepted writes are recorded. An entry stays until removeWritedObject is
                // called with its serial.
                mWritedObjectTable.put(writeObject.getSerialNumber(), writeObject);
            }

            return result;
        } else {
            // A dead pair is replaced, but this particular write is dropped and reported as
            // failed.
            restart();
            return false;
        }
    }

    public synchronized void startThread() {
        mReadThread = new ReadThread(this, mReadHandler);
        mReadThread.start();

        mWriteThread = new WriteThread(this, mWriteDataManager);
        mWriteThread.start();
    }

    public Socket getSocket() {
        synchronized (this) {
            if (mSocket == null) {
                try {
                    mSocket = new Socket(mIp, mPort);
                } catch (Exception ex) {
                    mSocket = null;
                }
            }
            return mSocket;
        }
    }

    public synchronized void restart() {
        // Nothing happens while both threads are running or not yet started.
        if (!isAlive()) {
            stopThread();
            startThread();
        }
    }

    public synchronized WriteObject newWriteObject() {
        // The counter is post-incremented, so the first object gets 1 and the next gets 2.
        return new WriteObject(mCurrentSerialNumber++, this);
    }

    public WriteObject getWritedObject(int serialNumber) {
        return mWritedObjectTable.get(serialNumber);
    }

    public void removeWritedObject(int serialNumber) {
        mWritedObjectTable.remove(serialNumber);
    }

    public boolean isAlive() {
        boolean readAlive = (mReadThread == null) ? false : mReadThread.isInRunning();
        boolean writeAlive = (mWriteThread == null) ? false : mWriteThread.isInRunning();
        return readAlive && writeAlive;
    }

    public void stopThread() {
        if (mReadThread != null) {
            mReadThread.stopThread();
        }
        if (mWriteThread != null) {
            mWriteThread.stopThread();
        }
        // Closing the socket after the interrupts unblocks a reader waiting in readLine.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    private static class ReadHandler extends Handler {

        private SocketClient mSocketClient;

        private ReadHandler(SocketClient socketClient) {
            super();
            this.mSocketClient = socketClient;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ReadThread.MSG_READ) {
                String result = msg.obj.toString();
                if (mSocketClient.mOnReadData != null) {
                    mSocketClient.mOnReadData.handle(result);
                }
            }
        }
    }
}

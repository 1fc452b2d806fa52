/*
 * Sends the opening inquire message, carrying the configured token, on a freshly opened stream
 * before any other write. Failures are only printed.
 */
package com.jaltavel.contactcenter.socket;

import com.jaltavel.contactcenter.Config;

import java.io.OutputStream;

class WriteDataManager {
    private SocketClient mSocketClient;

    WriteDataManager(SocketClient socketClient) {
        mSocketClient = socketClient;
    }

    public void writeFirst(OutputStream os) {
        WriteObject wo = mSocketClient.newWriteObject();
        wo.setAction("inquire");
        wo.setToken(Config.getToken());

        try {
            os.write(wo.toString().getBytes("utf-8"));
        } catch (Exception e) { // UnsupportedEncodingException, IOException,
                                // NullPointerException
            e.printStackTrace();
        }
    }
}

/*
 * Builds one outgoing message with a serial number, action, token and string key-value data, and
 * frames it as text. write hands the object to its SocketClient, which posts it to the writer
 * thread.
 */
package com.jaltavel.contactcenter.socket;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteObject {

    private SocketClient mSocketClient;
    private Hashtable<String, String> mData;

    private int mSerialNumber;
    private String mAction;
    private String mToken;

    WriteObject(int serialNumber, SocketClient socketClient) {
        mSerialNumber = serialNumber;
        mSocketClient = socketClient;
        mData = new Hashtable<String, String>();
    }

    public void setAction(String action) {
        mAction = action;
    }

    public int getSerialNumber() {
        return mSerialNumber;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void putData(String key, String value) {
        mData.put(key, value);
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt("data", mData);
            jsonObject.put(SocketClient.JSON_TAG_SERIAL_NUMBER, mSerialNumber);
            // putOpt skips null values, so an unset token or action is left out of the JSON.
            jsonObject.putOpt("token", mToken);
            jsonObject.putOpt(SocketClient.JSON_TAG_ACTION, mAction);

            if (mData.size() > 0) {
                JSONObject jsonData = new JSONObject();
                String key;
                String value;
                for (Iterator<String> it = mData.keySet().iterator(); it.hasNext();) {
                    key = it.next();
                    value = mData.get(key);
                    jsonData.putOpt(key, value);
                }
                // Data ends up as an escaped JSON string inside the outer object rather than as a
                // nested object.
                jsonObject.putOpt("data", jsonData.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Length-prefixed frame: "<length of JSON>:<JSON>\r\n"
        String content = jsonObject.toString() + "\r\n";
        // The prefix counts characters of the JSON alone, excluding CRLF. For example,
        // {"serial":1} plus CRLF is 14 characters, giving 12:{"serial":1}\r\n.
        content = (content.length() - 2) + ":" + content;

        return content;
    }

    public boolean write() {
        if (mSocketClient == null) {
            return false;
        } else {
            return mSocketClient.write(this);
        }
    }
}

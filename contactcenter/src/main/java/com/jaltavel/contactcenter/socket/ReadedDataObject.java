/*
 * Wraps one received JSON message and pulls out its serial number and action after the base class
 * parses the text.
 */
package com.jaltavel.contactcenter.socket;

import com.jaltavel.contactcenter.entity.AbsCcJson;

public class ReadedDataObject extends AbsCcJson {
    public static final int DEFAULT_DATA_SERIAL_NUMBER = -1;
    public static final int NEW_DATA_SERIAL_NUMBER = 0;

    private int mSerialNumber = DEFAULT_DATA_SERIAL_NUMBER;
    private String mAction;

    public int getSerialNumber() {
        return mSerialNumber;
    }

    public String getAction() {
        return mAction;
    }

    public static ReadedDataObject parse(String msg) {
        ReadedDataObject readedObject = AbsCcJson.parse(msg, ReadedDataObject.class);
        if (readedObject == null) {
            return null;
        }
        if (readedObject.mJsonObject != null) {
            // A missing or non-numeric serial gives -1. A missing action stays null, which the
            // equals checks in ReadDataManager treat as no match.
            readedObject.mSerialNumber = readedObject.mJsonObject.optInt(SocketClient.JSON_TAG_SERIAL_NUMBER,
                    DEFAULT_DATA_SERIAL_NUMBER);
            readedObject.mAction = readedObject.mJsonObject.optString(SocketClient.JSON_TAG_ACTION, null);
        }
        return readedObject;
    }
}

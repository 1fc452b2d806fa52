/*
 * Groups SMS messages by number into SmsMsgSet entries, which are kept both in this list and in a
 * lookup map. The list is sorted only when a message has been added since the last sort.
 */
package com.jaltavel.contactcenter.smsmsg;

import com.jaltavel.contactcenter.entity.SmsMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SmsMsgHistory extends ArrayList<SmsMsgSet> {

    private static final long serialVersionUID = 4128514923602996365L;

    public boolean mChanged = false;

    public HashMap<String, SmsMsgSet> mHistoryMap = new HashMap<String, SmsMsgSet>();

    public void addSmsMsg(SmsMsg newMsg) {
        // The map and the list hold the same set objects. A later message from a known number
        // therefore lands in the existing set.
        SmsMsgSet msgSet = mHistoryMap.get(newMsg.mNumber);
        if (msgSet == null) {
            msgSet = new SmsMsgSet(newMsg.mNumber);
            mHistoryMap.put(newMsg.mNumber, msgSet);
            add(msgSet);
        }

        msgSet.addMsg(newMsg);

        mChanged = true;
    }

    public void sort() {
        if (mChanged) {
            Collections.sort(this);
            mChanged = false;
        }
    }
}

/*
 * On the sms-sent-to-write action, copies a sent message into the device's sent SMS box, then
 * broadcasts the sms-sent action carrying the original temp_id and number. The number and body
 * extras must both be non-empty, and nothing is broadcast if the insert throws.
 */
package com.jaltavel.contactcenter.content;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class SentMsgReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.jaltavel.contactcenter.action.ACTION_SMS_SENT_TO_WRITE")){
            String number = intent.getExtras().getString("number", null);
            String body = intent.getExtras().getString("sms_body", null);
            if(!TextUtils.isEmpty(number) && !TextUtils.isEmpty(body)){
                if(writeMsg(context, number, body)){
                    Intent itSent = new Intent("com.jaltavel.contactcenter.action.ACTION_SMS_SENT");
                    // getInt gives 0 when the incoming intent carries no temp_id.
                    itSent.putExtra("temp_id", intent.getExtras().getInt("temp_id"));
                    itSent.putExtra("number", number);
                    context.sendBroadcast(itSent);
                }
            }
        }
    }

    /**
     * Success means only that insert returned without throwing; the returned Uri is not checked.
     * read is stored as 0 and date as the current time.
     */
    public boolean writeMsg(Context context, String number, String msg){
        boolean isSucceed = false;
        try{
            ContentValues values = new ContentValues();
            values.put("date", System.currentTimeMillis());
            values.put("read", 0);
            values.put("type", 2);
            values.put("address", number);
            values.put("body", msg);
            context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            isSucceed = true;
        }catch (Exception e){
            Log.d("Exception", e.getMessage());
        }
        return isSucceed;
    }
}

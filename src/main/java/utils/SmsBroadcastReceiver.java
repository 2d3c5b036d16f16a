/*
 * Forwards matching text to one listener kept in a static field, so the binding holds across the
 * receiver instances the system creates. A message that arrives before bindListener is called, or
 * while the listener is null, is only logged.
 */
package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Joins the parts of an incoming SMS and passes messages that start with
 * SMS_CONDITION to the listener bound through bindListener().
 */

public class SmsBroadcastReceiver extends BroadcastReceiver {


    private static final String TAG = "SmsBroadcastReceiver";
    /**
     * Shared by every instance; each call to bindListener replaces the previous listener.
     */
    private static SmsListener mListener;
    String SMS_CONDITION = "ETOPUP.SR";

    @Override
    public void onReceive(Context context, Intent intent) {


        //根据action字符串判断
        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            //实例化短信对象（数组，下标）
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            String msg = "";
            for (SmsMessage message : messages) {
                // Bodies are appended in the order the intent delivers the parts.
                msg += message.getMessageBody();
            }

            // The case-sensitive prefix check runs on the joined text, so a marker split across
            // two parts still matches.
            if (msg.startsWith(SMS_CONDITION)) {
                Log.d(TAG, "Sms with condition detected");
                if (mListener != null) {
                    mListener.messageReceived(msg);
                }
            }

            Log.d(TAG, "SMS detected: From  With text " + msg);
        }
    }

    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }

}

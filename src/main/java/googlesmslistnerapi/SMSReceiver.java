/*
 * Turns one SMS Retriever broadcast into at most one listener call: the message text on success,
 * onOTPTimeOut on timeout, or onOTPReceivedError with a reason. A broadcast is dropped without any
 * call when its action differs, when it has no extras or when no listener is set, so
 * setOTPListener must run before the broadcast arrives.
 */
package googlesmslistnerapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever broadcast and hands the whole message text, or the timeout or the
 * error, to the listener.
 */
public class SMSReceiver extends BroadcastReceiver {

    private OTPReceiveListener otpListener;

    /**
     * Replaces any earlier listener; setting null makes later broadcasts be dropped.
     */
    public void setOTPListener(OTPReceiveListener otpListener) {
        this.otpListener = otpListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || otpListener == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A missing status is reported as an error, while missing extras are dropped silently.
        if (status == null) {
            otpListener.onOTPReceivedError("No SMS status");
            return;
        }
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                // A SUCCESS status that carries no message text is reported as an error.
                if (message != null) {
                    otpListener.onOTPReceived(message);
                } else {
                    otpListener.onOTPReceivedError("Empty SMS");
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                otpListener.onOTPTimeOut();
                break;
            default:
                // Any code other than SUCCESS and TIMEOUT is passed on as that code's name from
                // CommonStatusCodes.
                otpListener.onOTPReceivedError(CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
                break;
        }
    }

    public interface OTPReceiveListener {

        void onOTPReceived(String otp);

        void onOTPTimeOut();

        void onOTPReceivedError(String error);
    }
}

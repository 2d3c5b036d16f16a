/*
 * Lets a screen receive Handler messages through a callback interface instead of subclassing
 * Handler. MyHandler is bound to the main looper, so handlerIntent runs on the UI thread whichever
 * thread sent the message.
 */
package utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread Handler that hands each message to the screen that created it.
 */
public class HandlerUtils {

    public interface IHandlerIntent {
        void handlerIntent(Message msg);
    }

    public static class MyHandler extends Handler {

        private final IHandlerIntent handlerIntent;

        public MyHandler(IHandlerIntent handlerIntent) {
            super(Looper.getMainLooper());
            this.handlerIntent = handlerIntent;
        }

        @Override
        public void handleMessage(Message msg) {
            // With a null callback, messages are dropped without any error.
            if (handlerIntent != null) {
                handlerIntent.handlerIntent(msg);
            }
        }
    }
}

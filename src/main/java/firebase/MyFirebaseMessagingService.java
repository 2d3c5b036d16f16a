/*
 * Turns Firebase data messages into system notifications with a downloaded picture, then refreshes
 * the stored account balance. onMessageReceived reads id, url, title and message from the data
 * payload, substitutes a default image when url is absent or empty, and starts
 * generatePictureStyleNotification. That task downloads the image off the main thread and posts
 * the notification in onPostExecute, using a channel on Android 8 and later and a big-picture
 * style on older versions. It then calls sycnUserBalance when the device is online. The db field
 * is assigned in onMessageReceived and read later by the task and by the balance callback, so it
 * must be set before either runs.
 */
package firebase;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.JSONParser;
import info.brasanor.slidingmenu.Notifications;
import info.brasanor.slidingmenu.TicketSale2Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payit.et.wallet.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Created anew for every data message and shared with the inner task and the anonymous parser,
     * which both run after onMessageReceived has set it.
     */
    DatabaseHandler db;

    /**
     * Lower and upper bounds handed to createRandomInteger for the Uid parameter of the balance
     * request.
     */
    int START = 100000;
    long END = 999999;
    Random random = new Random();
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> params;
            params = remoteMessage.getData();

            // Payload keys: id becomes the notification id on older Android versions and must
            // therefore parse as an int, url is the picture address, and title and message are
            // shown as text.
            String msg_id = params.get("id");
            String image = params.get("url");
            String title = params.get("title");
            String message = params.get("message");
            db = new DatabaseHandler(getApplicationContext());
            // A missing or empty url falls back to a fixed logo image, so the download step always
            // has an address to try.
            if (image == null || image.equals("")) {
                image = "https://cdn.example/myadmin/img/logo.png";
            }

            // The picture is fetched in doInBackground, and the notification is only built in
            // onPostExecute after the download finishes or fails.
            new generatePictureStyleNotification(getApplicationContext(), title, message, image, msg_id).execute();

        }

        // A notification payload is only logged here; this method shows nothing for it.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, Notification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Uri notificationSound = Uri.parse("android.resource://"
                + getPackageName() + "/" + R.raw.incision);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(messageBody);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts the url with the pass field through JSONParser. When the reply is a JSON array whose
     * first object has RESPONSE equal to the string true, it stores RESPONSE_MSG as the credit
     * balance and updates the home screen label.
     */
    public void sycnUserBalance(String url) {
        // the reply is read in onPostExecute, so the main thread does not wait for the call
        new JSONParser() {
            @Override
            protected void onPostExecute(String reply) {
                if (reply != null) {
                    try {
                        JSONArray jsonarray = new JSONArray(reply);
                        JSONObject jsonobject = jsonarray.getJSONObject(0);
                        String res_bal_res = jsonobject.getString("RESPONSE");

                        if (res_bal_res.equals("true")) {
                            String prepayed_bal = jsonobject.getString("RESPONSE_MSG");
                            db.setCreditBalance(prepayed_bal);
                            // null until the home screen has been shown in this process
                            if (TicketSale2Fragment.window_name != null) {
                                // Shows 0.0 when the stored credit limit is empty, otherwise the
                                // limit, a space and entry 12 of the user info; for a limit of 500
                                // the text starts with "500 ".
                                TicketSale2Fragment.window_name.setText("" + ((db.getcreditlimit().equals("")) ? "0.0" : db.getcreditlimit() + " " + db.getUserInfo().get(12)));
                            }
                        }
                    } catch (JSONException ex) {
                        // A malformed reply only prints the stack trace, and the stored balance
                        // stays unchanged.
                        ex.printStackTrace();
                    }
                }
            }
        }.execute("post", url, "pass", db.getUserInfo().get(11));
    }

    /**
     * Downloads the picture at imageUrl in the background, then posts a notification on the main
     * thread; the constructor captures all text, so the task never reads the payload itself.
     */
    class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String title, message, imageUrl, msg_id;
        Bitmap bm = null;
        private NotificationCompat.Builder mBuilder;
        private NotificationManager mNotificationManager;
        /**
         * Channel id used for every notification posted on Android 8 and later.
         */
        public static final String NOTIFICATION_CHANNEL_ID = "10001";

        public generatePictureStyleNotification(Context context, String title, String message, String imageUrl, String msg_id) {
            super();
            this.mContext = context;
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
            this.msg_id = msg_id;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;
            URL url = null;
            try {
                url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                in = connection.getInputStream();
                // decodeStream yields null when the bytes are not an image, which the notification
                // code then receives just like a failed download.
                return BitmapFactory.decodeStream(in);
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after a malformed url or a network error; the notification is still posted,
            // only without a picture.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            Intent intent = new Intent(mContext, Notifications.class);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("image", imageUrl);

            // Request code 100 with FLAG_UPDATE_CURRENT means every notification from the
            // older-version branch shares one PendingIntent whose extras are replaced by the
            // latest message; FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.incision);
            // Android 8 and later require a channel, so that path goes through createNotification;
            // older versions build the notification directly with the big-picture style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotification(mContext, title, message, result);

            } else {
                Notification notification;
                Notification.Builder notificationbuilder = new Notification.Builder(mContext)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(result)
                        .setSound(uri)/*Notification with Image*/
                        .setStyle(new Notification.BigPictureStyle().bigPicture(result));

                notification = notificationbuilder.build();

                // Auto-cancel removes the notification from the shade once it is tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // The payload id is the notification id here, so a message reusing an id replaces
                // the earlier notification, and a missing or non-numeric id makes parseInt throw
                // before anything is shown.
                notificationManager.notify(Integer.parseInt(msg_id), notification);
            }


            // The balance is refreshed after every displayed message, but only when a connection
            // is available; the Uid parameter carries a fresh random number drawn with the START
            // and END bounds.
            if (db.isConnectingToInternet(getApplicationContext())) {
                sycnUserBalance(db.BAL_CHK + db.getUserInfo().get(2) + "&Uid=" + db.createRandomInteger(START, END, random));
            }
        }

        /**
         * Posts the message through a high-importance channel, always under id 0, so each new
         * notification replaces the previous one; its tap intent carries no extras, and
         * auto-cancel is off, so the notification stays after it is tapped.
         */
        public void createNotification(Context context, String title, String message, Bitmap result) {

            Intent notificationIntent = new Intent(mContext, Notifications.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder = new NotificationCompat.Builder(mContext);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.incision);

            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(result)
                    .setAutoCancel(false)
                    .setSound(uri)
                    .setContentIntent(pendingIntent);

            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Lights and vibration settings apply only when the channel is first created for
                // this id; later calls with the same id do not change them.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            mNotificationManager.notify(0, mBuilder.build());
        }
    }
}

/*
 * Turns each incoming push message into a system notification. onMessageReceived reads the Msg,
 * AdditionalInfo and Id entries from the data bundle and passes the first two to
 * createNotification. createNotification uses the message as title and ticker, and uses
 * AdditionalInfo both as the body text and as the data of a view intent that opens when the
 * notification is tapped. The notification is posted under one fixed ID, so a new message replaces
 * the one still on screen instead of adding another.
 */
package com.galtevex.weyiandroid.listeners;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.galtevex.weyiandroid.AlertDialogActivity;
import com.galtevex.weyiandroid.R;

/**
 * GCMMessageHandler
 * Receives incoming messages specific to this device.
 *
 */
public class GCMMessageHandler extends GcmListenerService {

    public final static String intentAction = "SEND_PUSH";
    /**
     * Passed to NotificationManager.notify on every post; reusing one ID keeps at most one
     * notification from this handler visible at a time.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 435345;
    private String custom_Id;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString returns null for a missing key, so message and additionalInfo may both
        // be null here; a null url is checked below before parsing.
        String message = data.getString("Msg");
        String additionalInfo = data.getString("AdditionalInfo");
        Log.i("GCM-INCOMING_MSG", "\n**\n****\n******\nGCM::INCOMING MESSAGE FROM THE BIG GIANT HEAD!!::GCM\n******\n****\n**");
        custom_Id = data.getString("Id");
        //Show the message as a notification
        createNotification(message, additionalInfo);
    }

    private void createNotification(String message, String url){
        Context context = getBaseContext();
        //Create the intent for the web url passed
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.parse needs a non-null string, so the data is set only when AdditionalInfo is present.
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        // Needed because the activity is started from a service context rather than from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is System.nanoTime cast to int, so each call normally gets a distinct
        // code and a new PendingIntent rather than reusing one created for an earlier message.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                (int) System.nanoTime(),
                intent,
                0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.weyi_gcm_logo)
                .setContentTitle(message)
                .setContentText(url)
                .setTicker(message);
        //Set the notification sound
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + R.raw.weyi_notification_audio);
        Log.i("GCM-INCOMING_MSG", "Uri path: "+soundUri);
        // The blue LED is on for 500 ms and then off for 500 ms, repeating.
        mBuilder.setLights(Color.BLUE,500,500);
        // Values are alternating off and on durations in milliseconds, starting with a wait: nine
        // 500 ms entries give a 500 ms delay and then four 500 ms buzzes.
        long[] pattern = {500,500,500,500,500,500,500,500,500};
        mBuilder.setVibrate(pattern);
        mBuilder.setSound(soundUri);
        mBuilder.setContentIntent(pIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());
    }

    private void launchSomeActivity(Context ctx, String msg){
        Intent i = new Intent(ctx, AlertDialogActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("customdata", msg);
        ctx.getApplicationContext().startActivity(i);
    }

    private void triggerBroadcastToActivity(Context ctx){
        Intent i = new Intent(intentAction);
        //Send local broadcast so all activities that have registered a receiver can respond accordingly
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }

}

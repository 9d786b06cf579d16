/*
 * Forwards every broadcast it receives to C2DMBaseReceiver.processIntent, then reports RESULT_OK
 * to the sender with no result data and no extras.
 */
package com.jalvatra.vippie2.push.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.processIntent(context, intent);
        setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
    }
}

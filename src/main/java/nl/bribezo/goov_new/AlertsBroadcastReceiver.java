/*
 * Forwards every received broadcast to DestinationAlarmService by starting it with the original
 * intent in the "FROMBROADCAST" extra.
 */
package nl.bribezo.goov_new;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlertsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alertIntent = new Intent(context, DestinationAlarmService.class);
        alertIntent.putExtra("FROMBROADCAST", intent);
        context.startService(alertIntent);
    }
}

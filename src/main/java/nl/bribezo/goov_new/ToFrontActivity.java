/*
 * Trampoline activity that finishes right after launching something. When the app is running, the
 * first hop relaunches this activity from the root activity with the incoming intent attached as
 * base_intent. The second hop sends that intent in a local TO_FRONT broadcast. When the app is not
 * running, StartActivity is started in a new task.
 */
package nl.bribezo.goov_new;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Brings the running app back to the front, or starts it when it is not running.
 */
public class ToFrontActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BaseApplication.appRootActivity != null) {
            Intent originalIntent = getIntent();
            // The base_intent extra marks the second hop; without it, this is the first hop.
            if(originalIntent.hasExtra("base_intent")){
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                Intent intent = new Intent("nl.bribezo.goov_new.TO_FRONT");
                intent.putExtra("base_intent", (Parcelable)originalIntent.getParcelableExtra("base_intent"));
                localBroadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent(BaseApplication.appRootActivity, ToFrontActivity.class);
                intent.putExtra("base_intent", originalIntent);
                BaseApplication.appRootActivity.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Finishes on every path, so this activity never stays on the back stack.
        finish();
    }
}

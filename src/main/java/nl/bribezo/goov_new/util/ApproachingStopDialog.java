/*
 * Alarm dialog for an approaching stop: when it starts, it beeps, vibrates in a repeating pattern
 * and posts a notification. Removing that notification sends a broadcast carrying a random code,
 * and the receiver registered in onStart dismisses the dialog when the code matches. Sound and
 * vibration stop after 30 seconds or in onStop, which also cancels the notification and
 * unregisters the receiver. onCreate adds optional rows of icons below the message, and any touch
 * dismisses the dialog.
 */
package nl.bribezo.goov_new.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Random;

import nl.bribezo.goov_new.R;

public class ApproachingStopDialog extends AlertDialog {

    /**
     * mp and v are non-null only while sound or vibration is running; stopRingTone nulls them, so
     * a second call does nothing.
     */
    private MediaPlayer mp = null;
    private Vibrator v = null;

	/**
	 * Null when the message resource id is 0; onCreate then hides the message view.
	 */
	private String message;
    private BroadcastReceiver receiver = null;

    private int receiverCode;

    /**
     * Each inner array is one horizontal row of drawable resource ids.
     */
    private int[][] rViews = null;
	
    public ApproachingStopDialog( Context context, int message ) {
        super( context, R.style.AlertDialogTheme );

        setCancelable( true );
        setCanceledOnTouchOutside( true );

        if (message != 0) {
			this.message = context.getResources().getString(message);
			setMessage( this.message );
        } else {
        	this.message = null;
        	setMessage("");
        }

    }

    public ApproachingStopDialog( Context context, int message, int[][] rViewIds ) {
    	this( context, message );
    	rViews = rViewIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( message == null )
        	findViewById( android.R.id.message ).setVisibility( View.GONE );

        if( rViews != null ) {
	        try{
	        	Context c = getContext();
	
	        	Resources r = c.getResources();
	        	// Converts 10dp to pixels below, e.g. 320 dpi gives 10*320/160 = 20 px.
	        	int dpi = r.getDisplayMetrics().densityDpi;
	        	int iconSize = r.getDimensionPixelSize(R.dimen.icon_height_dialog );

        		// Climbs two levels up from the message view and casts to LinearLayout; a
        		// ClassCastException or NullPointerException here is only logged, and the dialog
        		// shows without icons.
        		LinearLayout parent = (LinearLayout) findViewById( android.R.id.message ).getParent().getParent();
	        	LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
	        	params1.gravity = Gravity.CENTER_HORIZONTAL;

	        	int offset = 10 * dpi / 160; //10dp
	        	params1.setMargins(offset, offset, offset, offset);
	        	
	        	// Every icon gets a square iconSize box with weight 1, so the icons in a row share
	        	// its width.
	        	LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams( iconSize, iconSize );
	        	params2.weight = 1;

	        	for( int[] row: rViews ) {
	        		LinearLayout ll = new LinearLayout( c );
	        		ll.setOrientation( LinearLayout.HORIZONTAL );
	        		for( int rId: row ) {
	        			ImageView iv = new ImageView(c);
	        			iv.setImageResource(rId);
	        			ll.addView( iv, params2 );
	        		}
	        		parent.addView( ll, params1 );
	        	}
	        	
			} catch( ClassCastException | NullPointerException e ) {
				e.printStackTrace();
			}

        }
    }

	@Override
	public void onStart(){
		super.onStart();

        Context context = getContext();
        
        AudioManager manager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
        // With a wired headset plugged in, speakerphone is turned off before the beep plays.
        if( manager.isWiredHeadsetOn() ) {
        	manager.setSpeakerphoneOn(false);
        }
        mp = MediaPlayer.create(context, R.raw.beep_beep);
        // A partial wake lock keeps the CPU running during playback, which requires the WAKE_LOCK
        // permission.
        mp.setWakeMode( context, PowerManager.PARTIAL_WAKE_LOCK );
        mp.start();

        // The first value is the delay before vibrating, then on/off durations in ms alternate:
        // wait 100, on 500, off 500, on 500, off 500, on 2000, off 5000. Repeat index 0 loops the
        // whole pattern until cancel.
        long pattern[] = { 100, 500,500,500,500, 2000, 5000 };
        v = (Vibrator) context.getSystemService( Context.VIBRATOR_SERVICE );
        // Without a vibrator, v is set to null so stopRingTone skips cancel.
        if( v.hasVibrator() ) {
	        v.vibrate( pattern, 0 );
        } else
        	v = null;
        
        // find the activity hosting this dialog; without one no notification is shown
        Context cont = context;
        // Unwraps the ContextWrapper chain. On an early return, no notification, receiver or
        // 30-second stop timer is set up, so the sound stops only in onStop.
        while( !(cont instanceof Activity) ) {
        	if( !(cont instanceof ContextWrapper) ) return;
        	cont = ((ContextWrapper)cont).getBaseContext();
        }
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context )
				        .setSmallIcon( R.drawable.ic_directions_walk_white_24dp )
				        .setContentTitle( context.getResources().getString( R.string.n_approaching_stop ) )
				        .setContentText( message );
       
	    // Creates an explicit intent for the hosting activity
	    Intent resultIntent = new Intent( context, ((Activity)cont).getClass() );
	    // SINGLE_TOP reuses the activity when it is already on top instead of starting another
	    // instance.
	    resultIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

	    PendingIntent resultPendingIntent = 
	    		PendingIntent.getActivity( context, 0, resultIntent, 0 );

	    mBuilder.setContentIntent(resultPendingIntent);
	    
	    // The random code ties the delete broadcast to this dialog, so broadcasts carrying another
	    // dialog's code are ignored.
	    receiverCode = new Random().nextInt();
		
        // dismisses this dialog when the notification is removed
        receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// An intent without the extra falls back to receiverCode, so it counts as a match
				// and dismisses.
				int dismissCode = intent.getIntExtra( "hashcode", receiverCode );
				
				if( dismissCode == receiverCode )
					ApproachingStopDialog.this.dismiss();
			}
		};
		// Registered on getContext(); closeNotification unregisters it on the same context.
		context.registerReceiver( receiver, new IntentFilter( "action.nl.bribezo.goov_new.util.CloseThis" ) );
	    Intent intent = new Intent( "action.nl.bribezo.goov_new.util.CloseThis" );
	    intent.putExtra( "hashcode", receiverCode );
	    // REGISTERED_ONLY delivers only to runtime-registered receivers; REPLACE_PENDING replaces
	    // an older broadcast not yet delivered.
	    intent.setFlags( Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_REPLACE_PENDING );
	    // Request code 0 and the same action match any earlier PendingIntent, so
	    // FLAG_UPDATE_CURRENT is what puts this dialog's code into the extra.
	    PendingIntent pIntent = PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		mBuilder.setDeleteIntent( pIntent );

	    // Gets an instance of the NotificationManager service
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
	    // Builds the notification and issues it.
	    Notification n = mBuilder.build();
	    // Fixed id 1 lets closeNotification cancel the same notification; a second dialog would
	    // replace it.
	    mNotificationManager.notify( 1, n );
	    
	    // After 3000*10 = 30000 ms the sound and vibration stop, but the dialog stays open.
	    new Handler().postDelayed( new Runnable() {
			
			@Override
			public void run() {
				stopRingTone();
			}
		}, 3000 * 10 );
	}
	
	@Override
	public void onStop(){
		stopRingTone();
		closeNotification();
		super.onStop();
	}
	
	private void stopRingTone(){
        if (mp != null) {
        	mp.stop();
        	mp.release();
        	mp = null;
        }
        if( v != null ) {
        	v.cancel();
        	v = null;
        }
	}
	
	private void closeNotification(){
        if( receiver != null ) {
        	// The null guard means only the first call unregisters; unregistering a receiver twice
        	// throws IllegalArgumentException.
        	getContext().unregisterReceiver( receiver );
        	receiver = null;
        }
        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService( Context.NOTIFICATION_SERVICE );
        mNotificationManager.cancel( 1 );
	}
	
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ){
		// Any ACTION_DOWN dismisses. super is never called, so child views receive no touch events
		// and every other action returns false.
		boolean flag = false;
		
		if( ev.getAction() == MotionEvent.ACTION_DOWN ) {
		    this.dismiss();
			flag = true;
		}

		return flag;
	}
}

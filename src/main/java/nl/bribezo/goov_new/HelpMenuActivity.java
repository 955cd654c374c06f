/*
 * Shows the help variant of the contact menu, with an optional chat button and a default
 * call-center entry when no contact buttons are configured. onFinish can also end the active
 * route: it reports it to the server as UNSATISFIED, clears the stored trip state, and returns to
 * the welcome screen.
 */
package nl.bribezo.goov_new;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_new.ui.new_layout.ButtonStandardImageBuilder;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DefaultResultHandler;
import nl.bribezo.protobufapi.httpconnector.TimeUtil;

public class HelpMenuActivity extends ContactMenuActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    toolbarRightButton.setVisibility(View.GONE);
        
		// The chat button stays hidden unless the stored setting allows it.
		boolean whatsapp = DataManager.getShowChatButton(getApplicationContext());
		
		if(whatsapp) {
	        whatsappButton.setVisibility(View.VISIBLE);
			whatsappButton.setOnClickListener(this);

			ButtonStandardImageBuilder.setValues(getApplicationContext(), whatsappButton, R.drawable.feedback, R.string.Help_whatsapp, R.drawable.button_help_bkgr);
		}
	}
	
	@Override
	protected void onFinish() {
		Intent rcv = getIntent();
		// Only callers that set EndRouteOnStop make leaving this menu end the current trip.
		boolean end = rcv.getBooleanExtra("EndRouteOnStop", false);
		if(end) {
			Context context = getApplicationContext();
			// The route, current leg and place are read before clearPreferences and deleteRoute
			// remove them.
			Messages.Route route = DataManager.restoreRoute("ActualRoute", this);
			TravelerService avmService = new TravelerService(httpConnector);
			TravelerService.Route routeService = avmService.new Route();
			Messages.RouteStatusUpdate rstatus =
					Messages.RouteStatusUpdate.newBuilder()
					.setRstStatus("UNSATISFIED")
					.setRstChangedAt(TimeUtil.now())
					.setRstRouId(route.getRouId())
					.setRstRlgId(DataManager.getCurrentRouteLegId(context))
					.setRslPlcId(DataManager.getCurrentPlaceId(context))
					.build();
			routeService.sendRouteUpdateNonBlocking(rstatus, new DefaultResultHandler("RouteActivity.finishTrip"));

			DataManager.clearPreferences(context);
			DataManager.deleteRoute("ActualRoute", context);

			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("UserName", rcv.getStringExtra("UserName"));
			startActivity(intent);
		}
	}
	
	@Override
	protected E_but_set getMenuButtonType() { return E_but_set.HLP; }
	@Override
	protected int getIconResource() { return R.drawable.d_help; }
	@Override
	protected int getBackgroundResource() { return R.drawable.m_help_bkgr; }
	@Override
	protected int getMenuBackgroundResource() { return R.drawable.menu_help_bkgr; }

	@Override
	protected void setAdapter() {
		// A list made only of null slots counts as empty and is replaced by defaults.
		if (menuButtonsEmpty()) {
			// One call-center contact at order 1 plus three null slots gives four grid positions.
			menuButtons = new ArrayList<Messages.Button>(4);
			menuButtons.add(Messages.Button.newBuilder()
					.setButOrder(1)
					.setContact(Messages.Contact.newBuilder()
							.setConName("Callcenter")
							.setConValue("030-0000000"))
					.build());
			for(int i = 0; i < 3; i++)
				menuButtons.add(null);
		}
		super.setAdapter();
	}
	
	@Override
	public void onClick(View v) {
		Animation click = AnimationUtils.loadAnimation(this, R.anim.click);
		
		if(v == whatsappButton) {
			whatsappButton.startAnimation(click);
			String text = "";
			String toNumber = "+316-00000000";

			// Opens a send-to conversation limited to the chat app's package, shown through a
			// chooser with an empty title.
			Uri uri = Uri.parse("smsto:" + toNumber);
			Intent i = new Intent(Intent.ACTION_SENDTO, uri);
			i.setPackage("com.whatsapp");
			startActivity(Intent.createChooser(i, text));
		}
	}

	/**
	 * Returns true for a null list, an empty list, or a list that holds only nulls.
	 */
	protected boolean menuButtonsEmpty() {
    	if (menuButtons != null) {
    		for(Messages.Button b : menuButtons) {
	    		if(b != null)
	    			return false;
	    	}
    	}
    	return true;
	}

}

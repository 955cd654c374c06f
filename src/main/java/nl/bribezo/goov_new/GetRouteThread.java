/*
 * Looks up a route from the device's position to a stored address on a background thread, then
 * opens the route screen. The constructor shows a cancelable progress dialog, and run() moves it
 * through four steps: get a GPS fix, ask the server, post-process the route, then save it and hand
 * over. When setRecalculate has supplied a progress calculator, the request starts from a stop on
 * the current route rather than the raw fix, and the first leg is adapted to the trip in progress.
 * Cancelling the dialog interrupts the thread, and the finally block always dismisses the dialog
 * and clears the dialog field.
 */
package nl.bribezo.goov_new;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DefaultResultHandler;
import nl.bribezo.goov_new.util.LocationConnector;
import nl.bribezo.goov_new.util.PlaceUtil;
import nl.bribezo.goov_new.util.ProgressCalculator;
import nl.bribezo.goov_new.util.RouteUtils;
import nl.bribezo.protobufapi.httpconnector.HTTPException;
import nl.bribezo.protobufapi.httpconnector.TimeUtil;

public class GetRouteThread extends Thread implements DialogInterface.OnCancelListener,LocationConnector.SimpleLocationListener {
	final BaseActivity activity;
	final int adr_id;
	Messages.Button clickedButton;
	/**
	 * Only read on the UI thread at hand-over: when true, RouteActivity gets the "ADJUSTED"
	 * show_dialog extra.
	 */
	boolean showPostThreadDialog = false;
	/**
	 * Server route id being recalculated; any value above 0 is sent as the recalc-of id.
	 */
	int prevRouteId = 0;
	/**
	 * Non-null only after setRecalculate, which switches run() into recalculation mode.
	 */
	ProgressCalculator progressCalc;
	DialogInterface.OnCancelListener onCancelListener;
	AlertDialog dialog;

	/**
	 * Builds and shows a dialog, so it must be called on the UI thread before start(); setMax(3)
	 * matches the progress steps 0 to 3 set in run().
	 */
	protected GetRouteThread(BaseActivity a, Messages.Button button, int to_adr_id) {
        super("GetRouteThread");
		activity = a;
		adr_id = to_adr_id;
		clickedButton = button;
		onCancelListener = null;

        dialog = new ProgressDialog(a, R.style.AppTheme_PopupOverlay);
        dialog.setTitle(a.getResources().getString(R.string.Route_determine));
        ((ProgressDialog)dialog).setMax(3);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	public GetRouteThread(BaseActivity a, Messages.Button button) {
		this(a, button, button.getAddress().getAdrId());
	}

	public GetRouteThread(BaseActivity a, int to_adr_id) {
		this(a, null, to_adr_id);
	}

	/**
	 * Must be called before start(), because run() reads both fields without synchronization.
	 */
	public void setRecalculate(int prevRouteId, ProgressCalculator calc) {
		this.prevRouteId = prevRouteId;
		this.progressCalc = calc;
	}

	public void run() {
		// If the thread was interrupted before it started, it exits without touching the dialog.
		if (this.isInterrupted()) {
			dialog = null;
			return;
		}

		try {
			setProgress(0, R.string.Gps_find);
			final LocationConnector locationConnector = new LocationConnector(2000, 0, activity);
			// waitTime bounds how long a missing first fix may be awaited; onLocation sets it to
			// 0, so a later null callback schedules no timeout.
			startedLocationAt = 0;
			waitTime = 30000;
			// The worker blocks on this until a fix arrives, the 30 s timeout fires, or the lookup
			// fails; a cancel interrupts the acquire instead.
			final Semaphore locationSemaphore = new Semaphore(0);
			final boolean[] failure = { false };
			locationConnector.getLocation(new LocationConnector.FailableLocationListener() {
				@Override
				public void onLocation(final Location initLocation) {
					// A fix that is already available is used at once; otherwise live updates are
					// requested and a timer releases the worker after waitTime even if no fix
					// comes.
					if(initLocation != null) {
						GetRouteThread.this.onLocation(initLocation);
						locationConnector.unRequestUpdates();
						locationSemaphore.release();
					}
					else {
						// startedLocationAt is only recorded here, at the moment the wait for a
						// fresh fix begins.
						startedLocationAt = System.nanoTime();
						if (waitTime > 0) {
							Log.d("GetRouteThread", "Wait for location for " + waitTime + " ms");
							Handler handler = new Handler();
							final Runnable timeoutRunnable = new Runnable() {
								public void run() {
									locationConnector.unRequestUpdates();
									locationSemaphore.release();
								}
							};
							handler.postDelayed(timeoutRunnable, waitTime);
							locationConnector.requestUpdates(this, activity.getApplicationContext());
						}
					}
				}

				@Override
				public void onLocationFailure() {
					failure[0] = true;
					locationConnector.unRequestUpdates();
					locationSemaphore.release();
				}
			});
			locationSemaphore.acquire();
			// A location failure reuses the interrupt path, so it ends quietly with only a log
			// entry and no error alert.
			if(failure[0])
				throw new InterruptedException();


			// For a recalculation a missing fix is tolerated, because only the location object is
			// needed; its coordinates are then replaced by a stop on the old route.
			if(progressCalc != null) {
				if(location != null)
					progressCalc.locationUpdate(location);
				else {
					Log.w("GetRouteThread", "Couldn't get current location for route recalculation; using last known segment.");
					Messages.Place start = progressCalc.getCurrLeg().getPlaceFrom();
					// Fallback position is the start of the current leg, with a nominal accuracy
					// of 1 m.
					location = new Location("otp_route");
					location.setLatitude(start.getPlcLat());
					location.setLongitude(start.getPlcLng());
					location.setAccuracy(1);
				}
				Messages.Place loc;
				// At a stop, the route starts from that stop; between stops, it starts from the
				// next one. For example, with iCurrSegment 3 this is stop 3 or stop 4.
				if(progressCalc.atStop) {
					loc = progressCalc.getStop(progressCalc.iCurrSegment);
					location.setLatitude(loc.getPlcLat());
					location.setLongitude(loc.getPlcLng());
				}				
				else {
					loc = progressCalc.getStop(progressCalc.iCurrSegment + 1);
					location.setLatitude(loc.getPlcLat());
					location.setLongitude(loc.getPlcLng());
				}
					
			}
			else if(location == null) {
				activity.showErrorAlert(R.string.Gps_error_location, R.string.Gps_error_location_explanation, BaseActivity.SettingAction.NONE);
				return;
			}
				
			setProgress(1, R.string.Route_server_ask);

			TravelerService avmService = new TravelerService(activity.httpConnector);
			TravelerService.Route routeService = avmService.new Route();
			Messages.RouteRequest.Builder request =
					Messages.RouteRequest.newBuilder()
                            .setFrom(Messages.Location.newBuilder()
                                    .setLocLat(location.getLatitude())
                                    .setLocLng(location.getLongitude())).setToAdrId(adr_id);
			if(prevRouteId > 0)
				request.setRouRecalcofRouId(prevRouteId);
            Log.d("GetRouteThread", request.toString());
			Messages.RouteRequest rqt = request.build();
			Messages.Route route = routeService.getRoute(rqt);
			// An empty answer is turned into code 205 so that the handler below shows the generic
			// Route_error message.
			if(route == null || route.getLegsCount() == 0) {
				throw new HTTPException(205, "Null/empty route");
			}
			
			setProgress(2, R.string.Route_receive);
			
			// post-process
			String wrm = DataManager.getSetting(activity, "WALKROUTE_CLIENT").getSettingOption().getSopToken();
			route = RouteUtils.postProcess(route, wrm);

			setProgress(3, R.string.Route_prepare);

			// 0 means the trip starts on foot, 1 means the user is already on a vehicle, and 2
			// means the user waits at a stop of the old leg.
			int inTransit = 0;
			if(progressCalc != null) {
				final int iSegment = progressCalc.iCurrSegment;
				final boolean atStop = progressCalc.atStop;
				Messages.RouteLeg calcLeg = progressCalc.getCurrLeg();
				Messages.RouteLeg firstLeg = route.getLegs(0);
				// Same agency and trip id means the new route continues on the vehicle the user is
				// riding, so its first leg is moved back to where the user is.
				if(firstLeg.getRlgAgcId() == calcLeg.getRlgAgcId() && firstLeg.getRlgTripId().equals(calcLeg.getRlgTripId())) {
					inTransit = 1;
					if(!(iSegment == 0 && atStop)) {
						// For example, at a stop with iSegment 3 the leg starts at stop 2, while
						// riding in segment 3 it starts at stop 3; segment 0 at a stop is left
						// unchanged.
						int adapt_hop = !atStop ? iSegment : (iSegment > 0 ? iSegment - 1 : iSegment);
						Messages.Place adapt_from = progressCalc.getStop(adapt_hop);
						PlaceUtil pu = new PlaceUtil(adapt_from);
						String dep_time = pu.bestDeparture().get();

						Messages.RouteLeg.Builder adapted_leg_builder =
								firstLeg.toBuilder()
								.setPlaceFrom(adapt_from)
								.setRlgStarttime(dep_time)
								// do not include adapt_from/previous stop in intermediates
								.clearIntermediateStops()
								// instead include where we left the bus
								.addIntermediateStops(Messages.IntermediateStop.newBuilder().setPlace(calcLeg.getPlaceFrom()))
								// include intermediates of current leg
								.addAllIntermediateStops(firstLeg.getIntermediateStopsList());
						Messages.RouteLeg adapted_leg = adapted_leg_builder.build();
						route = route.toBuilder().setLegs(0, adapted_leg).build();
					}
				} else {
					inTransit = 0;
					// Riding another trip: a copy of the current leg that ends at the next stop is
					// put in front of the new legs.
					if(!atStop) {
						inTransit = 1;
						Messages.Place adapt_to = progressCalc.getStop(iSegment + 1);
						Messages.RouteLeg.Builder leg_builder =
								calcLeg.toBuilder()
								.setPlaceTo(adapt_to)
								.setRlgEndtime(new PlaceUtil(adapt_to).bestArrival().get())
								.clearIntermediateStops();
						// Copies intermediate stops only up to, and not including, the new end
						// stop.
						for(final Messages.IntermediateStop interm : calcLeg.getIntermediateStopsList()) {
							if(interm.getImsPlcId() == adapt_to.getPlcId())
								break;
							leg_builder.addIntermediateStops(interm);
						}
						Messages.RouteLeg new_leg = leg_builder.build();
						route = route.toBuilder().clearLegs().addLegs(new_leg).addAllLegs(route.getLegsList()).build();
					} else
						inTransit = 2;
				}
			}

			
			// Marks the route READY at its first leg and first boarding place.
			Messages.RouteStatusUpdate rstatus =
					Messages.RouteStatusUpdate.newBuilder()
					.setRstStatus("READY")
					.setRstChangedAt(TimeUtil.now())
					.setRstRouId(route.getRouId())
					.setRstRlgId(route.getLegs(0).getRlgId())
					.setRslPlcId(route.getLegs(0).getPlaceFrom().getPlcId()).build();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The fix time is formatted as local Dutch time in the Europe/Amsterdam zone.
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
			Messages.Location gpsLocation =
					Messages.Location.newBuilder()
					.setLocLat(location.getLatitude())
					.setLocLng(location.getLongitude())
					.setLocTimestampUtc(sdf.format(new Date(location.getTime())))
					.setLocPrecision(location.getAccuracy())
					.setLocRouId(route.getRouId())
					.build();

			// Reporting failures are only printed, so a lost status update never stops the route
			// from starting.
			try {
				routeService.sendRouteUpdate(rstatus);
				routeService.sendLocationUpdateNonBlocking(gpsLocation, new DefaultResultHandler("Initial location update"));
			} catch (Exception e) {e.printStackTrace();}

			Context context = activity.getApplicationContext();
			DataManager.saveRoute(route, "ActualRoute", context);

			if(clickedButton != null)
				DataManager.saveButton(clickedButton, "clickedButton", context);
			SharedPreferences preferences = activity.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// A new route starts at its first step and stop; with no step stored, its first step reports.
			editor.remove("current_step");
			editor.putInt("current_stop", 0);
			editor.apply();

			final Intent intent = new Intent(activity, RouteActivity.class);
			intent.putExtra("UserName", activity.getIntent().getStringExtra("UserName"));
			intent.putExtra("inTransit", inTransit);
			// Screen changes run on the UI thread and are skipped if the activity is already
			// closing.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(!activity.isFinishing() && !activity.isDestroyed) {
						activity.finish();
						if(showPostThreadDialog)
							intent.putExtra("show_dialog", "ADJUSTED");
						activity.startActivity(intent);
					}
				}
			});
		} catch (InterruptedException e) {
			Log.i("GetRouteThread","Interrupted");
			e.printStackTrace();
		} catch (HTTPException e) {
			int rMessage;
			boolean download = false;
			switch(e.getResponseCode()) {
			case 205: rMessage = R.string.Route_error; break;
			// Code 412 sends the user back to the welcome screen with download=true instead of
			// showing an alert.
			case 412: rMessage = R.string.Route_log_out; download = true; break;
			case 500: rMessage = R.string.Route_500; break;
			default:
				rMessage = R.string.Route_other_error;
				Log.e("GetRouteThread", "HTTPException " + e.getResponseCode() + ": " + e.getReason());
			}
			
			if(download) {
				final Intent intent = new Intent(activity, WelcomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("UserName", activity.getIntent().getStringExtra("UserName"));
				intent.putExtra("download", true);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(!activity.isFinishing() && !activity.isDestroyed) {
							activity.finish();
							activity.startActivity(intent);
						}
					}
				});
			}
			else {
				activity.showErrorAlert(R.string.Route_error, rMessage, BaseActivity.SettingAction.NONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			activity.showErrorAlert(R.string.Route_error, R.string.Route_other_error, BaseActivity.SettingAction.NONE);
		} finally {
			if(dialog.isShowing())
				dialog.dismiss();
			dialog = null;
		}
	}
	
	
	
	
	/**
	 * volatile because the location callbacks write it while the location callback code reads it.
	 */
	private volatile long waitTime;
	private long startedLocationAt;
	private final Object locationLock = new Object();
	
	private Location location = null;
	@Override
	public void onLocation(Location result) {
		// Stores the latest fix under locationLock and wakes any thread waiting on that lock.
		synchronized(locationLock) {
			waitTime = 0;
			location = result;
			locationLock.notifyAll();
		}
	}

	public void setProgress(final int step, int res) {
		final String message = activity.getResources().getString(res);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // The field is copied to a local so that it cannot become null between the check
                // and the use.
                AlertDialog shown = dialog;
                if(shown != null) {
                    ((ProgressDialog) shown).setProgress(step);
                    shown.setMessage(message);
                }
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(this.dialog.isShowing())
			this.dialog.dismiss();
		// Interrupting makes locationSemaphore.acquire throw, so run() ends through its
		// InterruptedException path.
		this.interrupt();
		if(onCancelListener != null)
			onCancelListener.onCancel(dialog);
	}

	/**
	 * Returns null once run() has finished.
	 */
	public Dialog getDialog() { return dialog; }

	public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}

}

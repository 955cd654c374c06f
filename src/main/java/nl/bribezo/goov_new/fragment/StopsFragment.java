/*
 * Lists the stops of one route leg and, while the fragment is active, follows the device's
 * position to highlight the current stop. onCreateView builds the list from the leg's origin, its
 * intermediate stops and its destination. It restores the highlighted index from saved state or
 * shared preferences. onResume starts location updates and binds DestinationAlarmService, and
 * onPause stops and unbinds both. Location fixes go into the service's ProgressCalculator;
 * updateProgress turns its segment into a stop index, then stores the index, updates DataManager's
 * place id and sends a "GO_OV" status each time that index changes.
 */
package nl.bribezo.goov_new.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov_new.DestinationAlarmService;
import nl.bribezo.goov_new.R;
import nl.bribezo.goov_new.RouteActivity;
import nl.bribezo.goov_new.ui.RouteStopsAdapter;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.LocationConnector;
import nl.bribezo.goov_new.util.ProgressCalculator;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

public class StopsFragment extends RouteStepBaseFragment implements LocationConnector.SimpleLocationListener {

    /**
     * Position in the list built in onCreateView: 0 is the origin and the last entry is the
     * destination. It is saved under "StopsFragment.idxStop" and in the "current_stop" preference.
     */
    private int idxStop = 0;
    /**
     * Set in onCreateView and used to bind the service and send status, so lifecycle calls before
     * onCreateView would find it null.
     */
    RouteActivity activity;

    private TextView textTime;
    private ListView listView;
    private RouteStopsAdapter routeStopsAdapter;

    LocationConnector locationConnector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_route_stops, container, false);
        activity = (RouteActivity) getActivity();

        textTime = rootView.findViewById(R.id.route_stops_textTimeAndInformation);
        listView = rootView.findViewById(R.id.route_stops_listView);
        textTime.setText(R.string.trip);
        textTime.setBackgroundResource(R.drawable.step_button);
        textTime.setTextColor(getResources().getColor(R.color.step_button_text));

        Messages.RouteLeg currentStep;
        try {
            currentStep = getCurrentStep();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return rootView;
        }
        // The capacity holds both ends plus the intermediate stops. With 3 intermediate stops the
        // list has 5 entries: origin at 0, intermediate stops at 1 to 3, destination at 4.
        ArrayList<Messages.Place> stops = new ArrayList<>(currentStep.getIntermediateStopsCount() + 2);
        stops.add(currentStep.getPlaceFrom());
        for (Messages.IntermediateStop intermediateStop : currentStep.getIntermediateStopsList()) {
            stops.add(intermediateStop.getPlace());
        }
        stops.add(currentStep.getPlaceTo());

        routeStopsAdapter = new RouteStopsAdapter(rootView.getContext(), R.layout.content_stops, stops);
        listView.setAdapter(routeStopsAdapter);

        if (isActive) {
            if (savedInstanceState != null) {
                // Saved state takes priority over the stored preference; this value is not checked
                // against the list size.
                idxStop = savedInstanceState.getInt("StopsFragment.idxStop", 0);
                routeStopsAdapter.setCurrentStop(idxStop);
                routeStopsAdapter.notifyDataSetChanged();
            } else {
                SharedPreferences prefs = this.getActivity().getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
                idxStop = prefs.getInt("current_stop", 0);
                // A stale preference is rejected. For example, a stored 7 on a 5-stop list resets
                // the index to 0 and leaves the adapter's highlight untouched.
                if (stops == null || idxStop >= stops.size()) {
                    idxStop = 0;
                    Log.e("StopsFragment", "No stops set");
                } else {
                    routeStopsAdapter.setCurrentStop(idxStop);
                    routeStopsAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // An inactive copy of the step does not follow progress, so its index starts at the
            // origin.
            idxStop=0;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking starts before the buttons are set; both calls need the view that onCreateView
        // built.
        startLocationUpdate();
        setLeftAndRightButtons();
    }

    @Override
    public boolean isWaitFragment() {
        return false;
    }

    @Override
    public void onPause() {
        if (locationConnector != null)
            locationConnector.unRequestUpdates();

        // Unbinds whenever onResume bound, also before the service connected or after it
        // disconnected.
        if (bound) {
            activity.unbindService(serviceConnection);
            bound = false;
            // Dropping the service reference makes any location callback that is still pending
            // skip its progress update.
            alarmService = null;
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the highlighted stop across recreation; onCreateView reads it back under the same
        // key.
        savedInstanceState.putInt("StopsFragment.idxStop", idxStop);
    }

    public void startLocationUpdate() {
        // Only the active step tracks location or binds the alarm service.
        if (this.isActive()) {
            if (locationConnector == null) {
                // Created once and reused on later resumes; onPause only unregisters it.
                locationConnector = new LocationConnector(5000L, 15.0f, activity);
            }

            locationConnector.requestUpdates(this, this.getContext());

            Intent intent = new Intent(activity, DestinationAlarmService.class);
            // Stores the bind result so that onPause unbinds only when this call succeeded.
            bound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Log.e("RouteActivity", "Binding to DestinationAlarmService failed");
            }
        }
    }

    // This listener will be called when the service has connected or disconnected
    private DestinationAlarmService alarmService = null;
    private boolean bound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The cast assumes the service runs in this process and returns its LocalBinder.
            alarmService = ((DestinationAlarmService.LocalBinder) serviceBinder).getService();

            if (locationConnector != null) {
                // Set initial location
                locationConnector.getLocation(new LocationConnector.SimpleLocationListener() {
                    @Override
                    public void onLocation(Location location) {
                        if (location != null && alarmService != null) {
                            alarmService.onLocation(location);

                            ProgressCalculator progressCalculator = alarmService.getProgressCalculator();
                            if (progressCalculator != null) {
                                progressCalculator.locationUpdate(location);
                                updateProgress();
                            }
                        }
                    }
                });
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bound stays true here, so onPause still unbinds the connection.
            alarmService = null;
            Log.e("StopsFragment", "DestinationAlarmService disconnected");
        }
    };

    @Override
    protected Button getLeftButton() {
        leftButton = rootView.findViewById(R.id.main_button_left);
        return leftButton;
    }

    @Override
    protected String getLeftButtonText() {
        String text;
        if (isActive)
            text = getString(R.string.button_stops_go_to_prev);
        else
            text = getString(R.string.button_stops_step_to_active_step);
        return text;
    }

    @Override
    protected View.OnClickListener getLeftButtonOnClickListener() {
        View.OnClickListener listener;
        // While active, the left button moves to the previous fragment with a step change;
        // otherwise it returns to the active step.
        if (isActive)
            listener = new ChangeStepOnClickListener(index - 1, true);
        else
            listener = new BackToActiveStepClickListener();
        return listener;
    }

    @Override
    protected Button getRightButton() {
        rightButton = rootView.findViewById(R.id.main_button_right);
        return rightButton;
    }

    @Override
    protected String getRightButtonText() {
        String text;
        if (isActive)
            text = getString(R.string.button_stops_go_to_next);
        else
            text = getString(R.string.button_stops_set_to_active_step);
        return text;
    }

    @Override
    protected View.OnClickListener getRightButtonOnClickListener() {
        View.OnClickListener listener;
        // While active, the right button moves to the next fragment with a step change; while
        // inactive, it makes this fragment the active step.
        if (isActive)
            listener = new ChangeStepOnClickListener(index + 1, true);
        else
            listener = new ChangeThisToActiveStepClickListener(index, true);
        return listener;
    }

    @Override
    public void sendStatus(HTTPConnector httpConnector, RouteActivity activity) {
        // This step always reports the status "GO_OV".
        sendStatus(httpConnector, "GO_OV", activity);
    }

    @Override
    public void onLocation(Location location) {
        if (isActive) {
            ProgressCalculator progressCalculator = null;
            // The calculator is reached through the bound service, so fixes that arrive before
            // binding, or after unbinding, are dropped with a warning.
            if(alarmService != null) progressCalculator = alarmService.getProgressCalculator();
            if (progressCalculator != null) {
                Log.d("StopsFragment", "onLocation(" + location.getLatitude() + "," + location.getLongitude() + ")");
                progressCalculator.locationUpdate(location);
                this.updateProgress();
            } else {
                Log.w("StopsFragment", "progressCalculator NULL");
            }
        }
    }

    /**
     * Returns true only when the highlighted stop changed. Both callers check alarmService for
     * null first, so it is dereferenced here without a check.
     */
    private boolean updateProgress() {
        if (!isActive()) {
            return false;
        }

        final ProgressCalculator progressCalculator = alarmService.getProgressCalculator();

        int iStop = progressCalculator.iCurrSegment;
        if (progressCalculator.getStops() == null) {
            return false;
        }

        // While standing at a stop the index equals the segment, and while moving it is the
        // segment plus one. For example, atStop with segment 3 and idxStop 3 returns early; with
        // idxStop 2, iStop drops to 2 and the index becomes 3. Moving in segment 3 gives index 4.
        if (progressCalculator.atStop) {
            if (iStop == idxStop) {
                Log.d("StopsFragment", "Segment " + iStop + ", but still at the stop.");
                return false;
            } else {
                // If segment has changed, adjust this again,
                // because we want to display the stop we are at/in
                iStop--;
            }
        }

        // Example: segment 1 while moving gives 2, so an idxStop of 1 changes to 2, and an idxStop
        // that is already 2 leaves nothing to do.
        if (iStop + 1 != idxStop) {
            Log.i("StopsFragment", "Segment " + iStop + (progressCalculator.atStop ? "(s)" : "") + ", changed segment from " + (idxStop - 1) + ")");
            idxStop = iStop + 1;

            SharedPreferences prefs = this.getActivity().getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("current_stop", idxStop);
            // Stored so that a new view created without saved state starts at this stop.
            prefsEditor.apply();
            // Looks up the place in the calculator's own stop list with the same index, so that
            // list must use the same ordering as the displayed stops.
            DataManager.setCurrentPlaceId(progressCalculator.getStop(idxStop).getPlcId(), this.getActivity().getApplicationContext());

            // The adapter is redrawn only while the fragment is visible.
            if (isVisible()) {
                this.routeStopsAdapter.setCurrentStop(idxStop);
                this.routeStopsAdapter.notifyDataSetChanged();
            }
            // A status goes out once for each stop change, not for every location fix.
            this.sendStatus(activity.httpConnector, activity);
            return true;
        }
        return false;
    }
}

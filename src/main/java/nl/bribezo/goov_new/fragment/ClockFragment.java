/*
 * Route step screen that counts down to the departure of the current step's leg. A Runnable on a
 * Handler created in onStart runs at each minute boundary and compares the current time with the
 * best departure time, both rounded down to the minute. Before departure it shows the ClockView
 * and a remaining-time text. At or after departure it hides them, zooms in an image of the travel
 * mode and stops rescheduling. onStart starts the loop, and onStop sets stopClock so that the next
 * run ends it. onResume gives the ClockView its departure time and sets the navigation buttons,
 * and the screen reports GO_TRANSFER as its status.
 */
package nl.bribezo.goov_new.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov_new.R;
import nl.bribezo.goov_new.RouteActivity;
import nl.bribezo.goov_new.ui.time.ClockView;
import nl.bribezo.goov_new.util.PlaceUtil;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

public class ClockFragment extends RouteStepBaseFragment {
    /**
     * Image of the travel mode, kept hidden until departure.
     */
    ImageView imageViewDeparted;
    /**
     * Set in onResume; while it is null the departure animation is skipped but the image is still
     * shown.
     */
    RouteActivity activity = null;
    int minLate = 0;

    Handler handler;
    /**
     * Set by onStop; the next run of updateClock then removes itself instead of posting again.
     */
    private boolean stopClock;
    private ClockView clockView;
    private TextView minutesRemainingText;
    private Runnable updateClock = new Runnable() {
        @Override
        public void run() {

            if (!stopClock) {
                long currtime = System.currentTimeMillis();

                // Rounds down to a whole minute, for example 125,000 ms becomes 120,000 ms, so
                // both sides compare at minute precision.
                currtime = currtime - (currtime % 60000L);

                // If the leg has no departure or reading it fails, deptime stays 0, so currtime >=
                // deptime holds and the departed state is shown at once.
                long deptime = 0;
                try {
                    if (getCurrentStep().getPlaceFrom().hasPlcDeparture()) {
                        deptime = new PlaceUtil(getCurrentStep().getPlaceFrom()).bestDepartureDate().getTime();
                        deptime = deptime - (deptime % 60000L);
                    }
                } catch (InvalidProtocolBufferException | ParseException ipbe) {
                    ipbe.printStackTrace();
                }

                if (currtime >= deptime) {
                    clockView.setVisibility(View.GONE);
                    minutesRemainingText.setVisibility(View.GONE);
                    imageViewDeparted.setVisibility(View.VISIBLE);

                    if (activity != null) {
                        Animation animate = AnimationUtils.loadAnimation(activity, R.anim.tmo_depart_zoom);
                        imageViewDeparted.startAnimation(animate);
                    }
                    // Departure reached: the loop stops and is not restarted until onStart posts
                    // it again.
                    handler.removeCallbacks(this);
                } else {

                    // Still before departure: the clock and the text start out GONE in
                    // onCreateView, so they are made visible here before the text is refreshed.
                    clockView.setVisibility(View.VISIBLE);
                    minutesRemainingText.setVisibility(View.VISIBLE);
                    clockView.invalidate();
                    minutesRemainingText.invalidate();
                    updateTimeRemainingTextView();

                    // run again at the start of the next minute
                    handler.postDelayed(this, 60000L - (System.currentTimeMillis() % 60000L));
                }

            } else {
                // Stopped by onStop: any pending post is removed so the loop ends.
                handler.removeCallbacks(this);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rs_clock_fragment, container, false);

        clockView = rootView.findViewById(R.id.clock_view);
        // Clock and text start hidden, and the first updateClock run decides which state to show.
        clockView.setVisibility(View.GONE);
        minutesRemainingText = rootView.findViewById(R.id.route_step_clock_view_textview);
        minutesRemainingText.setVisibility(View.GONE);

        // The bus image is the default; any token other than TRAIN, TRAM, SUBWAY or FERRY, or a
        // failed read of the step, keeps it.
        int imageId = R.drawable.bus;
        try {
            String token = getCurrentStep().getTravelModality().getTmoToken();
            if (token.equals("TRAIN")) {
                imageId = R.drawable.train;
            } else if (token.equals("TRAM")) {
                imageId = R.drawable.tram;
            } else if (token.equals("SUBWAY")) {
                imageId = R.drawable.metro;
            } else if (token.equals("FERRY")) {
                imageId = R.drawable.ferry;
            }
        } catch (InvalidProtocolBufferException ipbe) {
            ipbe.printStackTrace();
        }

        imageViewDeparted = rootView.findViewById(R.id.image_view_departed);
        imageViewDeparted.setImageResource(imageId);
        imageViewDeparted.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        stopClock = false;
        // The Handler is created once and reused across start and stop cycles.
        if (handler == null) {
            handler = new Handler();
        }
        // The first run comes 100 ms after start, and each later run lines itself up with the next
        // minute boundary.
        handler.postDelayed(updateClock, 100);
    }

    @Override
    public void onStop() {
        // Only the flag is set here; a post that is already queued still runs once and then
        // removes itself.
        stopClock = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity = (RouteActivity) getActivity();

        if (activity != null) {

            try {
                Messages.RouteLeg myStep = getCurrentStep();

                // Only a leg that has a from-place gives the ClockView a departure time; a parse
                // error leaves it unset.
                if (myStep.hasPlaceFrom()) {

                    try {
                        PlaceUtil placeUtil = new PlaceUtil(myStep.getPlaceFrom());
                        Date depTime = placeUtil.bestDepartureDate();
                        clockView.setDepTime(depTime.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (InvalidProtocolBufferException ipbe) {
                ipbe.printStackTrace();
            }
        }
        // The buttons are rebuilt on each resume so they follow the current isActive and index.
        setLeftAndRightButtons();
    }

    @Override
    protected Button getLeftButton() {
        leftButton = rootView.findViewById(R.id.route_step_left_button);
        return leftButton;
    }

    @Override
    protected String getLeftButtonText() {
        String text;
        if (isActive) {
            text = getString(R.string.recalculate_route);
        } else {
            text = getString(R.string.back_to_active_step);
        }
        return text;
    }

    @Override
    protected View.OnClickListener getLeftButtonOnClickListener() {
        View.OnClickListener listener;
        if (isActive) {
            // The active step offers to recalculate the trip; otherwise the button goes back to
            // the active step.
            listener = new RecalculateTripOnClickListener(true);
        } else {
            listener = new BackToActiveStepClickListener();
        }
        return listener;
    }

    @Override
    protected Button getRightButton() {
        rightButton = rootView.findViewById(R.id.route_step_right_button);
        return rightButton;
    }

    @Override
    protected String getRightButtonText() {
        String text;
        if (isActive) {
            text = getString(R.string.continue_trip);
        } else {
            text = getString(R.string.make_current_step);
        }
        return text;
    }

    @Override
    protected View.OnClickListener getRightButtonOnClickListener() {
        View.OnClickListener listener;
        if (isActive) {
            // The active step moves on to index + 1; otherwise this step becomes the active one.
            listener = new ChangeStepOnClickListener(index + 1, true);
        } else {
            listener = new ChangeThisToActiveStepClickListener(index, true);
        }
        return listener;
    }

    @Override
    public boolean isWaitFragment() {
        return true;
    }

    @Override
    public void sendStatus(HTTPConnector httpConnector, RouteActivity activity) {
        // Reports this step with status GO_TRANSFER through the base class overload.
        sendStatus(httpConnector, "GO_TRANSFER", activity);
    }

    /**
     * Sets the remaining-time text to the whole hours and minutes between the current minute and
     * the best departure time.
     */
    private void updateTimeRemainingTextView() {

        // If the step cannot be read, diff stays -1 ms, which truncates to 0 hours and 0 minutes.
        long diff = -1;

        Calendar cal = Calendar.getInstance();
        // Zeroing seconds and milliseconds makes now match the minute rounding used in
        // updateClock.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long now = cal.getTimeInMillis();

        try {
            Messages.RouteLeg myStep = getCurrentStep();
            PlaceUtil placeUtil = new PlaceUtil(myStep.getPlaceFrom());
            Date depTime = placeUtil.bestDepartureDate();
            diff = depTime.getTime() - now;
        } catch (InvalidProtocolBufferException | ParseException ipbe) {
            ipbe.printStackTrace();
        }

        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        // Minutes are what is left after the whole hours. For example, diff = 5,400,000 ms (90
        // min) gives hours 1 and minutes 30; a partial minute is truncated.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff - TimeUnit.HOURS.toMillis(hours));

        // Four texts: under an hour, exactly 1 minute uses a fixed string and any other count uses
        // the minute format. With hours, exactly 1 minute passes only the hours, and otherwise
        // both hours and minutes are passed.
        if (hours == 0) {
            if (minutes == 1) {
                minutesRemainingText.setText(getString(R.string.time_remaining_min));
            } else {
                minutesRemainingText.setText(String.format(Locale.getDefault(), getString(R.string.time_remaining_mins), minutes));
            }
        } else {

            if (minutes == 1) {
                minutesRemainingText.setText(String.format(Locale.getDefault(), getString(R.string.time_remaining_hours_min), hours));
            } else {
                minutesRemainingText.setText(String.format(Locale.getDefault(), getString(R.string.time_remaining_u_mins), hours, minutes));
            }
        }
    }
}

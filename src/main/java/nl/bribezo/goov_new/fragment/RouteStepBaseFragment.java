/*
 * Base for the route-step screens hosted by an activity that implements POnClickListener: onAttach
 * binds that activity as the shared listener and loads a click animation. Subclasses supply their
 * two bottom buttons through six abstract getters, and setLeftAndRightButtons applies them. The
 * inner click listeners play the animation and then forward to the listener, so they need onAttach
 * to have run and must not fire after onDetach clears the field. Each step's leg arrives as
 * protobuf bytes under the "currentstep" argument, and sendStatus posts a RouteStatusUpdate built
 * from the activity's route and DataManager's current place and leg.
 */
package nl.bribezo.goov_new.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.protobuf.InvalidProtocolBufferException;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_new.R;
import nl.bribezo.goov_new.RouteActivity;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DefaultResultHandler;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;
import nl.bribezo.protobufapi.httpconnector.TimeUtil;

public abstract class  RouteStepBaseFragment extends Fragment {

    protected int index;               // Index in the list of fragments
    protected int indexStep;           // Index in the steps of the route
    public int indexIcon;              // Index in the icon for a step

    /**
     * Starts true; subclasses choose their button labels and click handlers by this flag, and it
     * can be flipped through setIsActive.
     */
    protected boolean isActive = true;

    protected POnClickListener listener;
    public String transportDestination;
    public String destination;
    Button leftButton;
    Button rightButton;
    View rootView;

    public String timeAndInformation;

    /**
     * Loaded once in onAttach and started on whichever view each inner listener receives, so those
     * listeners depend on onAttach having run.
     */
    private Animation click;

    /**
     * Attach the fragment to the listener, i.e. the RouteActivity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement POnClickListener; any other activity fails at attach time with a
        // ClassCastException carrying the activity's string.
        if (activity instanceof POnClickListener) {
            listener = (POnClickListener) activity;
        } else {
            throw new ClassCastException(activity.toString());
        }
        click = AnimationUtils.loadAnimation(activity, R.anim.on_click);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity; a click handled after
        // this would dereference null.
        listener = null;
    }

    protected abstract Button getLeftButton();

    protected abstract String getLeftButtonText();

    protected abstract View.OnClickListener getLeftButtonOnClickListener();

    protected abstract Button getRightButton();

    protected abstract String getRightButtonText();

    protected abstract View.OnClickListener getRightButtonOnClickListener();

    /**
     * Pulls each button, then its text, then its handler from the subclass. It must run after the
     * subclass's view exists, because the button getters look the buttons up in that view. Calling
     * it again after isActive changes swaps both labels and handlers.
     */
    protected void setLeftAndRightButtons() {
        leftButton = getLeftButton();
        leftButton.setText(getLeftButtonText());
        leftButton.setOnClickListener(getLeftButtonOnClickListener());

        rightButton = getRightButton();
        rightButton.setText(getRightButtonText());
        rightButton.setOnClickListener(getRightButtonOnClickListener());
    }

    public abstract boolean isWaitFragment();

    /**
     * Default does nothing; subclasses that show a step icon override it.
     */
    public void setIcon(int nextStepIcon) {
        return;
    }

    public void setShowArrow(boolean b) {
        return;
    }

    /**
     * Returns null when no "currentstep" bytes were passed, and throws
     * InvalidProtocolBufferException when the bytes are not a valid RouteLeg. It reparses on every
     * call.
     */
    public Messages.RouteLeg getCurrentStep() throws InvalidProtocolBufferException {
        byte[] currentStep = this.getArguments().getByteArray("currentstep");
        if (currentStep == null) {
            return null;
        }
        else {
            return Messages.RouteLeg.parseFrom(currentStep);
        }
    }

    /**
     * Default shows the step navigation; subclasses may return false to hide it.
     */
    public boolean showStepsNav() {
        return true;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIndexStep(int indexStep) {
        this.indexStep = indexStep;
    }

    public void setIndexIcon(int indexIcon) {
        this.indexIcon = indexIcon;
    }

    public void setIsActive(boolean active) {
        this.isActive = active;
    }

    public boolean isActive() {
        return isActive;
    }

    /*
     * Every fragment gets a callback sendStatus().
     * Depending on the fragment, a certain status needs to be sent to the server.
     */
    public abstract void sendStatus(HTTPConnector httpConnector, RouteActivity activity);
    /**
     * Fills the update with the given status, the activity's route id and the current time, plus
     * the place id and leg id that DataManager keeps. The result handler is tagged with the
     * runtime subclass name so its output shows which step sent the status.
     */
    @SuppressLint("SimpleDateFormat")
    public void sendStatus(HTTPConnector httpConnector, String status, RouteActivity activity) {

        Messages.Route route = activity.getRoute();

        Messages.RouteStatusUpdate routestatusupdate = Messages.RouteStatusUpdate.newBuilder().
                setRstStatus(status).
                setRstRouId(route.getRouId()).
                setRstChangedAt(TimeUtil.now()).
                setRslPlcId(DataManager.getCurrentPlaceId(activity)).
                setRstRlgId(DataManager.getCurrentRouteLegId(activity)).
                build();

        // A new service wrapper is built on the caller's connector for each send; Route is an
        // inner class, so it needs this outer instance.
        TravelerService travelerService = new TravelerService(httpConnector);
        TravelerService.Route apiRoute = travelerService.new Route();
        apiRoute.sendRouteUpdateNonBlocking(routestatusupdate, new DefaultResultHandler(getClass().getName() + ".sendStatus"));
    }


    // ---------- OnClickListeners ---------- //

    public class BackToActiveStepClickListener implements View.OnClickListener {
        public BackToActiveStepClickListener() {}
        @Override
        public void onClick(View view) {
            view.startAnimation(click);
            listener.goToNextFragment();
        }
    }

    public class ChangeThisToActiveStepClickListener implements View.OnClickListener {
        int idx; // Index of next Step
        boolean changeStep; // True if step needs to be changed (not the case when route recalculated while waiting)
        public ChangeThisToActiveStepClickListener(int idx, boolean changeStep) {
            this.idx = idx;
            this.changeStep = changeStep;
        }

        @Override
        public void onClick(View view) {
            view.startAnimation(click);
            // Marks this fragment active and rebuilds its buttons before navigating, so they
            // switch from the inactive labels and handlers to the active ones.
            setIsActive(true);
            setLeftAndRightButtons();
            listener.goToNextFragment(idx, changeStep, false);
        }
    }

    public class ChangeStepOnClickListener implements View.OnClickListener {
        int idx; // Index of next Step
        boolean changeStep; // True if step needs to be changed (not the case when route recalculated while waiting)
        public ChangeStepOnClickListener(int idx, boolean changeStep) {
            this.idx = idx;
            this.changeStep = changeStep;
        }
        @Override
        public void onClick(View view) {
            view.startAnimation(click);
            listener.goToNextFragment(idx, changeStep, false);
        }
    }

    public class FinishTripOnClickListener implements View.OnClickListener {
        String statusToken;
        boolean success; // Contact call center if trip unsuccessful
        public FinishTripOnClickListener(String statusToken, boolean success) {
            this.statusToken = statusToken;
            this.success = success;
        }
        @Override
        public void onClick(View view) {
            view.startAnimation(click);
            // A successful trip is finished with the token and sent; otherwise the trip is not
            // finished here and the call-center screen is opened instead.
            if (success) {
                listener.finishTrip(statusToken, true);
            } else {
                listener.toCallCenterFragment();
            }
        }
    }

    public class RecalculateTripOnClickListener implements View.OnClickListener {
        boolean isWaitingFragment;
        public RecalculateTripOnClickListener(boolean isWaitingFragment) {
            this.isWaitingFragment = isWaitingFragment;
        }
        @Override
        public void onClick(View view) {
            view.startAnimation(click);
            listener.recalculateTrip(isWaitingFragment);
        }
    }

    public class CancelTripOnClickListener implements View.OnClickListener {
        public CancelTripOnClickListener() {}
        @Override
        public void onClick(View view) {
            view.startAnimation(click);
            listener.cancelTrip();
        }
    }

    public class CallOnClickListener implements View.OnClickListener {
        public CallOnClickListener() {}
        @Override
        public void onClick(View view) {
            view.startAnimation(click);
            listener.call();
        }
    }

    public class CallHelpOnClickListener implements View.OnClickListener {
        public CallHelpOnClickListener() {}
        @Override
        public void onClick(View view) {
            view.startAnimation(click);
            listener.callHelp();
        }
    }

    public class CallCallcenterOnClickListener implements View.OnClickListener {
        public CallCallcenterOnClickListener() {}
        @Override
        public void onClick(View v) {
            v.startAnimation(click);
            // Finishes the trip as "UNSATISFIED" before asking for help, so the status is recorded
            // even when the help call takes the user away.
            listener.finishTrip("UNSATISFIED", true);
            listener.callHelp();
        }
    }


    /**
     * Listener for the click events of the step buttons, implemented by the hosting activity.
     */
    public interface POnClickListener {
        void cancelTrip();
        void callHelp();
        void call();
        void recalculateTrip(boolean isWaitFragment);
        void finishTrip(String status, boolean send);
        void toCallCenterFragment();
        void goToNextFragment(int i, boolean s, boolean a);
        void goToNextFragment();
    }

}

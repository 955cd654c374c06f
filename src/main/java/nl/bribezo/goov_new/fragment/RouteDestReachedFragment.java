/*
 * Route step screen whose layout and yes outcome depend on the boolean CANCELLED argument. The yes
 * button finishes the trip as ABORTED or COMPLETED, and the no button finishes it with a null
 * status and false. It fills none of the left/right button hooks, is not a wait step and sends no
 * status.
 */
package nl.bribezo.goov_new.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nl.bribezo.goov_new.R;
import nl.bribezo.goov_new.RouteActivity;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

public class RouteDestReachedFragment extends RouteStepBaseFragment {

    RouteActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Arguments must be set before the view is created. Bundle.getBoolean returns false when
        // the CANCELLED key is missing, which selects the completed layout.
        boolean cancelled = this.getArguments().getBoolean("CANCELLED");

        if (!cancelled) {
            rootView = inflater.inflate(R.layout.rs_route_completed_or_aborted, container, false);
        } else {
            rootView = inflater.inflate(R.layout.rs_route_cancelled, container, false);
        }

        // Both layouts must contain these two ids, since the same lookups serve either one.
        View noBtn = rootView.findViewById(R.id.route_step_cancelled_completed_no);
        View yesBtn = rootView.findViewById(R.id.route_step_cancelled_completed_yes);

        noBtn.setOnClickListener(new FinishTripOnClickListener(null, false));
        // For example, cancelled true reports ABORTED and false reports COMPLETED.
        yesBtn.setOnClickListener(new FinishTripOnClickListener(cancelled ? "ABORTED" : "COMPLETED", true));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity is stored on every resume, so it refers to the current host.
        activity = (RouteActivity) getActivity();
    }

    @Override
    protected Button getLeftButton() {
        return null;
    }

    @Override
    protected String getLeftButtonText() {
        return null;
    }

    @Override
    protected View.OnClickListener getLeftButtonOnClickListener() {
        return null;
    }

    @Override
    protected Button getRightButton() {
        return null;
    }

    @Override
    protected String getRightButtonText() {
        return null;
    }

    @Override
    protected View.OnClickListener getRightButtonOnClickListener() {
        return null;
    }

    @Override
    public boolean isWaitFragment() {
        return false;
    }

    @Override
    public void sendStatus(HTTPConnector httpConnector, RouteActivity activity) {

    }
}

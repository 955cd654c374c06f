/*
 * Shows one WALK step of a route and supplies the step buttons that the base fragment sets up each
 * time the fragment resumes. The view is built from the layout, the base's destination field, an
 * optional "endlabel" argument and the icon handed in through setIcon, so setIcon has to run
 * before the view is created. Each button's text and click target depend on isActive: the active
 * step moves to its neighbour steps, while an inactive one either returns to the active step or
 * makes itself the active one.
 */
package nl.bribezo.goov_new.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import nl.bribezo.goov_new.R;
import nl.bribezo.goov_new.RouteActivity;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

/**
 * The step of a WALK leg: where to walk to, the stop or platform to walk to when the arguments
 * hold an "endlabel", and the walk icon.
 */
public class WalkFragment extends RouteStepBaseFragment {

    /**
     * Drawable resource id from setIcon; it stays 0 if setIcon is not called before onCreateView.
     */
    private int icon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the base's rootView field because both button getters look their buttons up in
        // it, so they only work after this method has run.
        rootView = inflater.inflate(R.layout.rs_walk_fragment, container, false);

        TextView destinationText = rootView.findViewById(R.id.route_step_walk_destination);
        destinationText.setText(destination);

        // Assumes the fragment was given arguments; the end-label view is only made visible when
        // the key is present.
        String endLabel = getArguments().getString("endlabel");
        if (endLabel != null) {
            TextView endLabelText = rootView.findViewById(R.id.route_step_walk_endlabel);
            endLabelText.setText(endLabel);
            endLabelText.setVisibility(View.VISIBLE);
        }

        ImageView iconView = rootView.findViewById(R.id.route_step_walk_icon);
        iconView.setImageResource(icon);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setLeftAndRightButtons();
    }

    @Override
    public void setIcon(int nextStepIcon) {
        icon = nextStepIcon;
    }

    @Override
    protected Button getLeftButton() {
        leftButton = rootView.findViewById(R.id.route_step_left_button);
        return leftButton;
    }

    @Override
    protected String getLeftButtonText() {
        return getString(isActive ? R.string.button_stops_go_to_prev : R.string.back_to_active_step);
    }

    @Override
    protected View.OnClickListener getLeftButtonOnClickListener() {
        if (isActive) {
            return new ChangeStepOnClickListener(index - 1, true);
        }
        return new BackToActiveStepClickListener();
    }

    @Override
    protected Button getRightButton() {
        rightButton = rootView.findViewById(R.id.route_step_right_button);
        return rightButton;
    }

    @Override
    protected String getRightButtonText() {
        return getString(isActive ? R.string.walk_arrived : R.string.make_current_step);
    }

    @Override
    protected View.OnClickListener getRightButtonOnClickListener() {
        if (isActive) {
            return new ChangeStepOnClickListener(index + 1, true);
        }
        return new ChangeThisToActiveStepClickListener(index, true);
    }

    @Override
    public boolean isWaitFragment() {
        return false;
    }

    @Override
    public void sendStatus(HTTPConnector httpConnector, RouteActivity activity) {
        // Reports the GO_WALK status through the base class's three-argument sendStatus.
        sendStatus(httpConnector, "GO_WALK", activity);
    }
}

/*
 * Route step screen that shows four tiles: cancel trip, recalculate trip, call center and help.
 * Each tile is filled by ButtonSquareBuilder from a background drawable, a label string and an
 * icon drawable. Each tile is then given its own click listener and set to stay square. The screen
 * fills none of the left/right button hooks, is not a wait step and sends no status.
 */
package nl.bribezo.goov_new.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nl.bribezo.goov_new.R;
import nl.bribezo.goov_new.RouteActivity;
import nl.bribezo.goov_new.ui.new_layout.ButtonSquareBuilder;
import nl.bribezo.goov_new.ui.new_layout.SquareRelativeLayout;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

public class RouteMenuFragment extends RouteStepBaseFragment {

    RouteActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rs_menu, container, false);

        SquareRelativeLayout cancelRLayout = rootView.findViewById(R.id.rs_menu_cancel);
        SquareRelativeLayout recalcRLayout = rootView.findViewById(R.id.rs_menu_recalculate);
        SquareRelativeLayout helpRLayout = rootView.findViewById(R.id.rs_menu_help);
        SquareRelativeLayout callRLayout = rootView.findViewById(R.id.rs_menu_call);

        // Cancel and recalculate share the button_alert background, call uses button_good and help
        // uses button_warning. All four pass false as the last argument.
        ButtonSquareBuilder.setValues(getContext(), cancelRLayout, R.drawable.button_alert, R.string.cancel_trip, R.drawable.cancel, false);
        ButtonSquareBuilder.setValues(getContext(), recalcRLayout, R.drawable.button_alert, R.string.recalculate_trip, R.drawable.reload, false);
        ButtonSquareBuilder.setValues(getContext(), callRLayout, R.drawable.button_good, R.string.call_center, R.drawable.phone, false);
        ButtonSquareBuilder.setValues(getContext(), helpRLayout, R.drawable.button_warning, R.string.help_title, R.drawable.information, false);
        cancelRLayout.setOnClickListener(new CancelTripOnClickListener());
        // Recalculate passes true, the same argument that ClockFragment's left button passes on
        // the active step.
        recalcRLayout.setOnClickListener(new RecalculateTripOnClickListener(true));
        callRLayout.setOnClickListener(new CallOnClickListener());
        helpRLayout.setOnClickListener(new CallHelpOnClickListener());

        // All four tiles are kept square.
        cancelRLayout.setKeep(SquareRelativeLayout.KEEP_SQUARE);
        recalcRLayout.setKeep(SquareRelativeLayout.KEEP_SQUARE);
        callRLayout.setKeep(SquareRelativeLayout.KEEP_SQUARE);
        helpRLayout.setKeep(SquareRelativeLayout.KEEP_SQUARE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        activity = (RouteActivity) getActivity();
    }

    /**
     * All six left/right hooks return null for button, text and listener, and this class never
     * calls setLeftAndRightButtons.
     */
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

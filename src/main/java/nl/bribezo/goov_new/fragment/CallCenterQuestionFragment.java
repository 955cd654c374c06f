/*
 * Route step screen that asks a yes/no question about the call center. The no button finishes the
 * trip with status UNSATISFIED, and the yes button is given a CallCallcenterOnClickListener. It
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
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

public class CallCenterQuestionFragment extends RouteStepBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rs_call_callcenter_question, container, false);

        Button yesBtn = rootView.findViewById(R.id.route_step_call_callcenter_question_yes);
        Button noBtn = rootView.findViewById(R.id.route_step_call_callcenter_question_no);

        // The second argument here is true, while the no button in RouteDestReachedFragment passes
        // null and false.
        noBtn.setOnClickListener(new FinishTripOnClickListener("UNSATISFIED", true));

        yesBtn.setOnClickListener(new CallCallcenterOnClickListener());

        return rootView;
    }

    @Override
    public void sendStatus(HTTPConnector httpConnector, RouteActivity activity) {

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

    /**
     * Not a wait step, unlike CheckInOutFragment and ClockFragment.
     */
    @Override
    public boolean isWaitFragment() {
        return false;
    }
}

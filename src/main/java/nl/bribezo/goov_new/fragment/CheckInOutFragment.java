/*
 * Route step screen that shows a title given from outside through rTitle and the icon of the
 * current step's agency, chosen from its agency identifier. On each resume, setLeftAndRightButtons
 * builds the two navigation buttons from the getter pairs below. Their text and action depend on
 * isActive: the active step moves backward or forward by index, and a step that is only being
 * viewed can return to the active step or become the active step. It counts as a wait step and
 * sends no status.
 */
package nl.bribezo.goov_new.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;

import nl.bribezo.goov_new.R;
import nl.bribezo.goov_new.RouteActivity;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

public class CheckInOutFragment extends RouteStepBaseFragment {

    /**
     * String resource id for the title, which must be set before onCreateView runs; an id that is
     * not found is caught and only logged, and the title keeps whatever text the layout gives it.
     */
    public int rTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rs_check_message_fragment, container, false);

        TextView titleText = rootView.findViewById(R.id.route_step_msg_title);

        try {
            titleText.setText(getResources().getString(rTitle));
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        }

        //choose agency icon
        ImageView agencyImgView = rootView.findViewById(R.id.route_step_msg_agc_img);

        // -1 means no icon. Besides an unknown identifier, a failed read of the current step also
        // leaves it at -1.
        int resource = -1;

        try {
            // getCurrentStep can throw InvalidProtocolBufferException, which is caught below so
            // the screen still builds without an icon.
            String agcIdentifier = getCurrentStep().getAgency().getAgcIdentifier();

            // Several identifiers share one icon; for example IFF:NS and IFF:NSI both give nsi. An
            // unknown identifier leaves resource at -1 and shows no icon.
            switch (agcIdentifier) {
                case "IFF:NS":
                case "IFF:NSI":
                    resource = R.drawable.nsi;
                    break;
                case "SYNTUS":
                case "IFF:SYN":
                case "TWENTS":
                    resource = R.drawable.synoverzee;
                    break;
                case "CXX":
                case "BRAVO:CXX":
                    resource = R.drawable.connexxion;
                    break;
                case "ARR":
                case "IFF:NOORD":
                case "BRAVO:ARR":
                    resource = R.drawable.arriva;
                    break;
                case "BRENG":
                case "IFF:BRENG":
                    resource = R.drawable.breng;
                    break;
                case "RET":
                    resource = R.drawable.ret;
                    break;
                case "GVB":
                    resource = R.drawable.gvb;
                    break;
                case "QBUZZ":
                    resource = R.drawable.qbuzz;
                    break;
                case "VTN":
                case "IFF:VEO":
                    resource = R.drawable.valleienveluwe;
                    break;
                case "HTM":
                case "HTMBUZZ":
                    resource = R.drawable.htmbuzz;
                    break;
                case "EBS":
                    resource = R.drawable.ebs;
                    break;
                case "UOV":
                    resource = R.drawable.uov;
                    break;
                case "IFF:RNET":
                    resource = R.drawable.rnet;
                    break;
                case "OVREGIOY":
                    resource = R.drawable.overijsselseovt;
                    break;
                case "IFF:VALLEI":
                    resource = R.drawable.vallei;
                    break;
            }
        } catch (InvalidProtocolBufferException ipbe) {
            ipbe.printStackTrace();
        }

        // The image is set only when a case matched, so otherwise the ImageView keeps its layout
        // default.
        if (resource != -1) {
            agencyImgView.setImageResource(resource);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons are rebuilt on every resume, after rootView exists, so their text and
        // listeners follow isActive and index at that moment.
        setLeftAndRightButtons();
    }

    @Override
    protected Button getLeftButton() {
        // Looks up the button again on each call and stores it in the shared leftButton field;
        // this relies on onCreateView having set rootView.
        leftButton = rootView.findViewById(R.id.route_step_left_button);
        return leftButton;
    }

    @Override
    protected String getLeftButtonText() {
        String text;
        // The active step offers to end the route early; a step that is only being viewed offers a
        // way back to the active step.
        if (isActive) {
            text = getString(R.string.route_ended_early);
        } else {
            text = getString(R.string.back_to_active_step);
        }
        return text;
    }

    @Override
    protected View.OnClickListener getLeftButtonOnClickListener() {
        View.OnClickListener listener;
        if (isActive) {
            // On the active step the left button goes to the previous step (index - 1); otherwise
            // it returns to the active step.
            listener = new ChangeStepOnClickListener(index - 1, true);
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
            text = getString(R.string.continue_route);
        } else {
            text = getString(R.string.make_current_step);
        }
        return text;
    }

    @Override
    protected View.OnClickListener getRightButtonOnClickListener() {
        View.OnClickListener listener;
        if (isActive) {
            // On the active step the right button goes to index + 1; otherwise it makes this step,
            // at index, the active one.
            listener = new ChangeStepOnClickListener(index + 1, true);
        } else {
            listener = new ChangeThisToActiveStepClickListener(index, true);
        }
        return listener;
    }

    @Override
    public boolean isWaitFragment() {
        // Marks this as a wait step, as ClockFragment does.
        return true;
    }

    /**
     * Sends no status, unlike ClockFragment, which reports GO_TRANSFER.
     */
    @Override
    public void sendStatus(HTTPConnector httpConnector, RouteActivity activity) {

    }
}

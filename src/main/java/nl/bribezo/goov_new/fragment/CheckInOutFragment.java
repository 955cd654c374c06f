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
     * String resource id for the title, set before the view is created. An id that does not
     * resolve only logs the error and leaves the title as the layout has it.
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

        // -1 means no agency icon is set and the image view keeps what the layout gives it.
        int resource = -1;

        try {
            String agcIdentifier = getCurrentStep().getAgency().getAgcIdentifier();
            int choice;

            // The icon is picked in two steps: identifier to a number, then number to a drawable.
            // Several identifiers share one icon; for example IFF:NS and IFF:NSI both give nsi. A
            // new agency needs a case in both switches. An unknown identifier gives -1 and shows
            // no icon.
            switch (agcIdentifier) {
                case "IFF:NS":
                    choice = 0;
                    break;
                case "IFF:NSI":
                    choice = 1;
                    break;
                case "SYNTUS":
                    choice = 2;
                    break;
                case "IFF:SYN":
                    choice = 3;
                    break;
                case "TWENTS":
                    choice = 4;
                    break;
                case "CXX":
                    choice = 5;
                    break;
                case "BRAVO:CXX":
                    choice = 6;
                    break;
                case "ARR":
                    choice = 7;
                    break;
                case "IFF:NOORD":
                    choice = 8;
                    break;
                case "BRAVO:ARR":
                    choice = 9;
                    break;
                case "BRENG":
                    choice = 10;
                    break;
                case "IFF:BRENG":
                    choice = 11;
                    break;
                case "RET":
                    choice = 12;
                    break;
                case "GVB":
                    choice = 13;
                    break;
                case "QBUZZ":
                    choice = 14;
                    break;
                case "VTN":
                    choice = 15;
                    break;
                case "IFF:VEO":
                    choice = 16;
                    break;
                case "HTM":
                    choice = 17;
                    break;
                case "HTMBUZZ":
                    choice = 18;
                    break;
                case "EBS":
                    choice = 19;
                    break;
                case "UOV":
                    choice = 20;
                    break;
                case "IFF:RNET":
                    choice = 21;
                    break;
                case "OVREGIOY":
                    choice = 22;
                    break;
                case "IFF:VALLEI":
                    choice = 23;
                    break;
                default:
                    choice = -1;
                    break;
            }

            // Choice -1 matches no case, so resource stays -1.
            switch (choice) {
                case 0:
                case 1:
                    resource = R.drawable.nsi;
                    break;
                case 2:
                case 3:
                case 4:
                    resource = R.drawable.synoverzee;
                    break;
                case 5:
                case 6:
                    resource = R.drawable.connexxion;
                    break;
                case 7:
                case 8:
                case 9:
                    resource = R.drawable.arriva;
                    break;
                case 10:
                case 11:
                    resource = R.drawable.breng;
                    break;
                case 12:
                    resource = R.drawable.ret;
                    break;
                case 13:
                    resource = R.drawable.gvb;
                    break;
                case 14:
                    resource = R.drawable.qbuzz;
                    break;
                case 15:
                case 16:
                    resource = R.drawable.valleienveluwe;
                    break;
                case 17:
                case 18:
                    resource = R.drawable.htmbuzz;
                    break;
                case 19:
                    resource = R.drawable.ebs;
                    break;
                case 20:
                    resource = R.drawable.uov;
                    break;
                case 21:
                    resource = R.drawable.rnet;
                    break;
                case 22:
                    resource = R.drawable.overijsselseovt;
                    break;
                case 23:
                    resource = R.drawable.vallei;
                    break;
            }
        } catch (InvalidProtocolBufferException ipbe) {
            ipbe.printStackTrace();
        }

        if (resource != -1) {
            agencyImgView.setImageResource(resource);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Buttons are set again on every resume because their text and listeners depend on
        // isActive.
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
        // On the active step the left button goes back one step; otherwise it returns to the
        // active step.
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
        // On the active step the right button moves to the next step; otherwise it makes this step
        // the active one.
        if (isActive) {
            listener = new ChangeStepOnClickListener(index + 1, true);
        } else {
            listener = new ChangeThisToActiveStepClickListener(index, true);
        }
        return listener;
    }

    /**
     * Marks this step as a wait step.
     */
    @Override
    public boolean isWaitFragment() {
        return true;
    }

    @Override
    public void sendStatus(HTTPConnector httpConnector, RouteActivity activity) {

    }
}

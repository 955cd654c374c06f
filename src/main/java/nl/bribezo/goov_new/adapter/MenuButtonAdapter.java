/*
 * Turns a list of protobuf menu buttons into square tiles for an adapter view and handles clicks
 * on them. getView builds a new tile for each position: a null entry becomes an invisible
 * placeholder, and the button's kind (submenu target, contact or address) picks the label, icon,
 * background and click listener. Clicking a submenu restarts the current activity class with that
 * submenu's buttons and the UserName. A contact dials the number once CALL_PHONE is granted, first
 * reporting a help call to the server when type is HLP. An address, when the host is a
 * BaseMenuActivity, starts a GetRouteThread after location permissions are granted.
 */
package nl.bribezo.goov_new.adapter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_new.BaseActivity;
import nl.bribezo.goov_new.BaseMenuActivity;
import nl.bribezo.goov_new.GetRouteThread;
import nl.bribezo.goov_new.R;
import nl.bribezo.goov_new.ui.new_layout.ButtonSquareBuilder;
import nl.bribezo.goov_new.ui.new_layout.SquareRelativeLayout;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DefaultResultHandler;
import nl.bribezo.goov_new.util.PermissionHandler;
import nl.bribezo.protobufapi.httpconnector.TimeUtil;

public class MenuButtonAdapter extends BaseAdapter {
    private BaseActivity mActivity;
    private int layoutResourceId;
    /**
     * May contain null entries, which still count in getCount and are drawn as invisible tiles
     * that keep the grid positions.
     */
    private ArrayList<Messages.Button> buttons;
    private int backgroundRes;
    private int backgroundMenuRes;
    private int iconRes;
    /**
     * Only HLP changes behaviour: a help-call status is sent to the server before dialing.
     */
    private BaseMenuActivity.E_but_set type;

    public MenuButtonAdapter(BaseActivity activity, int layoutResourceId, ArrayList<Messages.Button> buttons, int iconRes, int backgroundRes, int backgroundMenuRes, BaseMenuActivity.E_but_set type) {
        this.mActivity = activity;
        this.layoutResourceId = layoutResourceId;
        this.buttons = buttons;
        this.iconRes = iconRes;
        this.backgroundRes = backgroundRes;
        this.backgroundMenuRes = backgroundMenuRes;
        this.type = type;
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed through the adapter; getView reads the button directly from the
        // list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new square layout is created on every call, so no state
        // from a recycled tile carries over.
        SquareRelativeLayout v = new SquareRelativeLayout(mActivity);
        v.setKeep(SquareRelativeLayout.KEEP_SQUARE);
        Messages.Button button = buttons.get(position);

        // Defaults from the constructor with an empty label; a button with none of the three
        // targets keeps them and gets no click listener.
        int resBackground = backgroundRes;
        int resIcon = iconRes;
        String labelText = "";

        if (button != null) {
            MenuButtonClickListener menuButtonClickListener = new MenuButtonClickListener(button);
            // The checks run in a fixed order: a submenu target wins over a contact, and a contact
            // wins over an address.
            if (button.hasButtonMenuTarget()) {
                resIcon = R.drawable.more_icon;
                resBackground = backgroundMenuRes;
                labelText = button.getButtonMenuTarget().getBtmName();
                v.setOnClickListener(menuButtonClickListener);
            } else if (button.hasContact()) {
                labelText = button.getContact().getConName();
                v.setOnClickListener(menuButtonClickListener);
            } else if (button.hasAddress()) {
                labelText = button.getAddress().getAdrName();
                v.setOnClickListener(menuButtonClickListener);
            }
        } else {
            v.setVisibility(View.INVISIBLE);
        }

        // Creates possibility to scale and keep its ratio.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(layoutParams);
        // setValues first applies the empty-label string resource, and updateLabel then replaces
        // it with the actual text.
        ButtonSquareBuilder.setValues(mActivity, v, resBackground, R.string.button_label_empty, resIcon, false);
        ButtonSquareBuilder.updateLabel(v, labelText);

        if (button != null) {
            // Replaces the icon with the drawable resolved from the button's image id, with
            // resIcon passed as the alternative resource.
            ButtonSquareBuilder.updateImage(v, mActivity.getDrawable(button.getButImageId(), resIcon));
        }

        return v;
    }

    private class MenuButtonClickListener implements View.OnClickListener {
        Messages.Button clickedButton;

        public MenuButtonClickListener(Messages.Button clickedButton) {
            this.clickedButton = clickedButton;
        }

        @Override
        public void onClick(View v) {
            if (mActivity instanceof BaseMenuActivity) {
                final BaseMenuActivity baseMenuActivity = (BaseMenuActivity) mActivity;
                // Records the clicked view on the host activity before any permission request
                // below is made.
                baseMenuActivity.lastClickedViewPermission = v;
            }

            Animation animButtonIn = AnimationUtils.loadAnimation(mActivity, R.anim.alpha_button);
            v.startAnimation(animButtonIn);

            if (clickedButton.hasButtonMenuTarget()) {
                // Targets the same class as the current activity, so each submenu opens as a new
                // instance of the same screen on top of it.
                Intent intent = new Intent(mActivity, mActivity.getClass());
                List<Messages.Button> fromButtons = clickedButton.getButtonMenuTarget().getButtonList();
                ArrayList<Messages.Button> buttons;
                // putParcelableArrayListExtra needs an ArrayList, so a list of any other type is
                // copied element by element first.
                if (fromButtons instanceof ArrayList<?>) {
                    buttons = (ArrayList<Messages.Button>) fromButtons;
                } else {
                    buttons = new ArrayList<>();
                    for (Messages.Button b : fromButtons) {
                        buttons.add(b);
                    }
                }

                // Passes the UserName on so that deeper menu levels still receive it.
                intent.putExtra("UserName", mActivity.getIntent().getStringExtra("UserName"));
                intent.putParcelableArrayListExtra("menuButtons", buttons);
                mActivity.startActivity(intent);
            } else if (clickedButton.hasContact()) {
                //Make sure we have permission to call a phone number
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (mActivity instanceof BaseMenuActivity) {
                        ActivityCompat.requestPermissions(mActivity,
                                new String[]{Manifest.permission.CALL_PHONE}, 30);
                    }
                } else {
                    // The help report is sent before dialing, so it goes out even if the call then
                    // fails with a SecurityException.
                    if (type == BaseMenuActivity.E_but_set.HLP) {
                        sendRouteStatusUpdateHelpCall();
                    }
                    Uri uri = Uri.fromParts("tel", clickedButton.getContact().getConValue(), null);
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    try {
                        mActivity.startActivity(intent);
                    } catch (SecurityException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
                        builder.setTitle(R.string.DIALOG_ERROR_TITLE);
                        builder.setMessage(R.string.DIALOG_TEL_ERROR_MSG);
                        builder.create().show();
                    }
                }
            } else if (clickedButton.hasAddress()) {
                // Address clicks do nothing when the host is not a BaseMenuActivity.
                if (mActivity instanceof BaseMenuActivity) {
                    final BaseMenuActivity bmActivity = (BaseMenuActivity)mActivity;
                    bmActivity.checkLocationPermissions( new PermissionHandler("onAddressClick") {
                        @Override
                        public void onPermissionGranted() {
                            new GetRouteThread(bmActivity, clickedButton).start();
                        }
                    });
                }
            } else {
                Log.e("MenuButtonAdapter", "Button#" + clickedButton.getButId() + " is empty");
            }

        }

        // Reports a help call to the server, with the current route if there is one
        public void sendRouteStatusUpdateHelpCall() {
            // Without a stored route only the HELPCALL_NO_TRAVEL status and a timestamp are sent;
            // with one, HELPCALL_TRAVEL also carries the route id and the current leg and place
            // ids. Both are sent without blocking the click.
            Messages.RouteStatusUpdate status;
            Messages.Route actualRoute = DataManager.restoreRoute("ActualRoute",  mActivity);
            if (actualRoute == null) {
                status = Messages.RouteStatusUpdate.newBuilder()
                        .setRstStatus("HELPCALL_NO_TRAVEL")
                        .setRstChangedAt(TimeUtil.now())
                        .build();
                TravelerService travelerService = new TravelerService(mActivity.httpConnector);
                TravelerService.Route srvRoute = travelerService.new Route();
                srvRoute.sendRouteUpdateNonBlocking(status, new DefaultResultHandler("StartActivity.onResume"));
            } else {
                status = Messages.RouteStatusUpdate.newBuilder()
                        .setRstStatus("HELPCALL_TRAVEL")
                        .setRstChangedAt(TimeUtil.now())
                        .setRstRouId(actualRoute.getRouId())
                        .setRstRlgId(DataManager.getCurrentRouteLegId(mActivity))
                        .setRslPlcId(DataManager.getCurrentPlaceId(mActivity))
                        .build();
                TravelerService travelerService = new TravelerService(mActivity.httpConnector);
                TravelerService.Route srvRoute = travelerService.new Route();
                srvRoute.sendRouteUpdateNonBlocking(status, new DefaultResultHandler("StartActivity.onResume"));
            }
        }

    }
}

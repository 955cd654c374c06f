/*
 * Base for menu screens that show up to four buttons in a grid. A subclass's onCreate calls
 * getItemsIntent, which either uses buttons passed in the launching intent or shows a progress
 * dialog and loads them on a background thread through generateMenu. Both paths end in the
 * subclass's setAdapter. A local "actionImageDownloaded" broadcast refreshes the grid when the
 * downloaded image belongs to a shown button. A result for permission request 30 replays the click
 * stored in lastClickedViewPermission.
 */
package nl.bribezo.goov_new;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov_new.adapter.MenuButtonAdapter;
import nl.bribezo.goov_new.ui.new_layout.SquareRelativeLayout;
import nl.bribezo.goov_new.util.DataManager;

public abstract class BaseMenuActivity extends BaseActivity {

    /**
     * Selects which button list of the synced traveler data generateMenu reads.
     */
    public enum E_but_set {
        ADR,
        CON,
        HLP
    }
    protected TextView toolbarTitle;
    protected Toolbar toolbar;
    protected GridView gridView;
    protected SquareRelativeLayout toolbarRightButton;
    protected RelativeLayout whatsappButton;
    protected TextView emptyResults;
    protected MenuButtonAdapter adapter;
    /**
     * View whose click needed a permission; when request 30 is granted its click is run again, and
     * when it is denied the field is cleared.
     */
    public View lastClickedViewPermission = null;

    /**
     * Null until loaded; once filled it always has four slots where index equals button order
     * minus one and empty slots are null.
     */
    ArrayList<Messages.Button> menuButtons;
    ProgressDialog progress;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_view);
        toolbar = findViewById(R.id.action_bar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setContentInsetsAbsolute(0,0);
        toolbarTitle = findViewById(R.id.action_bar_title);
        toolbarRightButton = findViewById(R.id.action_right_button);
        toolbarRightButton.setKeep(SquareRelativeLayout.KEEP_HEIGHT);
        toolbarRightButton.setBackgroundResource(R.drawable.icon_info);
        toolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), HelpMenuActivity.class);
                startActivity(i);
            }
        });
        gridView = findViewById(R.id.menu_grid);
        whatsappButton = findViewById(R.id.whatsapp_layout);
        emptyResults = findViewById(R.id.empty_menu_text);
        progress = new ProgressDialog(this, R.style.goov_dialog_loader);
        progress.setMessage(getResources().getString(R.string.dialog_message));
        // Back cancels the dialog but a touch outside does not; cancelling stops the loader thread
        // and closes the screen.
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getMenuButtonsThread.interrupt();
                finish();
            }
        });
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver,
                new IntentFilter("actionImageDownloaded"));
        Log.d("BaseMenuActivity", "registered receiver");
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        Log.d("BaseMenuActivity", "unregistered receiver");
        super.onDestroy();
    }

    protected BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the buttons and the adapter exist are ignored.
            if (menuButtons != null && adapter != null) {
                String id = intent.getStringExtra("bim_identifier");
                for (Messages.Button b : menuButtons) {
                    // empty slots in the menu are null
                    if (b != null && id.equals(b.getButImageId())) {
                        // One match is enough, because notifyDataSetChanged redraws every cell.
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

            }
        }
    };

    /**
     * Builds the menu off the UI thread, then hands the result to setAdapter and dismisses the
     * dialog on the UI thread. If generateMenu throws, the exception is only printed and neither
     * step runs.
     */
    Thread getMenuButtonsThread = new Thread("getMenuButtonsThread") {
        @Override
        public void run() {
            try {
                menuButtons = generateMenu(getMenuButtonType());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAdapter();
                        progress.dismiss();
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    protected void getItems() {
        // The dialog is shown before the thread starts, so the dismiss posted by the thread always
        // comes after show.
        progress.show();
        getMenuButtonsThread.start();
    }

    @Override
    public void onBackPressed() {
        // The subclass hook runs before the default back handling finishes the activity.
        onFinish();
        super.onBackPressed();
    }

    protected void onFinish() {

    }

    protected void getItemsIntent() {
        ArrayList<Parcelable> buttonsIn =
                getIntent().getParcelableArrayListExtra("menuButtons");
        // A passed list is spread into four slots by order, for example a button with order 2 goes
        // to index 1. Orders must lie between 1 and 4.
        if (buttonsIn != null) {
            menuButtons = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) {
                menuButtons.add(null);
            }
            for (Parcelable buttonP : buttonsIn) {
                Messages.Button button = (Messages.Button) buttonP;
                menuButtons.set(button.getButOrder() - 1, button);
            }
        }
        // Without intent data the buttons are loaded in the background; otherwise the grid is
        // filled at once.
        if (menuButtons == null) {
            getItems();
        }
        else
            setAdapter();
    }

    /**
     * Reads the stored traveler data and places each button of the chosen list at its order minus
     * one, so order 3 lands at index 2. An unmatched type returns four empty slots.
     */
    protected ArrayList<Messages.Button> generateMenu(E_but_set type) {
        Messages.TravelerSync travelerSync = DataManager.getTraveler(getApplicationContext());
        ArrayList<Messages.Button> buttons = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            buttons.add(null);
        }
        List<Messages.Button> butList;
        switch (type) {
            case ADR:
                butList = travelerSync.getAdrButtonList();
                break;
            case HLP:
                butList = travelerSync.getHelpButtonList();
                break;
            case CON:
                butList = travelerSync.getContButtonList();
                break;
            default:
                Log.w("BaseMenuActivity", "unknown button type " + type.toString());
                return buttons;
        }
        for (Messages.Button b : butList) {
            buttons.set(b.getButOrder() - 1, b);
        }
        return buttons;
    }

    /**
     * Subclasses supply the button set and the drawables passed to the adapter, and build the
     * adapter in setAdapter.
     */
    protected abstract E_but_set getMenuButtonType();

    protected abstract int getIconResource();

    protected abstract int getBackgroundResource();

    protected abstract int getMenuBackgroundResource();

    protected abstract void setAdapter();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 30:
                // Only the first result is checked, so the request is treated as one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    lastClickedViewPermission.callOnClick();
                }
                else{
                    lastClickedViewPermission = null;
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}

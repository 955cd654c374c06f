/*
 * Address menu screen built on BaseMenuActivity, which supplies the toolbar, grid, adapter and
 * button list; this class provides the address-specific resources and menu type. Between onStart
 * and onStop it holds a LocationConnector subscription whose fixes are only logged.
 */
package nl.bribezo.goov_new;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import nl.bribezo.goov_new.adapter.MenuButtonAdapter;
import nl.bribezo.goov_new.util.LocationConnector;

public class AddressMenuActivity extends BaseMenuActivity implements LocationConnector.SimpleLocationListener {

    LocationConnector locationConnector = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarTitle.setText(R.string.btn_title_adr);

        // Inherited from BaseMenuActivity; runs after the title is set, once per creation.
        getItemsIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Request location updates

        locationConnector = new LocationConnector(10000L, 0.0F, this);
        // A fresh connector is made on each onStart and released in onStop, so at most one
        // subscription is active and none remains while the screen is stopped.
        locationConnector.requestUpdates(this, getApplicationContext());
    }

    @Override
    public void onLocation(Location location) {
        // Fixes are only logged with their provider name; no screen state depends on them.
        Log.d("AddressMenuActivity", "got "+location.getProvider()+" location");
    }

    @Override
    public void onStop() {
        // Guarded because the field stays null until onStart has run.
        if (locationConnector != null) locationConnector.unRequestUpdates();
        super.onStop();
    }

    @Override
    protected E_but_set getMenuButtonType() {
        return E_but_set.ADR;
    }

    @Override
    protected int getIconResource() { return R.drawable.btn_background_adr; }

    @Override
    protected int getBackgroundResource() {
        return R.drawable.toggle_button_selector_adr;
    }

    @Override
    protected int getMenuBackgroundResource() {
        return R.drawable.adr_menu_background;
    }

    @Override
    protected void setAdapter() {
        // The adapter receives the same resource values the getters return, so overriding a getter
        // changes both the menu and its buttons.
        adapter = new MenuButtonAdapter(this, R.layout.grid_menu_button_adr, menuButtons, getIconResource(), getBackgroundResource(), getMenuBackgroundResource(), getMenuButtonType());
        gridView.setAdapter(adapter);
        // The empty_list view is shown instead of the grid when the adapter has no buttons.
        gridView.setEmptyView(findViewById(R.id.empty_list));
    }
}

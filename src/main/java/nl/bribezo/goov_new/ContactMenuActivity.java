/*
 * Contact menu screen: it sets its title, then fills the grid through the shared loading path in
 * the base class, using the CON button list and the contact drawables. setAdapter wraps the four
 * button slots in a MenuButtonAdapter and shows the empty text view when there is nothing to
 * display.
 */
package nl.bribezo.goov_new;

import android.os.Bundle;

import nl.bribezo.goov_new.adapter.MenuButtonAdapter;

public class ContactMenuActivity extends BaseMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title can only be set after super.onCreate, because that is where toolbarTitle is
        // looked up.
        toolbarTitle.setText(R.string.CON_type);
        getItemsIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected E_but_set getMenuButtonType() {
        return E_but_set.CON;
    }

    @Override
    protected int getIconResource() {
        return R.drawable.icon_contact_leveranciers;
    }

    @Override
    protected int getBackgroundResource() {
        return R.drawable.background_menu_contact;
    }

    @Override
    protected int getMenuBackgroundResource() {
        return R.drawable.menu_contact_background;
    }

    @Override
    protected void setAdapter() {
        // Called only after menuButtons holds the four slots, either from the intent or from the
        // background load.
        adapter = new MenuButtonAdapter(this, R.layout.menu_button, menuButtons, getIconResource(), getBackgroundResource(), getMenuBackgroundResource(), getMenuButtonType());
        gridView.setAdapter(adapter);
        // The grid shows this text view instead of cells when the adapter reports no items.
        gridView.setEmptyView(findViewById(R.id.empty_menu_text));
    }

}

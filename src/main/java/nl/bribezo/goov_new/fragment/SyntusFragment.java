/*
 * Fragment view that, on creation, tries to open an external app by its package name and sets a
 * status text: the inherited title if the app launched, a fallback instruction otherwise.
 */
package nl.bribezo.goov_new.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.bribezo.goov_new.R;

public class SyntusFragment extends CheckInOutFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("SyntusFragment", "onCreateView");
		rootView = inflater.inflate(R.layout.syntus_layout, container, false);
		
		TextView tView = rootView.findViewById(R.id.instruction_text);
		
        try {
        	try {
        		// Null when no app with this package is installed or it has no launcher entry.
        		Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("nl.syntus.mijnsyntus");
        		if (launchIntent != null) {
        			startActivity(launchIntent);
        			tView.setText(rTitle);
        		}
        		else {
        			// Thrown on purpose so the not-installed case shares the fallback branch
        			// below.
        			throw new ActivityNotFoundException();
        		}
    		} catch (ActivityNotFoundException e) {
    			tView.setText(R.string.syntus_instruction3);
    		}
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("SyntusFragment", "onDestroyView");
	}

}

/*
 * Factory returning a new CallCenterQuestionFragment on each call.
 */
package nl.bribezo.goov_new;

import nl.bribezo.goov_new.fragment.CallCenterQuestionFragment;

public final class Flavor {
    public static CallCenterQuestionFragment getNewCallCenterQuestionFragment() {
        return new CallCenterQuestionFragment();
    }
}

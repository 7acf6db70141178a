package com.elvalio.itelmobiledialer.mobilemoney;

import androidx.fragment.app.Fragment;

/**
 * The transfer form's base: a fragment that starts activities for a result (the contact picker
 * of ContactWrapper.showMobileMoney).
 */
public abstract class FragmentStarter extends Fragment {
    /** Set while an amount request waits for the re-login; the login answer then asks it again. */
    public static boolean amountRequestPending = false;
}

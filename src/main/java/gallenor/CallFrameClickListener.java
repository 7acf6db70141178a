/*
 * Click listener that, on any click of the view it is attached to, calls
 * CallFrameGUIActivity.hideKeyPadStatic with the activity given at construction.
 */
package gallenor;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class CallFrameClickListener implements View.OnClickListener {
    public final CallFrameGUIActivity activity;

    public CallFrameClickListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CallFrameGUIActivity.hideKeyPadStatic(activity);
    }

}

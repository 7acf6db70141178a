/*
 * Click listener bound to one activity and one fixed index; every click passes that stored index
 * to CallFrameGUIActivity.pressDigit, whichever view was clicked.
 */
package gallenor;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class CallFrameIndexClickListener implements View.OnClickListener {
    public final CallFrameGUIActivity activity;
    public final int index;

    public CallFrameIndexClickListener(CallFrameGUIActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        CallFrameGUIActivity.pressDigit(activity, index);
    }

}

/*
 * Touch listener for a RootActivity that never handles the touch: returning false lets the view's
 * own onTouchEvent and click handling run as usual.
 */
package gallenor;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class ContactsTabTouchListener implements View.OnTouchListener {
    public final RootActivity activity;

    public ContactsTabTouchListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getAction();
        return false;
    }

}

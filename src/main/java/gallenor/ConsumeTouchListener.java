/*
 * Touch listener that returns true on every touch, so Android treats each event as consumed and
 * skips the view's own touch handling.
 */
package gallenor;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class ConsumeTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!CallFrameGUIActivity.speakerOn)

            return true;

        else
            return true;
    }
}

/*
 * Dial-pad number field that keeps the soft keyboard closed while still showing a caret and taking
 * touches. onTouch moves the caret to the touched character and schedules a
 * NumberViewLongPressTask for 500 ms later. On release it fires performClick only if that task has
 * not already set longPressed. Callers type and erase digits through insertText and
 * deleteCharacter, which edit around the selection start. After every touch event a delayed
 * hideKeyboard call closes any keyboard the touch may have opened.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import logging.Logger;

public class NumberView extends AppCompatEditText implements View.OnTouchListener {
    /**
     * Set to true by NumberViewLongPressTask when it runs, reset on each ACTION_DOWN and checked
     * on ACTION_UP to decide whether a click should fire.
     */
    boolean longPressed = false;
    private final Runnable longPressTask = new NumberViewLongPressTask(this);

    InputMethodManager inputMethodManager;
    Handler handler;

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
    public static void hideKeyboard(NumberView hiddenView) {
        hiddenView.inputMethodManager.hideSoftInputFromWindow(
            hiddenView.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.log("id: " + v.getId() + " " + "event: " + event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Layout layout = getLayout();
            // Scroll offsets are added so that a touch on a scrolled long number maps to the
            // character actually under the finger.
            float x = event.getX() + getScrollX();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical((int) (event.getY() + getScrollY())), x);
            this.setSelection(offset);

            longPressed = false;
            // Cancelling before posting keeps at most one pending long-press task per press.
            getHandler().removeCallbacks(longPressTask);
            getHandler().postDelayed(longPressTask, 500);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            getHandler().removeCallbacks(longPressTask);
            // longPressed is true only if the 500 ms task ran before release, so a long press
            // never also produces a click.
            if (!longPressed) {
                performClick();
                Logger.log("id: " + v.getId() + " " + "CustomEvent: SingleClick");
            }
        }
        // Keep the soft keyboard hidden after every touch
        final NumberView tmpView = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(tmpView);
            }
        }, 50);
        // Returning true consumes every event, so EditText's own touch handling never runs.
        return true;
    }



    public NumberView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setOnTouchListener(this);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();
    }

    public final void deleteCharacter(){
        String text = this.getText().toString();
        int len = text.length();
        int pos = this.getSelectionStart();

        // Removes the character before the caret, and nothing changes when the caret is at 0.
        // Example: "12345" with the caret at 3 becomes "12" + "45" = "1245" with the caret at 2.
        if(pos>0)
        {
            if(pos<len)
            {
                String first = text.substring(0,pos-1);
                String second = text.substring(pos,len);

                this.setText(first+second);
                this.setSelection(pos-1);
            }
            else
            {
                this.setText(text.substring(0,len-1));
                this.setSelection(this.length());
            }
        }
    }

    public final void insertText(String str) {

        String strDialingNumber = this.getText().toString();
        int len = strDialingNumber.length();
        int pos = this.getSelectionStart();

        // Input stops once the number has 22 characters
        if( 22 > len) {

            // Inside the text the string is inserted at the caret and the caret moves one place
            // right, while at the end it is appended. With 21 characters one more input is
            // accepted, and with 22 it is ignored.
            if (pos < len) {
                StringBuffer stb = new StringBuffer(strDialingNumber);
                stb.insert(pos, str);
                this.setText(stb);
                this.setSelection(pos + 1);
            } else if (pos== len) {
                this.append(str);
            }
        }
    }
}

package adapter;

import android.content.Context;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * A CursorAdapter that starts with no cursor; the loader's cursor comes in through swapCursor.
 */
public abstract class CursorListAdapter extends CursorAdapter {
    public CursorListAdapter(Context context, boolean autoRequery) {
        super(context, null, autoRequery);
    }
}

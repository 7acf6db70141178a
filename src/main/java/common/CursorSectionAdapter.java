package common;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * A list over a cursor ordered by its "date" column, with a header row before the first row of each
 * day. View type 0 is a cursor row, 1 a header; sectionOffsets holds, for each row position, the
 * number of headers above it, and sectionHeaders the text of each header position.
 */
public abstract class CursorSectionAdapter extends BaseAdapter {
    protected Cursor cursor;
    protected final HashMap<Integer, Integer> sectionOffsets = new HashMap<>();
    protected final HashMap<Integer, String> sectionHeaders = new HashMap<>();
    private int count;

    public CursorSectionAdapter(Cursor cursor) {
        setCursor(cursor);
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        sectionOffsets.clear();
        sectionHeaders.clear();
        count = 0;
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        int dateColumn = cursor.getColumnIndex("date");
        String lastDay = null;
        do {
            String day = dayFormat.format(new Date(cursor.getLong(dateColumn)));
            if (!day.equals(lastDay)) {
                sectionHeaders.put(count++, day);
                lastDay = day;
            }
            sectionOffsets.put(count++, sectionHeaders.size());
        } while (cursor.moveToNext());
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return sectionHeaders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeaders.containsKey(position) ? 1 : 0;
    }
}

/*
 * Builds an alphabetical section index from a contacts cursor and shows it as a vertical strip of
 * letter labels. buildSectionIndex reads the display names once and returns label and row-range
 * entries. loadSideIndex turns such a list into equally weighted TextViews, thinned to fit the
 * height. The last list shown is kept in sideIndex, and onSizeChanged redraws from it after each
 * resize.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;

import logging.Logger;

public class CustomLinearLayout extends LinearLayout 
{

	/**
	 * The list last drawn; it starts empty, so a resize before any load adds no labels.
	 */
	private ArrayList<Object[]> sideIndex = new ArrayList<Object[]>();
	
	public CustomLinearLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	// Each entry is { section label, first row, last row }; names starting with a digit share the "#" section.
	public static ArrayList buildSectionIndex(Cursor contacts) 
	{
		int rowIndex = 0;
		int sectionFirstRowNumber = 0;

		// The empty starting label makes the first name close a section, which adds a {"", -1, -1}
		// placeholder that is removed at the end.
		String sectionLabel = "";
		ArrayList map = new ArrayList();

		contacts.moveToFirst();
		int idx = contacts.getColumnIndex("display_name");
		Logger.debug(" %s", idx);
		if (contacts.moveToFirst()) {
			do {
				final String contactname = contacts.getString(idx);
				// A missing or empty name ends the scan, and the final entry then still runs to
				// the cursor's last row.
				if (contactname == null || contactname.length() == 0)
					break;
				String initial = contactname.substring(0, 1);
				if (initial.charAt(0) >= '0' && initial.charAt(0) <= '9') {
					if (!"#".equalsIgnoreCase(sectionLabel)) {
						map.add(new Object[] { "#".toUpperCase(), sectionFirstRowNumber - 1, rowIndex - 1 });
						sectionLabel = "#";
						sectionFirstRowNumber = rowIndex + 1;
					}
				} else if (!initial.equalsIgnoreCase(sectionLabel)) {
					// Start is rowIndex, the current row; end is rowIndex - 1, the last row of
					// the section being closed.
					map.add(new Object[] { sectionLabel.toUpperCase(), sectionFirstRowNumber - 1, rowIndex - 1 });
					sectionLabel = initial;
					sectionFirstRowNumber = rowIndex + 1;
				}

				rowIndex++;
			} while (contacts.moveToNext());
		}

		// Closes the open section at the cursor's last row. Example: names Al, Bo and Cy give A 0
		// to 0, B 1 to 1 and C 2 to 2. With no rows, only the placeholder is added, so the result
		// is empty.
		map.add(new Object[] { sectionLabel.toUpperCase(), sectionFirstRowNumber - 1, contacts.getCount() - 1 });

		if (map.size() > 0)
			map.remove(0);

		return map;
	}

	public final void loadSideIndex(ArrayList<Object[]> contacts) 
	{
		Logger.info("Load Side Index");

		int ht = getHeight();
		Logger.debug(" %s", ht);
		// Before layout the height is zero, so the method returns without storing contacts.
		if (ht <= 0)
			return;

		sideIndex = contacts;

		this.removeAllViews();

		Logger.debug(" %s", contacts.size());
		final int indexListSize = contacts.size();
		Logger.debug("Index List Size :  %s", indexListSize);
		int tmpIndexListSize = indexListSize;
		if (tmpIndexListSize > 0) {
			int itemHeight = 20;
			int maxItem = (int) Math.floor(getHeight() / itemHeight);
			// Halve the number of shown labels until they fit the available height
			while (tmpIndexListSize > maxItem)
				tmpIndexListSize = tmpIndexListSize / 2;

			// A height under 20 pixels gives maxItem 0, so halving reaches 0 and nothing is drawn.
			if (tmpIndexListSize <= 0)
				return;
			// Uses integer division, then converts. Example: height 200 gives maxItem 10, and 26
			// sections halve to 13 and then 6. Delta is then 4, so entries 1, 5, 9 and so on up to
			// 25 are shown, seven in all.
			double delta = indexListSize / tmpIndexListSize;

			for (double i = 1; i <= indexListSize; i = i + delta) {
				String text = contacts.get((int) i - 1)[0].toString();
				TextView tmpTV = new TextView(getContext());
				tmpTV.setText(text);
				tmpTV.setGravity(Gravity.CENTER);
				tmpTV.setTextSize(12);
				tmpTV.setTextColor(getResources().getColor(R.color.sidebar_text_color));
				// Weight 1 splits the height equally among the labels.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				tmpTV.setLayoutParams(params);
				this.addView(tmpTV);
			}
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int hSize = View.MeasureSpec.getSize(heightMeasureSpec);

		this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// Rebuilds the labels for the new height from the stored list.
		loadSideIndex(sideIndex);
		super.onSizeChanged(w, h, oldw, oldh);
	}
}

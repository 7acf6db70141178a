package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountrySelectionActivityTest {
    @Test
    public void aCountryFoundBySearchIsChosen() {
        CountrySelectionActivity activity = Robolectric.setupActivity(CountrySelectionActivity.class);
        activity.searchView.setQuery("bangla", false);
        ListView list = activity.findViewById(R.id.country_list);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Country country = shadowOf(activity).getResultIntent().getParcelableExtra("KEY_COUNTRY");
        assertEquals("BD", country.isoCode);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void caribbeanCountriesDialWithTheSharedOne() {
        CountrySelectionActivity activity = Robolectric.setupActivity(CountrySelectionActivity.class);
        activity.searchView.setQuery("anguilla", false);
        shadowOf((ListView) activity.findViewById(R.id.country_list)).performItemClick(0);
        Country country = shadowOf(activity).getResultIntent().getParcelableExtra("KEY_COUNTRY");
        assertEquals("1264", country.dialingCode);
        assertEquals("Anguilla", CountryTable.countriesByDialCode.get("1264").name);
        assertEquals("1869 1758 1649", CountryTable.countriesByIsoCode.get("KN").dialingCode + " "
                + CountryTable.countriesByIsoCode.get("LC").dialingCode + " " + CountryTable.countriesByIsoCode.get("TC").dialingCode);
    }

    @Test
    public void touchingALetterOfTheIndexScrollsToItsCountries() {
        CountrySelectionActivity activity = Robolectric.setupActivity(CountrySelectionActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView index = activity.findViewById(R.id.lvIndex);
        int row = index.getChildAt(0).getHeight();
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 12 * row + row / 2, 0)); // "M"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.sectionIndex.get("M"), ((ListView) activity.findViewById(R.id.country_list)).getFirstVisiblePosition());
    }
}

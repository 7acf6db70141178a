package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
}

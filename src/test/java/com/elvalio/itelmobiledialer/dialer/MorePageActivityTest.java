package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MorePageActivityTest {
    @Test
    public void eachItemOpensItsScreen() {
        MorePageActivity more = Robolectric.setupActivity(MorePageActivity.class);
        ListView list = more.findViewById(R.id.more_list);
        Class<?>[] screens = {AboutActivity.class, HelpActivity.class, InviteFriendsActivity.class, NotificationActivity.class,
                TopUpLogReportActivity.class, MoneyTransferActivity.class};
        for (int i = 0; i < screens.length; i++) {
            list.getAdapter().getView(i, null, list).performClick();
            Intent started = shadowOf(more).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertNotNull(Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup().get());
        }
        list.getAdapter().getView(6, null, list).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recharge_card_no));
    }
}

package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
/** The more page as RootActivity's fifth tab shows it. */
public class MorePageActivityTest {
    @Test
    public void eachItemOpensItsScreen() {
        RootActivity root = AppStart.tabHost();
        root.getTabHost().setCurrentTab(4);
        ListView list = root.getTabHost().getCurrentView().findViewById(R.id.more_list);
        MorePageActivity more = (MorePageActivity) list.getContext();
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
        list.getAdapter().getView(7, null, list).performClick();
        assertEquals(SMSHistoryFragmentActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        AppStart.service.destroy();
    }
}

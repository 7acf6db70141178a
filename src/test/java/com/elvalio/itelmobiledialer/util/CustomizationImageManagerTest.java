package com.elvalio.itelmobiledialer.util;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static com.elvalio.itelmobiledialer.dialer.AppStart.register;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class CustomizationImageManagerTest {
    private VoipSwitch voipSwitch;
    private ServiceController<DialerService> service;

    @After
    public void stop() throws Exception {
        service.destroy();
        voipSwitch.stop();
    }

    @Test
    public void theIconIsDownloadedFromTheProvisionedImageServer() throws Exception {
        SIPProvider.getConfig().reset();
        ReflectionHelpers.setStaticField(CustomizationImageManager.class, "instance", null); // an earlier test's application
        voipSwitch = new VoipSwitch();
        voipSwitch.settings.put("enableCustomization", "true");
        voipSwitch.start(0, 0);
        Context app = RuntimeEnvironment.getApplication();
        service = register(voipSwitch, "pass1001");
        await(() -> app.getSharedPreferences("MobileDialer", 0).getBoolean("enable_customization", false));

        CustomizationImageManager images = CustomizationImageManager.getInstance(app);
        images.loadIcon(app, SIPProvider.getStunInfo().enableCustomization);
        await(() -> images.getDefaultIcon() instanceof GlideBitmapDrawable);
        Bitmap icon = ((GlideBitmapDrawable) images.getDefaultIcon()).getBitmap();
        assertEquals(64, icon.getWidth()); // stubs/server/images/S100_ICON.png; the bundled icon is 48 wide
    }
}

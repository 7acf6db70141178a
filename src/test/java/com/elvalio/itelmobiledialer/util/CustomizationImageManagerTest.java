package com.elvalio.itelmobiledialer.util;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static com.elvalio.itelmobiledialer.dialer.AppStart.register;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class CustomizationImageManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private VoipSwitch voipSwitch;
    private ServiceController<DialerService> service;

    @Before
    public void newSwitch() throws Exception {
        SIPProvider.getConfig().reset();
        ReflectionHelpers.setStaticField(CustomizationImageManager.class, "instance", null); // an earlier test's application
        voipSwitch = new VoipSwitch();
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        voipSwitch.stop();
    }

    @Test
    public void theIconIsDownloadedFromTheProvisionedImageServer() throws Exception {
        voipSwitch.settings.put("enableCustomization", "true");
        voipSwitch.start(0, 0);
        service = register(voipSwitch, "pass1001");
        await(() -> app.getSharedPreferences("MobileDialer", 0).getBoolean("enable_customization", false));

        CustomizationImageManager images = CustomizationImageManager.getInstance(app);
        images.loadIcon(app, SIPProvider.getStunInfo().enableCustomization);
        await(() -> images.getDefaultIcon() instanceof GlideBitmapDrawable);
        Bitmap icon = ((GlideBitmapDrawable) images.getDefaultIcon()).getBitmap();
        assertEquals(64, icon.getWidth()); // stubs/server/images/S100_ICON.png; the bundled icon is 48 wide
    }

    @Test
    public void aProvisionedSplashDurationDownloadsTheFestivalSplashFromTheImageServer() throws Exception {
        voipSwitch.settings.put("splashDuration", "5");
        voipSwitch.start(0, 0);
        service = register(voipSwitch, "pass1001");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        await(() -> downloads.getRequestCount() == 1);
        assertEquals(SIPProvider.getStunInfo().imageDownloadURL + "FESTIVAL_SPLASH.gif", shadowOf(downloads.getRequest(0)).getUri().toString());

        app.getSharedPreferences("MobileDialer", 0).edit().putString("image_url", "127.0.0.1/images/").apply(); // saved without a scheme
        CustomizationImageManager.getInstance(app).downloadFestivalSplash();
        assertEquals("https://127.0.0.1/images/FESTIVAL_SPLASH.gif", shadowOf(downloads.getRequest(1)).getUri().toString());
    }
}

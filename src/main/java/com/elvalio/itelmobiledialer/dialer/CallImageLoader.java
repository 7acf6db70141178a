package com.elvalio.itelmobiledialer.dialer;

import android.net.Uri;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import app.store.StringMaps;

/**
 * Loads the callee's picture for the call screen. It prefers the contact photo URI and otherwise
 * uses the entry stored for that number in StringMaps.contactPhotoUris.
 */
public final class CallImageLoader implements Runnable {
        public final CallFrameGUIActivity activity;

    public CallImageLoader(CallFrameGUIActivity activity) {
         this.activity = activity;
    }

    @Override
    public final void run() {
        Uri  imageURI = ContactLookup.getPhotoUri(activity, activity.phoneNumber);
        String imageUrl = null;
        if (imageURI != null) {
            imageUrl = imageURI.toString();
        }

        // A null URI makes the lookup map the source. The map may also return null for an unknown
        // number.
        ImageUtil.loadProfileImage(activity, (imageUrl == null) ? StringMaps.contactPhotoUris.get(activity.phoneNumber) : imageUrl, activity.calleePictureView);
    }
}

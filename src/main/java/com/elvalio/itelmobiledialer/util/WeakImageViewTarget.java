/*
 * Glide bitmap target that draws the loaded image into the ImageView held by the weak reference
 * instead of the one passed to the superclass, and shows the bundled person drawable, taken from
 * the given activity's resources, when the load fails.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.lang.ref.WeakReference;

final class WeakImageViewTarget extends BitmapImageViewTarget {
    final int placeholderRes;
    final WeakReference imageViewReference;
    final Activity activity;

    WeakImageViewTarget(ImageView imageView, WeakReference imageViewReference, CallFrameGUIActivity callFrameGUIActivity) {
        super(imageView);
        this.imageViewReference = imageViewReference;
        this.activity = callFrameGUIActivity;
        this.placeholderRes = R.drawable.person;
    }

    /**
     * Glide's placeholder argument is not used; the fixed person drawable is always shown instead.
     */
    @Override
    public void onLoadFailed(Exception e, Drawable placeholder) {
        ((ImageView) imageViewReference.get()).
                setImageDrawable(activity.getResources().getDrawable(placeholderRes));
    }

    @Override
    protected void setResource(Bitmap bitmap) {
        ((ImageView) imageViewReference.get()).setImageBitmap(bitmap);
    }
}

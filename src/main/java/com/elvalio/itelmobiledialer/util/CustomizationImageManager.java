/*
 * Loads the app's customizable images (icon, splash screen and background) with Glide, choosing
 * between server-supplied or downloaded files and bundled drawables. A lazily created singleton
 * holds the application context and the "MobileDialer" preferences; applyDownloadInfo writes the
 * server's customization flag, image checksum, image URL and splash duration there, and the load
 * methods read them back. Glide signatures built from the checksum or from a file's last-modified
 * time decide when a cached image may be reused. The loaded icon is kept in a field that
 * getDefaultIcon returns, which holds the bundled icon until a load replaces it.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GifTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import logging.Logger;

import java.io.File;

public class CustomizationImageManager {

    private static CustomizationImageManager instance = null;
    /**
     * Most recently loaded icon; null until getDefaultIcon or a finished icon load fills it.
     */
    private Drawable drawable;
    private SharedPreferences pref;

    Context appContext;

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity.
     */
    private CustomizationImageManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.pref = this.appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static CustomizationImageManager getInstance(Context context) {
        if (CustomizationImageManager.instance == null) {
            synchronized (CustomizationImageManager.class) {
                if (CustomizationImageManager.instance == null) {
                    CustomizationImageManager.instance = new CustomizationImageManager(context);
                }
            }
        }
        return CustomizationImageManager.instance;
    }

    /**
     * Lazily loads the bundled icon when no icon has been stored yet; once setIcon runs, the
     * loaded icon is returned instead.
     */
    public Drawable getDefaultIcon() {
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(appContext, R.drawable.icon);
        }
        return drawable;
    }

    public void loadIcon(final Context context, boolean enableCustomization) {
        final String customizationIconURL;
        final String defaultIconURL;

        String iconName = context.getString(R.string.icon_file_name);
        String op_code = pref.getString("op_code", "");
        if (SIPProvider.getStunInfo().imageDownloadURL != null) {
            defaultIconURL = SIPProvider.getStunInfo().imageDownloadURL + "S" +
                    op_code;
            customizationIconURL = (defaultIconURL.startsWith("http") ? defaultIconURL : "https://" + defaultIconURL)
                    + StringResources.getString(R.string.under_score) + iconName;
        } else {
            customizationIconURL = null;
        }
        if (enableCustomization) {
            Logger.debug("Loading icon for everyone from url: " + customizationIconURL
                    + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            final DrawableTypeRequest<String> request = Glide.with(context)
                    .load(customizationIconURL);
            request.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean fromMemoryCache, boolean first) {
                    Logger.debug("Success  %s", model);
                    // Returning false lets Glide continue its normal handling and deliver the
                    // resource to the target.
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean first) {
                    Logger.debug("Failed  %s", e.getMessage());
                    // Falls back to the bundled icon; that branch has no listener, so the fallback
                    // cannot recurse again.
                    loadIcon(context, false);
                    return false;
                }
            });
            // RESULT caches only the decoded, transformed image, not the downloaded source.
            request.diskCacheStrategy(DiskCacheStrategy.RESULT);
            // The cache key is the server checksum plus "ICON", so a new checksum forces a fresh
            // fetch. The "ICON" suffix keeps it apart from the default-icon key below.
            request.signature(new StringSignature("" + SIPProvider.getStunInfo().imageChecksum + "ICON"));
            request.error(R.drawable.icon);
            // The target is not a view: the drawable is stored through setIcon so getDefaultIcon
            // hands it out later.
            request.into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    setIcon(resource);
                }
            });
        } else {
            Logger.debug("Loading default icon for everyone. Checksum:  %s", SIPProvider.getStunInfo().imageChecksum);
            final DrawableTypeRequest<Integer> request = Glide.with(context)
                    .load(R.drawable.icon);
            request.diskCacheStrategy(DiskCacheStrategy.RESULT);
            // The bundled icon is keyed by the checksum alone, apart from the "ICON"-suffixed key
            // of the remote icon.
            request.signature(new StringSignature("" + SIPProvider.getStunInfo().imageChecksum));

            request.into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    setIcon(resource);
                }
            });
        }
    }

    /**
     * Three cases: customization on loads a fixed PNG from a Pictures subfolder; otherwise a
     * non-zero festival splash duration loads the downloaded GIF; otherwise the bundled splash
     * drawable is shown.
     */
    public void loadSplash(Context context, ImageView iv, long lastUpdate, boolean enableCustomization) {
        long festivalSplashDuration = pref.getLong("festival_splash_duration", 0);
        Logger.f("enableCustomization: " + enableCustomization + " ImageChecksum: " + lastUpdate + " festivalSplashDuration: " + festivalSplashDuration);


        DrawableTypeRequest<?> requestBuilder;
        if (enableCustomization) {
            File customFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/Silver");
            File file = new File(customFile, "Silver_SPLASH.png");
            Uri path = Uri.fromFile(file);

            Logger.debug("Loading splash from File: " + path + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

            requestBuilder = Glide.with(context)
                    .load(path);
            requestBuilder.placeholder(R.drawable.splash_bg);
            // Keyed by the file's last-modified time, so a replaced file is decoded again;
            // File.lastModified returns 0 for a missing file.
            requestBuilder.signature(new StringSignature(String.valueOf(file.lastModified())));
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
            requestBuilder.dontAnimate();
            requestBuilder.fitCenter();

        } else {
            if (festivalSplashDuration != 0) {
                String festivalSplash = StringResources.getString(R.string.festival_splash_file_name);

                File customFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/Silver");
                File file = new File(customFile, festivalSplash);
                Uri path = Uri.fromFile(file);

                Logger.debug("Loading special splash from File: " + path + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

                // asGif produces a GifTypeRequest, which cannot be stored in requestBuilder, so
                // this branch starts its own load and returns early.
                GifTypeRequest<Uri> gifRequest = Glide.with(context)
                        .load(path)
                        .asGif();

                gifRequest.placeholder(R.drawable.background_def);
                gifRequest.signature(new StringSignature(String.valueOf(file.lastModified())));
                // SOURCE caches the original bytes so the GIF frames can be decoded from the
                // cache.
                gifRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                gifRequest.dontAnimate();
                gifRequest.into(iv);
                return;


            } else {
                Logger.debug("Loading default splash Checksum: " + SIPProvider.getStunInfo().imageChecksum);
                requestBuilder = Glide.with(context)
                        .load(R.drawable.splash_bg);
                requestBuilder.dontAnimate();
                requestBuilder.centerCrop();
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
                // The bundled splash is keyed by the server checksum, so a new checksum drops the
                // cached copy.
                requestBuilder.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
                requestBuilder.error(R.drawable.splash_bg);

            }
        }
        requestBuilder.into(iv);
    }

    public void setIcon(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Nothing is loaded when the view is null; otherwise the stored customization flag picks the
     * downloaded PNG or the bundled background.
     */
    public void loadBackground(Context context, final ImageView iv_background) {
        long lastUpdate = pref.getLong("image_checksum", 0);
        // Starting from true and AND-ing the stored flag leaves exactly the stored value, false
        // when it was never saved.
        boolean enableCustomization = true;
        enableCustomization &= pref.getBoolean("enable_customization", false);
        if (iv_background != null) {
            Logger.f("enableCustomization: " + enableCustomization + " ImageChecksum: " + lastUpdate);

            DrawableTypeRequest<?> requestBuilder;
            if (enableCustomization) {
                File customFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/Silver");
                File file = new File(customFile, "Silver_BACKGROUND.png");
                Uri path = Uri.fromFile(file);

                Logger.debug("Loading Background from File: " + path + " Checksum: " + lastUpdate);

                requestBuilder = Glide.with(context)
                        .load(path);
                requestBuilder.placeholder(R.drawable.background_def);
                requestBuilder.signature(new StringSignature(String.valueOf(file.lastModified())));
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
                requestBuilder.dontAnimate();
                requestBuilder.fitCenter();
            } else {
                Logger.debug("Loading default background Checksum: " + lastUpdate);
                requestBuilder = Glide.with(context)
                        .load(R.drawable.background_def);
                requestBuilder.dontAnimate();
                requestBuilder.centerCrop();
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
                requestBuilder.signature(new StringSignature(String.valueOf(lastUpdate)));
                requestBuilder.error(R.drawable.background_def);

            }
            requestBuilder.into(iv_background);
        }
    }

    /**
     * Saves the server's image settings through four separate edits, each written with apply.
     */
    public void applyDownloadInfo(StunInfo info) {
        Logger.f("Download Reset");

        pref.edit().putBoolean("enable_customization", info.enableCustomization).apply();
        pref.edit().putLong("image_checksum", info.imageChecksum).apply();
        pref.edit().putString("image_url", info.imageDownloadURL).apply();
        pref.edit().putLong("festival_splash_duration", info.splashDuration).apply();
        if (info.splashDuration != 0) {
            downloadFestivalSplash(); // loadSplash shows it from Pictures/Silver while the duration is not 0
        }
    }

    public void downloadFestivalSplash() {
        String imageUrl = pref.getString("image_url", "") + StringResources.getString(R.string.festival_splash_file_name);
        imageUrl = imageUrl.startsWith("http") ? imageUrl : "https://" + imageUrl;

        File customFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/Silver");

        if (!customFile.exists()) {
            customFile.mkdirs();
        }

        // If mkdirs failed the folder is still missing, and nothing is downloaded.
        if (customFile.exists()) {
            Uri path = Uri.parse(imageUrl);

            final String finalFileName = path.getLastPathSegment();
            final File file = new File(customFile, finalFileName);
            final Uri finalPath = Uri.fromFile(file);

            if (file.exists()) {
                // A copy written under a minute ago is kept: modified 30 s ago the method returns,
                // 90 s ago the old GIFs are deleted and fetched again.
                if ((System.currentTimeMillis() - file.lastModified()) < 60 * 1000) {// 1 minute
                    return;
                }

                // Every .gif in the folder is removed, including the target file itself, before
                // the new download is queued.
                for (File f : customFile.listFiles()) {
                    if (f.getName().endsWith(".gif")) {// remove all previously downloaded GIFs
                        Logger.f(imageUrl + " Previous GIF Deleted: " + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }

            try {
                final DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                // DownloadManager writes to finalPath over Wi-Fi or mobile data without a visible
                // notification or Downloads entry.
                final DownloadManager.Request request = new DownloadManager.Request(path);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(false);
                request.setDestinationUri(finalPath);
                downloadManager.enqueue(request);
                Logger.f(imageUrl + " GIF Written: " + file.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}

/*
 * Static helpers for avatar images. loadProfileImage and loadImageOrInitials load a file path as a
 * bitmap through Glide, with the file's last-modified time as the signature, so a changed file is
 * loaded again. The first shows a person drawable for a null path. The second draws round initials
 * through PlaceholderAvatar when the path is blank or loading fails. makeCircular masks a bitmap
 * to a circle, and PlaceholderAvatar picks a color for each key from ColorPalette.DEFAULT.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class ImageUtil {
    public static void loadProfileImage(CallFrameGUIActivity activity, String imagePath, ImageView imageView) {
        if (imagePath == null) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.person));
            return;
        }

        WeakReference<ImageView> thisImageViewRef = new WeakReference<>(imageView);
        File imgFile = new File(imagePath);

        BitmapTypeRequest<String> drawableTypeRequest = Glide.with(activity).load(imagePath).asBitmap();
        // Disk caching is off here, so each load decodes the file again; the signature still
        // separates cached results by modification time.
        drawableTypeRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
        // File.lastModified returns 0 for a missing file, so such paths all share one signature.
        drawableTypeRequest.signature(new StringSignature(String.valueOf(imgFile.lastModified())));
        drawableTypeRequest.into(new WeakImageViewTarget(thisImageViewRef.get(), thisImageViewRef, activity));
    }

    public static void loadImageOrInitials(Activity activity, String imagePath, ImageView imageView, final String initials) {
        if (imagePath == null || imagePath.trim().equals("")) {
            PlaceholderAvatar.setPlaceholder(initials, imageView);
            return;
        }

        File imgFile = new File(imagePath);

        BitmapTypeRequest<String> drawableTypeRequest = Glide.with(activity).load(imagePath).asBitmap();
        // RESULT keeps the transformed bitmap in the disk cache; an edited file gets a new
        // signature and misses that entry.
        drawableTypeRequest.diskCacheStrategy(DiskCacheStrategy.RESULT);
        drawableTypeRequest.signature(new StringSignature(String.valueOf(imgFile.lastModified())));

        drawableTypeRequest.into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap bmp) {
                imageView.setImageBitmap(bmp);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                PlaceholderAvatar.setPlaceholder(initials, imageView);
            }
        });
    }

    public enum Quality {HIGH, LOW, VERY_LOW, AS_IS, THUMB}

    public static Bitmap makeCircular(Bitmap origin) {
        if (origin == null) {
            // A null bitmap yields the person drawable decoded from resources instead.
            return BitmapFactory.decodeResource(ResourcesHolder.getResources(), R.drawable.person);
        }

        try {
            final Bitmap output = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, origin.getWidth(), origin.getHeight());

            paint.setAntiAlias(true);
            // The canvas is cleared to transparent and an opaque circle is painted; SRC_IN then
            // draws the source only where the circle is, so pixels outside it end up transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);

            // Center is half of each side and radius is half the width, using integer division.
            // For example, 200x100 gives center (100,50) and radius 100, so the top and bottom of
            // the circle are clipped.
            canvas.drawCircle(origin.getWidth() / 2, origin.getHeight() / 2, origin.getWidth() / 2, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(origin, rect, rect, paint);

            return output;
        } catch (Exception e) {
            // Any drawing failure, such as a zero-size bitmap, returns the original bitmap
            // unmasked.
            return origin;

        }
    }

    public static final class PlaceholderAvatar {
        public static void setPlaceholder(String uniqueKey, ImageView imageView) {
            // A null key leaves the image view unchanged.
            if (uniqueKey == null) return;

            final ColorPalette palette = ColorPalette.DEFAULT;

            final String text = initialsOf(uniqueKey);

            final TextDrawable.Builder builder = TextDrawable.builder();
            builder.beginConfig();
            builder.bold();
            builder.toUpperCase();
            builder.endConfig();

            // The color comes from the key's hash, so the same key always gets the same color.
            imageView.setImageDrawable(builder.buildRound(text, palette.colorFor(uniqueKey)));
        }

        public static final class ColorPalette {
            /**
             * Assigned once in the static block below, from the longest of the three lists.
             */
            public static ColorPalette DEFAULT;

            static {
                final List<Integer> primary = Arrays.asList(
                        -957596, -686759, -416706, -1784274, -9977996, -10902850, -14642227, -5414233, -8366207);
                new ColorPalette(primary);
                final List<Integer> secondary = Arrays.asList(
                        -16752759, -3878086, -16733770, -15510428);
                new ColorPalette(secondary);

                final List<Integer> wide = Arrays.asList(
                        -769226, -1499549, -6543440, -10011977, -12627531, -14575885,
                        -16537100, -16728876, -16738680, -11751600, -3285959, -7617718,
                        -5317, -16121, -26624, -43230, -6381922, -10453621,
                        -4776932, -7860657, -11922292, -2818048, -3862174, -5635841,
                        -13558894, -15064194, -15906911, -16689253, -16752540, -16757440,
                        -14983648, -13407970, -8227049, -688361, -37120, -1683200,
                        -4246004
                );
                DEFAULT = new ColorPalette(wide);
            }

            private final List<Integer> colors;

            private ColorPalette(final List<Integer> colors) {
                this.colors = colors;
            }

            public int colorFor(final Object what) {
                // Math.abs keeps the index from being negative; for example, a hash of -40 with 37
                // colors gives 40 % 37 = 3.
                return colors.get(Math.abs(what.hashCode()) % colors.size());
            }
        }

        private static String initialsOf(final String what) {
            try {
                if (what != null && !what.equals("")) {
                    // Single-character input is returned unchanged.
                    if (what.length() == 1) {
                        return what;
                    } else if (what.startsWith("+") && what.length() > 1) {
                        // A leading plus is dropped and the rest retried; for example, "+1555"
                        // gives "1".
                        return initialsOf(what.substring(1));
                    } else {
                        // Runs of spaces collapse so split gives words, and only the first two
                        // count. For example, "  Ada   King " becomes "Ada King", giving "AK".
                        final String stripped = what.trim().replaceAll(" +", " ");
                        final String[] parts = stripped.split(" ");
                        if (parts.length > 1) {
                            return "" + parts[0].charAt(0) + parts[1].charAt(0);
                        } else {
                            // A spaces-only string like "  " trims to empty, so charAt throws and
                            // the catch returns "ER".
                            return "" + stripped.charAt(0);
                        }
                    }
                } else {
                    // Null or empty input gives "?".
                    return "?";
                }
            } catch (Exception content) {
                content.printStackTrace();
                return "ER";
            }
        }
    }
}

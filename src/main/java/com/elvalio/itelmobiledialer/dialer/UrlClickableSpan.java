/*
 * A clickable text span for the settings screen that opens its URL in whatever app handles a view
 * intent and draws the link without an underline.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

final class UrlClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View textView) {
                try {
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                    launchBrowser.setData(Uri.parse(url));
                    activity.startActivity(launchBrowser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final SettingsActivity activity;
            final String url;
            UrlClickableSpan(SettingsActivity activity, String url) {
                this.activity = activity;
                this.url = url;
            }

            @Override
            public final void updateDrawState(TextPaint textPaint) {
                // super applies the link colour and the underline; the underline is then removed,
                // leaving only the colour.
                super.updateDrawState(textPaint);
            textPaint.setUnderlineText(false);
        }
    }

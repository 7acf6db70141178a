/*
 * Help screen that inflates the help layout and lets CustomizationImageManager fill its background
 * image view; onResume only defers to the superclass.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CustomizationImageManager;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

public class HelpActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

        // setContentView must come first so that this view exists when it is looked up.
        ImageView backgroundImageView = (ImageView)findViewById(R.id.background_image_view );
        CustomizationImageManager.getInstance(this).loadBackground(this, backgroundImageView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}

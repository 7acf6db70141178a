package common;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

/** Attribute sets of the app's custom views (res/values/util.xml). */
public final class Styleable {
    /** [0] the large text, [1] the small text of a TwoTextButton. */
    public static final int[] twoTextButton = R.styleable.twoTextButton;
}

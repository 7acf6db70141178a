/*
 * Static helpers: one builds an action Intent carrying a single string extra, the other scales a
 * difference.
 */
package gallenor;

import android.content.Intent;

public final class IntentFactory {

    public static Intent createIntentWithExtra(String sAction,
                                               String extraName,
                                               String extraData) {

        Intent intent = new Intent(sAction);
        intent.putExtra(extraName, extraData);
        return intent;
    }

    /**
     * Returns (first - second) * by + min; for example lerp(10, 4, 0.5, 2) gives 6 * 0.5 + 2 = 5.
     */
    public static float lerp(float firstFloat, float secondFloat, float by, float min) {
        return (firstFloat - secondFloat) * by + min;
    }
}

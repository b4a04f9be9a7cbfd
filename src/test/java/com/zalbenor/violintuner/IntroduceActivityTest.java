/*
 * Checks that tapping the introduction's enter button starts MainActivity and does not finish the
 * introduction.
 */
package com.zalbenor.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroduceActivityTest {

    @Test
    public void itsButtonOpensTheTunerAndTheIntroductionStays() {
        IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();

        activity.findViewById(R.id.enter).performClick();

        // getNextStartedActivity returns the intent that Robolectric recorded; the target activity
        // itself is not launched.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Because the introduction is not finishing, going back from the tuner returns to it.
        assertFalse(activity.isFinishing());
    }
}

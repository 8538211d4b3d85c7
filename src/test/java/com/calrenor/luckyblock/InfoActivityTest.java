/*
 * Checks with Robolectric that InfoActivity shows its two texts, gives the heading a different
 * typeface from the body, and finishes with the push-up animations when Back is pressed.
 */
package com.calrenor.luckyblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsTextsWithHeadingFontAndBackPushesUp() {
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        TextView overview = activity.findViewById(R.id.txt_overview_main);
        assertTrue(overview.getText().toString().contains("(hostile & friendly) mobs"));
        assertTrue(((TextView) activity.findViewById(R.id.txt_overview_use)).getText().toString()
                .contains("It\u2019s all based on a random algorithm"));
        // This compares Typeface objects, so it only shows that the heading's font differs, not
        // which font it is.
        assertNotEquals(overview.getTypeface(), ((TextView) activity.findViewById(R.id.topview)).getTypeface());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The shadow records the animations passed to overridePendingTransition.
        assertEquals(R.anim.push_up_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.push_up_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}

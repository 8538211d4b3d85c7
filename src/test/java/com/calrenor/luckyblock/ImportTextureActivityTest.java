/*
 * Checks with Robolectric that ImportTextureActivity starts and that its content view's first
 * child is a FrameLayout.
 */
package com.calrenor.luckyblock;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTextureActivityTest {

    @Test
    public void opensWithItsLayout() {
        ImportTextureActivity activity = Robolectric.setupActivity(ImportTextureActivity.class);
        // android.R.id.content is the frame that holds whatever the activity set as its content
        // view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }
}

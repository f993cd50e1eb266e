/*
 * Shows a CustomDialog that wraps a FrameLayout under Robolectric and checks that it comes up full
 * screen. That means no title, a window stretched to match its parent in both directions, layout
 * into display cutouts, and system bars that return on swipe. It also checks that the content view
 * is attached to the dialog's window. Finally, it checks that the show and dismiss callbacks each
 * run once, in that order, and that isShowing still reads true inside both.
 */
package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
    @Test
    public void showsFullScreenAndRunsItsCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        CustomDialog dialog = new CustomDialog(activity, content);
        List<String> events = new ArrayList<>();
        // Each callback records isShowing at the moment it runs, so the event list shows the
        // dialog's state during show and during dismiss.
        dialog.setOnShowCallback(() -> events.add("show, showing " + dialog.isShowing()));
        dialog.setOnDismissCallback(() -> events.add("dismiss, showing " + dialog.isShowing()));

        dialog.show();
        // Idling the main looper runs work the show posted, so the window is laid out and the show
        // callback has run by the time of the assertions.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        // Full screen and no title are theme attributes, so they are read back through the
        // dialog's own context.
        TypedArray theme = dialog.getContext().obtainStyledAttributes(
                new int[] {android.R.attr.windowFullscreen, android.R.attr.windowNoTitle});
        assertTrue(theme.getBoolean(0, false));
        assertTrue(theme.getBoolean(1, false));
        theme.recycle();
        WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.height);
        // The window flag is checked separately from the theme, since the FLAG_FULLSCREEN bit is
        // set on the window attributes.
        assertTrue((layout.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Cutout mode ALWAYS lets the window extend into the display cutout area.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, layout.layoutInDisplayCutoutMode);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                dialog.getWindow().getInsetsController().getSystemBarsBehavior());
        // Being attached shows that the wrapped view became the dialog's content once it was
        // shown.
        assertTrue(content.isAttachedToWindow());

        dialog.dismiss();
        assertFalse(dialog.isShowing());
        // Both entries read true, so the dismiss callback ran before dismiss returned and while
        // the dialog still counted as showing.
        assertEquals(List.of("show, showing true", "dismiss, showing true"), events);
    }
}

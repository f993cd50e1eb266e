/*
 * Shows a given view in a full-screen dialog with no title that tapping outside cannot close, lets
 * the content extend into the display cutout, and hides the system bars each time it is shown.
 * Callers can set one runnable to run right after the dialog appears and one to run just before it
 * is dismissed.
 */
package com.calranor.webview;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public class CustomDialog extends Dialog {
    private Runnable onDismissCallback;
    private Runnable onShowCallback;

    public CustomDialog(Context context, View contentView) {
        super(context, R.style.UbisoftWebViewTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(contentView);
        Window window = getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // API 35 and up use the always-cutout mode and API 28 to 34 use short-edges mode; older
        // versions keep the default, as this field only exists from API 28.
        if (Build.VERSION.SDK_INT >= 35) {
            layout.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= 28)
        {
            layout.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The changed attributes take effect only once written back to the window.
        window.setAttributes(layout);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void dismiss() {
        // The callback runs before super.dismiss, while the dialog is still on screen.
        if (onDismissCallback != null) {
            onDismissCallback.run();
        }
        super.dismiss();
    }

    public void setOnDismissCallback(Runnable onDismiss) {
        onDismissCallback = onDismiss;
    }

    public void setOnShowCallback(Runnable onShow) {
        onShowCallback = onShow;
    }

    @Override
    public void show() {
        super.show();
        // Runs once the dialog is shown but before the system bars are hidden.
        if (onShowCallback != null) {
            onShowCallback.run();
        }
        // API 30 and up hide the bars through the insets controller, where a swipe shows them
        // briefly; older versions get the same effect from the system UI flags with immersive
        // sticky mode.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }
}

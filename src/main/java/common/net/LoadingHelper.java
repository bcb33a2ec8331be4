/*
 * Keeps at most one app-wide loading dialog. show first dismisses any earlier dialog, and dismiss
 * does nothing harmful when no dialog is shown.
 */
package common.net;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 等待服务端回应时的加载框。
 */
public final class LoadingHelper {
    private static ProgressDialog dialog;

    private LoadingHelper() {
    }

    public static void show(Activity activity) {
        dismiss();
        dialog = ProgressDialog.show(activity, null, "…", true);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}

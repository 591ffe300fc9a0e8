/*
 * Describes an activity as text, one line per shown widget, walking the decor view depth-first.
 * The latest showing dialog and the latest toast are added after it. writePng draws the same decor
 * view into a bitmap of at least 1x1 and saves it as PNG.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tells what a screen shows, a line a view, and draws it to a PNG.
 */
public class Screen {

    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    public static void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            out.append(button.isChecked() ? "(on)  " : "(off) ").append(button.getText()).append('\n');
        } else if (view instanceof Button) {
            out.append('[').append(((Button) view).getText()).append(view.isEnabled() ? "]\n" : "] (disabled)\n");
        } else if (view instanceof EditText) {
            out.append("edit: ").append(((EditText) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof Spinner) {
            out.append("choice: ").append(((Spinner) view).getSelectedItem()).append('\n');
        } else if (view instanceof ProgressBar) {
            out.append("(busy)\n");
        } else if (view instanceof TextureView) {
            out.append("(video ").append(view.getWidth()).append('x').append(view.getHeight()).append(")\n");
        } else if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package orientation;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports the device's turn in quarter steps, 0, 90, 180 or 270, each time it changes.
 */
public abstract class RotationListener extends OrientationEventListener {

    public int rotation = -1;

    public RotationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        // 0 covers 315..44 degrees, 90 covers 45..134, and so on.
        int quarter = ((orientation + 45) / 90 % 4) * 90;
        if (quarter != rotation) {
            rotation = quarter;
            onRotationChanged(quarter);
        }
    }

    public abstract void onRotationChanged(int rotation);
}

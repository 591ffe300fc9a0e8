package host;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import phone.Phone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's runtime permission dialog: the person answers as Phone.allowStorage
 * says (allow when no phone is plugged in), and the answer reaches the activity afterwards.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

    @RealObject
    public Activity activity;

    @Implementation
    @Override
    protected void requestPermissions(String[] permissions, int requestCode) {
        super.requestPermissions(permissions, requestCode);
        Phone phone = Phone.current();
        boolean allow = phone == null || phone.allowStorage;
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.getWindow().getDecorView().post(() -> activity.onRequestPermissionsResult(requestCode, permissions, results));
    }
}

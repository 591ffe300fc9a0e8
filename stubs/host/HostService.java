package host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in host: a service that stops itself is destroyed once nothing is bound to it.
 */
@Implements(Service.class)
public class HostService extends ShadowService {

    @RealObject
    public Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        Services.stopped(service);
    }
}

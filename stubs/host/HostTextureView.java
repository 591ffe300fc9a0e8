package host;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

/**
 * Stand-in for the hardware renderer, which Robolectric lacks: it gives an attached TextureView its
 * SurfaceTexture and tells the view's listener, as the first draw would.
 */
@Implements(TextureView.class)
public class HostTextureView extends ShadowTextureView {

    @RealObject
    public TextureView view;
    public SurfaceTexture texture;

    @Implementation
    protected boolean isAvailable() {
        return texture != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return texture;
    }

    @Implementation
    protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        view.post(() -> {
            if (texture == null) {
                texture = new SurfaceTexture(false);
                listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        });
    }
}

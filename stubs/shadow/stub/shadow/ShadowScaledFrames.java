// Stands in for the media framework's scaling frame decoder behind
// MediaMetadataRetriever.getScaledFrameAtTime(time, option, w, h, BitmapParams), which Robolectric's
// ShadowMediaMetadataRetriever leaves to a native method: ThumbnailUtils.createVideoThumbnail calls
// it for videos larger than the thumbnail. It answers the frame registered for that time, scaled.
package stub.shadow;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowScaledFrames extends ShadowMediaMetadataRetriever {
	@Implementation(minSdk = Build.VERSION_CODES.P)
	protected Bitmap getScaledFrameAtTime(long timeUs, int option, int w, int h, MediaMetadataRetriever.BitmapParams params) {
		Bitmap b = getFrameAtTime(timeUs, option);
		return b == null ? null : Bitmap.createScaledBitmap(b, w, h, true);
	}
}

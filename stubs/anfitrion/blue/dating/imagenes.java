// The host's part (Android is the host; here Robolectric is): MediaStore.Images.Media.getBitmap decodes
// the stream the resolver opens, as Android does, where Robolectric's own shadow hands back a blank
// 100x100 bitmap. Registered for the tests and the start in src/test/resources/robolectric.properties.
package blue.dating;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class imagenes {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		try (InputStream in = cr.openInputStream(url)) {
			return BitmapFactory.decodeStream(in);
		}
	}
}

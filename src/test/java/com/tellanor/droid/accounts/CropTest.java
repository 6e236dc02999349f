/*
 * Drives the image crop screen under Robolectric with native graphics and checks the pixel size of
 * the file it saves. The helper opens the screen with the caller's extras and waits for the image
 * to load. It then taps Done, waits for the screen to finish and decodes only the bounds of the
 * saved file. The test writes a blank 300 by 200 JPEG to the cache and crops it twice: once
 * square, saved over the source itself, and once at a 154:61 ratio into a second file.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.imgcrop.ImgCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Crop of an image, with the extras its callers pass: a pet photo in place (square), a signature (custom ratio). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    /** Crops with the given extras and answers the size of the saved crop. */
    private static BitmapFactory.Options crop(Intent extras) throws Exception {
        ImgCropActivity a = Robolectric.buildActivity(ImgCropActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), ImgCropActivity.class)).setup().get();
        // Done is tapped only once the crop view holds a drawable, since it may not hold one yet
        // when setup returns.
        waitFor(() -> ((ImageView) a.findViewById(R.id.cropImageView)).getDrawable() != null);
        a.findViewById(R.id.buttonDone).performClick();
        waitFor(a::isFinishing);
        // A finished crop must report RESULT_OK and carry the saved path under cropped_img_url.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String saved = shadowOf(a).getResultIntent().getStringExtra("cropped_img_url");
        // The reported path must be exactly the save path the caller passed, so the file read
        // below is the crop itself.
        assertEquals(extras.getStringExtra("save_url"), saved);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Bounds-only decode: BitmapFactory fills outWidth and outHeight and allocates no pixels.
        size.inJustDecodeBounds = true;
        byte[] bytes = Files.readAllBytes(new File(saved).toPath());
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        return size;
    }

    @Test
    public void cropsToTheCallersFrame() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Source and save path are the same file, so this crop overwrites the photo it was made
        // from.
        BitmapFactory.Options square = crop(new Intent().putExtra("source_url", photo.getPath())
                .putExtra("save_url", photo.getPath()).putExtra("crop_mode", ImgCropActivity.CropMode.SQUARE));
        assertEquals(square.outWidth, square.outHeight);

        File signature = new File(photo.getParent(), "temp.jpg");
        BitmapFactory.Options custom = crop(new Intent().putExtra("source_url", photo.getPath())
                .putExtra("save_url", signature.getPath()).putExtra("crop_mode", ImgCropActivity.CropMode.CUSTOM)
                .putExtra("custom_ratio", "154,61"));
        // 154/61 is about 2.525, and the 0.05 tolerance allows for the frame being rounded to
        // whole pixels; a frame of 300 by 119 pixels, for example, gives 2.521.
        assertEquals(154f / 61f, (float) custom.outWidth / custom.outHeight, 0.05f);
    }
}

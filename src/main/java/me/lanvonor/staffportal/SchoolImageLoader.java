package me.lanvonor.staffportal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows a portal image (student photo, gate pass photo) in an ImageView. The image is fetched
 * through the signed-in session and decoded off the main thread; the placeholder shows meanwhile
 * and on failure.
 */
final class SchoolImageLoader {
    static void load(Activity activity, ImageView view, String url) {
        load(activity, view, url, R.drawable.ic_image_placeholder);
    }

    static void load(Activity activity, ImageView view, String urlOrPath, int placeholderRes) {
        view.setImageResource(placeholderRes);
        if (urlOrPath == null || urlOrPath.trim().isEmpty()) return;
        ApiClient api = ((SSMApplication) activity.getApplication()).api();
        api.fetch(urlOrPath.trim(), bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.length), new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                if (!activity.isDestroyed() && data instanceof Bitmap) view.setImageBitmap((Bitmap) data);
            }

            @Override public void onError(ApiClient.ApiError error) { }
        });
    }

    private SchoolImageLoader() {}
}

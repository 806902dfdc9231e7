/*
 * Lets an Activity get an image from the camera, a gallery picker or a row of recently used
 * images, and hands back a scaled Bitmap through PickerCallback. pick() checks free cache space
 * and whether a camera or gallery app exists, then shows a dialog; its camera and gallery buttons
 * pass through a runtime-permission step before starting an activity for result. The host activity
 * must pass its activity results to onPickerResult and its permission results to
 * onPermissionResult, which route by request code: 122 camera, 133 chooser, 177 photo picker, 155
 * camera permission, 166 read permission. If a gallery launch throws, the code falls back to
 * another intent source, for at most three launches in all. Chosen images are decoded
 * asynchronously through Universal Image Loader, and their URIs go into a SharedPreferences list
 * of up to 13 recent entries. Gallery picks are first copied into the cache, so the stored URI
 * points at a local file.
 */
package com.pelveto.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.LayoutRes;
import app.ResourceIds;
import app.ViewRes;

import app.util.AppUtils;
import app.util.FileUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImagePicker {

    /**
     * Camera output file for the current pick, reset to null by pick(). getFileUri may replace it
     * with a copy in cache/images, and handleImageResult later builds the result URI from whatever
     * it holds then.
     */
    public File photoFile;

    /**
     * Receiver of results for the current pick; each call to pick() overwrites it.
     */
    public PickerCallback listener;

    /**
     * Last bitmap delivered by loadPreview, kept after the callback has run.
     */
    private Bitmap bitmap = null;

    /**
     * Context for every dialog, permission check, intent launch, preference read and cache
     * directory, and the target of startActivityForResult, so it must be the activity that
     * forwards results back here.
     */
    private Activity activity;

    /**
     * The most recent picker dialog. pick() checks it to refuse a second dialog while one is
     * showing, and each button or thumbnail click dismisses it before acting.
     */
    private AlertDialog dialog = null;

    /**
     * Count of gallery launches that threw during the current pick; handleSourceFailure stops
     * falling back once it reaches 3.
     */
    private int galleryAttempts = 0;

    /* =====================================================================
     *  Callback interface
     * ===================================================================*/

    public interface PickerCallback {

        /**
         * Called from Universal Image Loader's completion callback with the decoded image, which
         * is scaled toward the size from getThumbnailSize. Failed loads never reach it.
         */
        void onImageLoaded(Bitmap bitmap);

        /**
         * Called for RESULT_CANCELED from any request code, camera and gallery alike.
         */
        void onCancelled();

    }

    /* =====================================================================
     *  Gallery pick source
     * ===================================================================*/

    private enum PickSource {
        PHOTO_PICKER, // MediaStore.ACTION_PICK_IMAGES (API 33+) – Android 13+
        ACTION_OPEN_DOCUMENT, // ACTION_OPEN_DOCUMENT "image/*"
        ACTION_PICK, // ACTION_PICK on EXTERNAL_CONTENT_URI
        ACTION_GET_CONTENT // ACTION_GET_CONTENT "image/*" worst-case fallback – any Android
    }

    /* =====================================================================
     *  Constructor
     * ===================================================================*/

    public ImagePicker(Activity activity) {
        // Only stores the activity; nothing is checked or shown until pick() runs.
        this.activity = activity;
    }

    /* =====================================================================
     *  Public API
     * ===================================================================*/

    public void pick(PickerCallback listener) {
        // Already open — ignore if dialog is visible
        if(dialog != null && dialog.isShowing()) {
            return;
        }

        // Reset state for new pick operation
        photoFile = null;
        this.listener = listener;
        // Gives each pick a fresh fallback budget, so failures from an earlier pick do not shorten
        // the chain.
        this.galleryAttempts = 0;

        // Prerequisites
        if(!checkPrerequisites()) return;

        // The dialog is built only after the storage and app checks pass, so a failing check shows
        // its own error dialog instead.
        showPickerDialog();
    }

    /**
     * Results other than OK or CANCELED are ignored. OK results are handled only for the three
     * launch codes, and anything else passes through untouched, so the host can share
     * onActivityResult with other requests.
     */
    public void onPickerResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_CANCELED) {
            if(listener != null) {
                listener.onCancelled();
            }
            return;
        }
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        // 133 is any chooser-wrapped gallery source, 177 the direct photo picker and 122 the
        // camera.
        if(requestCode == 133 || requestCode == 177 || requestCode == 122) {
            handleImageResult(requestCode, data);
        }
    }

    /**
     * An empty grantResults array means the request was interrupted. Only the first result is
     * checked, which matches the single permission that each request here asks for. Request codes
     * other than 155 and 166 are ignored.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if(grantResults.length == 0) {
            Debug.w("Permission dialog dismissed without response");
            return;
        }
        boolean refused = grantResults[0] != PackageManager.PERMISSION_GRANTED;
        switch(requestCode) {
            case 155:
                if(refused) {
                    showCameraPermissionError();
                    return;
                }
                launchCamera();
                break;
            case 166:
                if(refused) {
                    // permissions[0] is READ_MEDIA_IMAGES on API 33+ and READ_EXTERNAL_STORAGE
                    // below, because requestReadPermission picks it the same way.
                    onPermissionDenied(permissions[0]);
                    return;
                }
                launchGallery();
                break;
        }
    }

    /* =====================================================================
     *  Core handler
     * ===================================================================*/

    private void handleImageResult(int requestCode, Intent data) {
        // Any exception in building the URI, starting the preview or starting the cache copy ends
        // in a generic processing-error toast rather than a callback.
        try {
            Uri uri = null;

            if(requestCode == 122) {
                // The camera returns its image in the file passed as EXTRA_OUTPUT, not in data, so
                // the URI comes from photoFile. That may be the cache copy set up by getFileUri.
                uri = Uri.fromFile(photoFile);
            } else if(data != null) {
                uri = data.getData();
            }

            if(uri == null) {
                showSelectionError();
                return;
            }

            // Runs before the recent-list update. The preview loads from the original URI, while a
            // gallery image reaches the recent list only after its background copy finishes.
            loadPreview(uri.toString());

            if(requestCode == 133 || requestCode == 177) {
                // Gallery content URIs are copied to a local file first, and only the copy's file
                // URI is saved. A camera file is already local, so its URI is saved as is.
                cacheGalleryImage(uri);
            } else if(requestCode == 122) {
                saveRecentImage(uri.toString());
            }
        } catch(Exception ex) {
            Debug.w("Error handling image result: " + ex.getMessage());
            showProcessingError();
        }
    }


    /* =====================================================================
     *  Launch by source
     * ===================================================================*/

    private void launchSource(PickSource source) {
        // Only exceptions thrown synchronously while building or starting the intent reach the
        // fallback. A picker that opens and then fails comes back through onPickerResult instead.
        try {
            Intent intent = createSourceIntent(source);

            String title = activity.getString(ResourceIds.chooserTitle);

            // The photo picker is started directly; all other sources go through a chooser
            switch(source) {
                case PHOTO_PICKER:
                    // Started without a chooser under code 177; every other source is wrapped in a
                    // chooser titled from ResourceIds.chooserTitle and uses code 133.
                    activity.startActivityForResult(intent, 177);
                    break;
                default:
                    activity.startActivityForResult(Intent.createChooser(intent, title), 133);
                    break;
            }
        } catch(Exception ex) {
            handleSourceFailure(source, ex);
        }
    }

    private Intent createSourceIntent(PickSource source) {
        switch(source) {
            case PHOTO_PICKER:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Intent pi = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    pi.setType("image/*");
                    return pi;
                }
                Intent pi2 = new Intent(Intent.ACTION_PICK);
                pi2.setType("image/*");
                return pi2;

            case ACTION_OPEN_DOCUMENT:
                Intent doc = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                doc.addCategory(Intent.CATEGORY_OPENABLE);
                doc.setType("image/*");
                return doc;

            case ACTION_PICK:
                Intent pick = new Intent(Intent.ACTION_PICK);
                pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                return pick;

            case ACTION_GET_CONTENT:
            default:
                Intent gc = new Intent(Intent.ACTION_GET_CONTENT);
                gc.setType("image/*");
                return gc;
        }
    }

    /* =====================================================================
     *  Fallback on source failure
     * ===================================================================*/

    private void handleSourceFailure(PickSource source, Exception ex) {
        // Counts the failed launch before deciding. Starting from PHOTO_PICKER, the attempts run
        // PHOTO_PICKER, ACTION_PICK, ACTION_OPEN_DOCUMENT, and the third failure shows the
        // unavailable toast, so ACTION_GET_CONTENT is reached only from a chain that began at
        // ACTION_PICK or later. From ACTION_OPEN_DOCUMENT the chain is OPEN_DOCUMENT, GET_CONTENT,
        // GET_CONTENT.
        galleryAttempts++;

        Debug.w("Gallery method " + source + " failed: " + ex.getMessage());

        if(galleryAttempts < 3) {
            // PHOTO_PICKER → ACTION_PICK → ACTION_OPEN_DOCUMENT → ACTION_GET_CONTENT
            launchSource(nextFallbackSource(source));
        } else {
            showGalleryUnavailable();
        }
    }

    /**
     * Maps each source to the next one to try; ACTION_GET_CONTENT maps to itself, so repeats there
     * end only through the attempt cap.
     */
    private PickSource nextFallbackSource(PickSource current) {
        switch(current) {
            case PHOTO_PICKER:
                return PickSource.ACTION_PICK;
            case ACTION_PICK:
                return PickSource.ACTION_OPEN_DOCUMENT;
            case ACTION_OPEN_DOCUMENT:
                return PickSource.ACTION_GET_CONTENT;
            case ACTION_GET_CONTENT:
            default:
                return PickSource.ACTION_GET_CONTENT; // final fallback
        }
    }

    /* =====================================================================
     *  Prerequisites
     * ===================================================================*/

    private boolean checkPrerequisites() {
        // Storage is checked first, so on a full device the storage dialog appears even when no
        // camera or gallery app exists.
        if(!hasEnoughStorage()) {
            showStorageFullDialog();
            return false;
        }
        if(!canPickOrCapture()) {
            showNoAppDialog();
            return false;
        }
        return true;
    }

    private boolean hasEnoughStorage() {
        try {
            File cacheDir = activity.getCacheDir();
            StatFs stat = new StatFs(cacheDir.getPath());
            // Free space is block size times available blocks. With 4096-byte blocks and 2560 free
            // blocks that is exactly 10,485,760 bytes, which fails, because the test is strictly
            // greater than 10 MB.
            long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            return bytesAvailable > 10 * 1024 * 1024; // require at least 10 MB free
        } catch(Exception ex) {
            return true; // allow if check itself fails
        }
    }

    private boolean canPickOrCapture() {
        // Either kind of app is enough to show the dialog; the missing one is reported only when
        // its button is pressed.
        return hasGalleryApp() || hasCameraApp();
    }

    private boolean hasCameraApp() {
        return isIntentResolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    private boolean hasGalleryApp() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return isIntentResolvable(intent);
    }

    private boolean isIntentResolvable(Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, the same kind
        // that startActivity can launch without a chooser.
        return !activity.getPackageManager()
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .isEmpty();
    }

    /**
     * Reports true only on API 33+ when some activity resolves ACTION_PICK_IMAGES; any exception
     * during the query counts as no picker.
     */
    private boolean hasPhotoPicker() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                return isIntentResolvable(intent);
            } catch(Exception ex) {
                return false;
            }
        }
        return false;
    }

    /* =====================================================================
     *  Permissions
     * ===================================================================*/

    private boolean hasReadImagePermission() {
        // API 33+ replaced broad storage reading with READ_MEDIA_IMAGES, so the permission checked
        // depends on the platform level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(activity,
            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestReadPermission() {
        String permission;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        // After an earlier refusal the platform asks for a rationale first; the dialog's OK button
        // then makes the same request with code 166.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showReadRationale(permission);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 166);
        }
    }

    private void onPermissionDenied(String permission) {
        // When no rationale is wanted after a refusal, the system will not show the prompt again,
        // so the only way forward is the app's settings screen. Otherwise a toast is enough, since
        // the next tap can ask again.
        if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showSettingsDialog(ResourceIds.readPermissionMessage);
        } else {
            Toast.makeText(activity, ResourceIds.readPermissionMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel just closes the dialog, and no callback tells the listener that the pick ended.
     */
    private void showReadRationale(String permission) {
        new AlertDialog.Builder(activity)
            .setTitle(ResourceIds.permissionTitle)
            .setMessage(ResourceIds.readPermissionMessage)
            .setPositiveButton("OK", (dialog, which) -> ActivityCompat.requestPermissions(activity, new String[]{permission}, 166))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /* =====================================================================
     *  Dialog
     * ===================================================================*/

    private void showPickerDialog() {
        // The layout is inflated with a null parent, so the dialog sets its size. Buttons and
        // thumbnails are wired up before the dialog exists, which is fine because their handlers
        // read the dialog field only when clicked.
        View contentView = activity.getLayoutInflater().inflate(LayoutRes.pickerDialogLayout, null);
        setupButtons(contentView);
        populateRecentImages(contentView);

        // A custom title view is used instead of setTitle so the title follows the inflated text
        // layout.
        TextView titleTextView = (TextView) activity.getLayoutInflater().inflate(LayoutRes.dialogTextLayout, null);
        titleTextView.setText(activity.getResources().getString(ResourceIds.pickerTitle));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView);
        // A user who backs out of the dialog is not reported to the listener; onCancelled comes
        // only from activity results.
        builder.setCancelable(true);
        builder.setCustomTitle(titleTextView);

        dialog = builder.create();
        dialog.show();
    }

    private void setupButtons(View contentView) {
        // Each button dismisses the picker dialog before starting its flow, so permission and
        // rationale dialogs never stack on top of it.
        contentView.findViewById(ViewRes.cameraButton).setOnClickListener(v -> {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            startCameraWithPermission();
        });
        contentView.findViewById(ViewRes.galleryButton).setOnClickListener(v -> {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            startGalleryWithPermission();
        });
    }

    private void populateRecentImages(View contentView) {
        ImageLoader loader = ImageLoader.getInstance();
        ViewGroup gallery = contentView.findViewById(ViewRes.recentImagesContainer);
        // Without the container view there is nowhere to place thumbnails, so the header
        // visibility is left as the layout defines it.
        if(gallery == null) return;

        // getRecentImages returns the newest first, so thumbnails are added left to right from
        // most to least recent.
        ArrayList<String> images = getRecentImages();
        for(String uri : images) {
            addThumbnail(loader, gallery, uri);
        }

        // Shown only when there is at least one recent image
        View recentImagesView = contentView.findViewById(ViewRes.recentImagesHeader);
        if(recentImagesView != null) {
            // Counted right after the thumbnails are added; they start GONE but are already
            // children, so any stored entry makes the header visible.
            recentImagesView.setVisibility(gallery.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void addThumbnail(ImageLoader loader, ViewGroup gallery, final String uri) {
        // Each thumbnail stays hidden until its image decodes, so an entry that fails to load
        // never shows as an empty box.
        final ImageView imageView = new ImageView(activity);
        imageView.setBackgroundColor(0xEEEEEE);
        imageView.setVisibility(View.GONE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // A fixed 60dp square with 5dp on every side, converted to pixels for the screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            AppUtils.dpToPx(60.0F), AppUtils.dpToPx(60.0F));
        int margin = AppUtils.dpToPx(5.0F);
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .build();

        loader.displayImage(uri, imageView, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingFailed(String scheme, View view, FailReason failReason) {
                // Remove broken thumbnail from gallery
                ViewGroup parent = (ViewGroup) imageView.getParent();
                if(parent != null) {
                    parent.removeView(imageView);
                }
                // A URI that no longer loads is dropped from the stored list as well, so it does
                // not come back the next time the dialog opens.
                removeRecentImage(uri);
            }

            @Override
            public void onLoadingComplete(String scheme, View view, Bitmap loadedBitmap) {
                view.setVisibility(View.VISIBLE);
            }
        });

        gallery.addView(imageView);

        // A recent image is loaded straight from its stored URI without an activity result, and
        // saving it again moves it to the newest position.
        imageView.setOnClickListener(v -> {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            saveRecentImage(uri);
            loadPreview(uri);
        });
    }

    /* =====================================================================
     *  Helpers — image loading + preview
     * ===================================================================*/

    private void loadPreview(String uri) {
        // The image is decoded toward a square of 1024 or 620 pixels, depending on device memory,
        // instead of at full size.
        ImageLoader loader = ImageLoader.getInstance();
        int previewSize = getThumbnailSize();
        ImageSize targetSize = new ImageSize(previewSize, previewSize);
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();

        // loadImage does not need an ImageView, and its result arrives on the loader's completion
        // callback, after pick() and the result handler have returned.
        loader.loadImage(uri, targetSize, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String scheme, View view, Bitmap loadedBitmap) {
                bitmap = loadedBitmap;
                if(listener != null) {
                    listener.onImageLoaded(bitmap);
                }
            }
        });
    }

    /* =====================================================================
     *  Image caching (gallery)
     * ===================================================================*/

    /**
     * Copies gallery image to app cache before saving as recent.
     */
    private void cacheGalleryImage(final Uri sourceUri) {
        // Opening and copying the content stream is I/O, so it runs on a background thread, and
        // saveRecentImage is called from that thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    File cacheFile = FileUtils.createTempFile(activity, "images", "img");
                    // Without a temp file there is nowhere to copy to, so this image is not added
                    // to the recent list.
                    if(cacheFile == null) {
                        return null;
                    }
                    InputStream input = activity.getContentResolver().openInputStream(sourceUri);
                    if(input != null) {
                        // Both streams are closed even when the copy fails.
                        try(InputStream in = input; FileOutputStream output = new FileOutputStream(cacheFile)) {
                            FileUtils.copyStream(in, output);
                        }
                        // The cached file is saved only after both streams have closed, so the
                        // stored URI never points at a partly written copy.
                        if(cacheFile.exists()) {
                            saveRecentImage(Uri.fromFile(cacheFile).toString());
                        }
                    }
                } catch(Exception ex) {
                    Debug.w("Error caching gallery image: " + ex.getMessage());
                }
                return null;
            }

        }.execute();
    }

    /* =====================================================================
     *  Recent image storage (SharedPreferences)
     * ===================================================================*/

    private ArrayList<String> getRecentImages() {
        // The list is one newline-separated string in the "default" preferences file, stored
        // oldest first; a blank or missing value gives an empty list.
        SharedPreferences prefs = activity.getSharedPreferences("default", Activity.MODE_PRIVATE);
        String storedUris = prefs.getString("imagePickerUsedImagesUri", null);

        ArrayList<String> images = new ArrayList<String>();
        if(storedUris != null && !storedUris.trim().equals("")) {
            images.addAll(Arrays.asList(storedUris.split("\n")));
        }
        // Reversed so callers get the newest first; a stored "a\nb\nc" comes back as [c, b, a].
        Collections.reverse(images);
        return images;
    }

    private void saveRecentImage(String uri) {
        // A null URI is ignored rather than written as a list entry.
        if(uri == null) return;
        SharedPreferences prefs = activity.getSharedPreferences("default", Activity.MODE_PRIVATE);

        String storedUris = prefs.getString("imagePickerUsedImagesUri", null);
        ArrayList<String> images = new ArrayList<String>();
        if(storedUris != null && !storedUris.trim().equals("")) {
            images.addAll(Arrays.asList(storedUris.split("\n")));
        }

        // Removing before appending keeps each URI at most once and moves a repeated one to the
        // end, the newest position.
        images.remove(uri);
        images.add(uri);

        // Drops entries from the front, the oldest, until 13 remain. Adding a new URI to a full
        // list of 13 makes 14, and one removal evicts the oldest.
        while(images.size() > 13) {
            images.remove(images.iterator().next());
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(
            "imagePickerUsedImagesUri",
            AppUtils.joinNonBlank("\n", images.toArray(new String[0]))
        );
        // apply() writes asynchronously, so a later read in the same process already sees the new
        // list.
        editor.apply();
    }

    private void removeRecentImage(String uri) {
        SharedPreferences prefs = activity.getSharedPreferences("default", Activity.MODE_PRIVATE);
        String storedUris = prefs.getString("imagePickerUsedImagesUri", null);
        // With nothing stored there is nothing to remove. List.remove drops only the first match,
        // which is enough because saveRecentImage keeps entries unique.
        if(storedUris == null) return;

        ArrayList<String> images = new ArrayList<String>(
            Arrays.asList(storedUris.split("\n")));
        images.remove(uri);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(
            "imagePickerUsedImagesUri",
            AppUtils.joinNonBlank("\n", images.toArray(new String[0]))
        );
        editor.apply();
    }

    /* =====================================================================
     *  Utilities
     * ===================================================================*/

    private static int getThumbnailSize() {
        // A value of -1 means the total memory is unknown and falls through to the smaller size.
        // For example, 3 GB gives 3072 MB and a 1024-pixel target, while 256 MB gives 620.
        long totalMemory = AppUtils.getTotalMemory();
        long totalMemoryMb = totalMemory / 1024 / 1024;
        if(totalMemory != -1L && totalMemoryMb > 400L) {
            return 1024;
        }
        return 620;
    }

    /**
     * Returns provider URI for camera output file.
     * API 24+ always uses FileProvider.
     * If FileProvider refuses the path, copies file to {@code cache/images/}
     * and uses that URI instead.
     */
    private Uri getFileUri(File file) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The authority string must match the FileProvider declared in the manifest, or
                // getUriForFile throws IllegalArgumentException, as it also does for a path
                // outside the provider's configured roots.
                return FileProvider.getUriForFile(activity, "com.pelveto.app.provider", file);
            } catch(IllegalArgumentException e) {
                // Unmanaged path rejected by FileProvider. The camera then writes into the copy, so
                // the result is read from there.
                File copied = copyToCache(file);
                if(copied != null) {
                    photoFile = copied;
                    return FileProvider.getUriForFile(activity, "com.pelveto.app.provider", copied);
                }
                // If the copy also fails, this falls back to a plain file URI for the original
                // path.
                return Uri.fromFile(file);
            }
        }
        // Below API 24 a file URI can be passed to the camera app directly.
        return Uri.fromFile(file);
    }

    /**
     * Copies file to {@code (cache)/images/} so FileProvider can handle it.
     */
    private File copyToCache(File source) {
        try {
            File cacheDir = new File(activity.getCacheDir(), "images");
            // mkdirs returning false is not checked; a missing directory shows up as an exception
            // from copyFile and a null result.
            cacheDir.mkdirs();
            File dest = new File(cacheDir, source.getName());
            if(source.exists()) {
                FileUtils.copyFile(source, dest);
            }
            // The destination keeps the source's file name and is returned even when the source
            // did not exist and nothing was copied, so the camera can still write into it.
            return dest;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Creates temporary file for camera — tries external cache first,
     * falls back to internal cache if external is unavailable.
     */
    private File createCameraFile() {
        // Both branches delegate to FileUtils.createTempFile with the same "images" directory name
        // and "img" argument; any exception is logged and turned into null, which launchCamera
        // reports as a temp-file error.
        try {
            File dir = new File(activity.getExternalCacheDir(), "images");
            if(!dir.exists()) {
                dir.mkdirs();
            }
            // A directory that exists but cannot be written to is treated the same as a missing
            // external cache.
            if(dir.exists() && dir.canWrite()) {
                return FileUtils.createTempFile(activity, "images", "img");
            }
            // External not available — fall back to internal cache directory
            File internalDir = new File(activity.getCacheDir(), "images");
            internalDir.mkdirs();
            return FileUtils.createTempFile(activity, "images", "img");
        } catch(Exception ex) {
            Debug.w("Error creating camera file: " + ex.getMessage());
            return null;
        }
    }

    /* =====================================================================
     *  Dialog actions
     * ===================================================================*/

    /* Dialog → Camera — permission layer */

    private void startCameraWithPermission() {
        // Do we have permission?
        if(ContextCompat.checkSelfPermission(activity,
            Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted — show a rationale or ask directly?
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA
            )) {
                showCameraRationale();
            } else {
                // Ask directly
                ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    155
                );
            }
            return;
        }
        // Have permission — launch camera
        launchCamera();
    }

    /* Camera permission — explanation dialog */

    private void showCameraRationale() {
        new AlertDialog.Builder(activity)
            .setTitle(ResourceIds.permissionTitle)
            .setMessage(ResourceIds.cameraPermissionMessage)
            .setPositiveButton("OK", (dialog, which) -> // request the camera permission again
                ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    155
                )
            )
            .setNegativeButton("Cancel", null)
            .show();
    }

    /* Dialog → Camera — launching camera */

    private void launchCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // photoFile must be set before getFileUri runs on the next lines, because that call
            // may replace it with a cache copy, and the result handler reads the final value.
            photoFile = createCameraFile();
            if(photoFile == null) {
                showTempFileError();
                return;
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(photoFile));
            // Grants the camera app permission to write into the content URI given as
            // EXTRA_OUTPUT.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Checked after the extras are set, so resolution uses the full capture intent; if
            // nothing handles it, a toast is shown and no result will arrive.
            if(isIntentResolvable(cameraIntent)) {
                activity.startActivityForResult(cameraIntent, 122);
            } else {
                showCameraUnavailable();
            }
        } catch(Exception ex) {
            handleCameraError(ex);
        }
    }

    /**
     * Any exception while preparing or starting the capture, such as an IllegalArgumentException
     * from getFileUri, is logged and shown as camera unavailable.
     */
    private void handleCameraError(Exception ex) {
        Debug.w("Camera error: " + ex.getMessage());
        showCameraUnavailable();
    }

    /* Dialog → Gallery — permission layer */

    private void startGalleryWithPermission() {
        // Permission is not granted — request it
        if(!hasReadImagePermission()) {
            // The gallery starts only from onPermissionResult after a grant, or after the
            // rationale dialog's OK leads to a grant.
            requestReadPermission();
            return;
        }
        // Have permission — launch gallery
        launchGallery();
    }

    /* Dialog → Gallery — choosing a source */

    private void launchGallery() {
        // A failure of the first source goes through handleSourceFailure, which may try up to two
        // more sources in this same call.
        PickSource source = chooseSource();
        launchSource(source);
    }

    private PickSource chooseSource() {
        // The photo picker needs no storage permission, but launching still goes through the
        // read-permission step in startGalleryWithPermission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && hasPhotoPicker()) {
            return PickSource.PHOTO_PICKER;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29 and above, without a photo picker, start at ACTION_PICK; older devices start
            // at ACTION_OPEN_DOCUMENT. ACTION_GET_CONTENT is reached only through fallback.
            return PickSource.ACTION_PICK;
        }
        return PickSource.ACTION_OPEN_DOCUMENT;
    }

    /* =====================================================================
     *  Error UI
     * ===================================================================*/

    // Prereq: no app available
    private void showNoAppDialog() {
        // Shown by checkPrerequisites when neither the ACTION_PICK nor the ACTION_IMAGE_CAPTURE
        // query resolves.
        new AlertDialog.Builder(activity)
            .setTitle(ResourceIds.permissionTitle)
            .setMessage("No camera or gallery app found on this device.")
            .setPositiveButton("OK", null)
            .show();
    }

    // Prereq: storage full
    private void showStorageFullDialog() {
        // Shown when the cache directory has 10 MB or less free; pick() stops without opening the
        // picker.
        new AlertDialog.Builder(activity)
            .setTitle(ResourceIds.permissionTitle)
            .setMessage("Storage is full. Please free up some space.")
            .setPositiveButton("OK", null)
            .show();
    }

    // Camera: temporary file creation failed
    private void showTempFileError() {
        Toast.makeText(activity, "Unable to create temporary file", Toast.LENGTH_LONG).show();
    }

    // Camera: intent not resolvable or failed
    private void showCameraUnavailable() {
        // Used both when no app resolves the capture intent and when preparing or starting the
        // capture throws.
        Toast.makeText(activity, "Camera unavailable", Toast.LENGTH_LONG).show();
    }

    // Camera permission denied
    private void showCameraPermissionError() {
        // Follows the same pattern as onPermissionDenied, but for the camera permission and its
        // message.
        if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            showSettingsDialog(ResourceIds.cameraPermissionMessage);
        } else {
            Toast.makeText(activity, ResourceIds.cameraPermissionMessage, Toast.LENGTH_LONG).show();
        }
    }

    // Gallery: all gallery methods failed
    private void showGalleryUnavailable() {
        // Reached on the third thrown launch in one pick; no callback tells the listener.
        Toast.makeText(activity, "Unable to open gallery", Toast.LENGTH_LONG).show();
    }

    // Result processing error
    private void showProcessingError() {
        Toast.makeText(activity, "Error processing image", Toast.LENGTH_LONG).show();
    }

    // Image URI is null (selection failed)
    private void showSelectionError() {
        Toast.makeText(activity, "Error selecting image", Toast.LENGTH_LONG).show();
    }

    // Settings dialog — shown when "Don't ask again" is checked or permission is permanently denied
    private void showSettingsDialog(int messageResId) {
        // Used for both the camera and the read permission; messageResId picks which explanation
        // is shown.
        new AlertDialog.Builder(activity)
            .setTitle(ResourceIds.permissionTitle)
            .setMessage(messageResId)
            .setPositiveButton("Open Settings", (dialog, which) -> {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI carrying this app's package name opens this app's own details
                // screen, where its permissions can be changed.
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
}

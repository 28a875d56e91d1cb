/*
 * Lets the user take a photo or pick an image, shrinks and rotates it, uploads it on a background
 * thread, and reports the result back on the main thread. A click on the camera or gallery row
 * launches an activity-result launcher that was registered in onCreate. The result callback
 * decodes imageUri through decodeFile, and uploadContent disables the rows and starts a worker
 * thread. That thread chooses a profile or album upload by contentStatus, turns the response code
 * into an error string or success, and posts a Message through WeakRefHandler to updateView.
 * imageUri and contentStatus are the state these steps share.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class ContentEditDialogFragment extends DialogFragment {

    /**
     * Largest side in pixels that calculateInSampleSize aims for when it shrinks a decoded image.
     */
    private static final int IMAGE_DIMENSION_MAX = 1000;
    /**
     * Values of Message.arg1 that updateView switches on: type 1 carries an error string in obj,
     * and type 2 signals a successful upload.
     */
    private static final int MSG_TYPE_TOAST_ERROR = 1;
    private static final int MSG_TYPE_UPLOAD_PICTURE_PROFILE = 2;

    private Manager manager;
    /**
     * Image to decode: set to a fresh MediaStore entry before a camera capture, or to the returned
     * uri in the gallery callback; decodeFile and getRotation read it.
     */
    private Uri imageUri;
    private WeakRefHandler weakRefHandler;

    /**
     * Zero selects the profile upload; any nonzero value goes to uploadAlbumImage, and only a
     * positive value hides the authorized tip and picks the album broadcast.
     */
    private int contentStatus;
    private RelativeLayout content_relative_camera;
    private RelativeLayout content_relative_gallery;
    private ProgressBar content_progressbar;

    /**
     * No arguments are set, so contentStatus stays 0 and the dialog works in profile mode.
     */
    public static ContentEditDialogFragment newInstance() {
        return new ContentEditDialogFragment();
    }
    public static ContentEditDialogFragment newInstance(int contentStatus) {
        ContentEditDialogFragment fragment = new ContentEditDialogFragment();
        Bundle args = new Bundle();
        // onCreate reads this key back, and updateView reuses it as the extra on the album
        // broadcast.
        args.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Derives a downsampling factor from the bounds-only decode. For a 2600x1200 image, width
     * gives round(2.6)=3 and height gives round(1.2)=1, so the factor is 3. Rounding means a
     * 1400x900 image still gets 1, because round(1.4)=1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // When both sides are at most 1000 px the factor stays 1 and the image is decoded at full
        // size.
        if (height > IMAGE_DIMENSION_MAX || width > IMAGE_DIMENSION_MAX) {

            // Calculate ratios of height and width to the maximum dimension
            final int heightRatio = Math.round((float) height / (float) IMAGE_DIMENSION_MAX);
            final int widthRatio = Math.round((float) width / (float) IMAGE_DIMENSION_MAX);

            // Choose the largest ratio as inSampleSize value, so that both
            // dimensions end up around or below the maximum dimension.
            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
    }

    //region AsyncTask
    public static class WeakRefHandler extends Handler {
        /**
         * The handler holds the fragment weakly, so queued messages do not keep a destroyed
         * fragment reachable; initHandler repoints it through setTarget.
         */
        private WeakReference<ContentEditDialogFragment> weakReference;
        private void setTarget(ContentEditDialogFragment contentEditDialogFragment) {
            // Clears the old reference before it is replaced by one to the current fragment
            // instance.
            weakReference.clear();
            weakReference = new WeakReference<>(contentEditDialogFragment);
        }

        private WeakRefHandler(ContentEditDialogFragment contentEditDialogFragment) {
            // Bound to the main looper, so handleMessage and therefore updateView run on the UI
            // thread even though the upload thread posts the messages.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(contentEditDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Looks up the fragment when the message is delivered, not when it was sent, and
            // passes the whole message to updateView.
            ContentEditDialogFragment contentEditDialogFragment = weakReference.get();
            contentEditDialogFragment.updateView(msg);
        }
    }
    //endregion

    //region SYSTEM

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the dialog comes from newInstance(int); otherwise
        // contentStatus keeps its default of 0.
        if (getArguments() != null) {
            this.contentStatus = getArguments().getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
        }
        manager = ChatApplication.getInstance().getManager();
        // Both launchers are registered here because registerForActivityResult has to run before
        // the fragment is started.
        registerActivityCallBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Drops the title bar before the content view is inflated; getDialog can be null when
            // the fragment is not shown as a dialog, hence the guards.
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException e) {
        }
        View v = inflater.inflate(R.layout.dialog_fragment_content_edit, container);
        initComponents(v);
        // Runs after initComponents; the handler is created once per fragment and only retargeted
        // when the view is rebuilt.
        initHandler();
        onClickListener();
        return v;
    }

    @Override
    public void onDestroy() {
        // Once this is null, sendMessage ignores any result that the upload thread posts later.
        weakRefHandler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (weakRefHandler != null) {
            // Discards queued results so that updateView does not run against the views that are
            // nulled just below.
            weakRefHandler.removeCallbacksAndMessages(null);
        }
        if (content_relative_camera != null) {
            content_relative_camera.setOnClickListener(null);
        }
        if (content_relative_gallery != null) {
            content_relative_gallery.setOnClickListener(null);
        }
        content_relative_camera = null;
        content_relative_gallery = null;
        content_progressbar = null;
        super.onDestroyView();
    }

    /**
     * Called from the upload thread; it is a no-op once onDestroy has cleared the handler.
     */
    public void sendMessage(Message message) {
        if (weakRefHandler != null) {
            weakRefHandler.sendMessage(message);
        }
    }

    //endregion

    //region INITIALIZATION

    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    private void initComponents(View root) {
        content_relative_camera = (RelativeLayout) root.findViewById(R.id.content_relative_camera);
        content_relative_gallery = (RelativeLayout) root.findViewById(R.id.content_relative_gallery);
        TextView content_text_title = (TextView) root.findViewById(R.id.content_text_title);
        TextView content_text_info_authorized = (TextView) root.findViewById(R.id.content_text_info_authorized);
        TextView content_text_info_unauthorized = (TextView) root.findViewById(R.id.content_text_info_unauthorized);
        TextView content_text_camera = (TextView) root.findViewById(R.id.content_text_camera);
        TextView content_text_gallery = (TextView) root.findViewById(R.id.content_text_gallery);
        content_progressbar = root.findViewById(R.id.content_progressbar);
        // The authorized-picture tip is shown only in profile mode (status 0 or lower) and hidden
        // for positive album statuses.
        content_text_info_authorized.setVisibility(contentStatus > 0 ? View.GONE : View.VISIBLE);
        content_text_info_authorized.setText(
                HtmlCompat.fromHtml(
                        ChatApplication.getInstance().getString(R.string.textViewUploadTipAuthorizedPicture),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
        );
        content_text_info_unauthorized.setText(
                HtmlCompat.fromHtml(
                        ChatApplication.getInstance().getString(R.string.textViewUploadTipUnAuthorizedPicture),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
        );
        // This list exists only to hand the five labels to ViewUtils.updateTypeFace, and it is
        // cleared right after.
        ArrayList<TextView> textViewList = new ArrayList<>(
                Arrays.asList(content_text_title, content_text_info_authorized, content_text_info_unauthorized, content_text_camera,
                        content_text_gallery)
        );
        ViewUtils.updateTypeFace(textViewList);
        textViewList.clear();
    }

    private void onClickListener() {
        // Each row starts its own picker flow; the resulting bitmap ends in uploadContent either
        // way.
        content_relative_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureImage();
            }
        });

        content_relative_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImageFromGallery();
            }
        });
    }

    //endregion

    //region UTILS

    private void updateView(Message msg) {
        // For either message type the rows are re-enabled and the progress bar hidden first,
        // undoing what uploadContent set before starting the thread.
        if (null != msg) {
            ArrayList<RelativeLayout> relatives = new ArrayList<>(
                    Arrays.asList(content_relative_gallery, content_relative_camera)
            );
            ViewUtils.setEnabled(relatives, true);
            ViewUtils.activeProgressBar(content_progressbar, false);
            switch (msg.arg1) {
                case MSG_TYPE_TOAST_ERROR: {
                    // The text was resolved from a string resource on the upload thread; an empty
                    // string shows no alert.
                    String error = (String) msg.obj;
                    if (!TextUtils.isEmpty(error)) {
                        ViewUtils.customNegativeAlert(getActivity(), error);
                    }
                    break;
                }
                case MSG_TYPE_UPLOAD_PICTURE_PROFILE: {
                    Intent intent;
                    // The broadcast action follows contentStatus, and only the album event carries
                    // the status as an extra.
                    if(contentStatus > 0){
                        intent = new Intent("com.m123.chat.android.library.ContentAlbumUploadEvent");
                        intent.putExtra("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
                    }else{
                        intent = new Intent("com.m123.chat.android.library.PictureProfileUploadEvent");
                    }
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    // Any exception from dismiss, such as one thrown after the state is saved, is
                    // ignored; the broadcast has already gone out.
                    try {
                        dismiss();
                    } catch (Exception e) {
                    }
                    break;
                }

            }
        }
    }

    /**
     * The UI changes happen on the calling main thread before the worker starts, so the rows
     * cannot start a second pick while an upload runs.
     */
    private void uploadContent(final Bitmap bitmap) {
        ArrayList<RelativeLayout> relatives = new ArrayList<>(
                Arrays.asList(content_relative_gallery, content_relative_camera)
        );
        ViewUtils.setEnabled(relatives, false);
        ViewUtils.activeProgressBar(content_progressbar, true);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty string means success; each non-OK response code fills it, and that
                    // choice sets the message type below.
                    String error = "";
                    int resultResponse;
                    // Zero sends the bitmap as the profile picture; any other value goes to the
                    // album upload with the status and a fixed third argument of 0.
                    if(contentStatus == 0){
                        if (getActivity() != null) {
                            ((MenuActivity)getActivity()).getFirebaseAnalytics().logEvent("settings_picture_add", null);
                        }
                        resultResponse = manager.uploadPictureProfile(bitmap);
                    }else{
                        resultResponse = manager.uploadAlbumImage(bitmap, contentStatus, 0);
                    }

                    // Only HTTP_RESPONSE_CODE_OK counts as success. Three known upload codes get
                    // their own messages, and every other code falls to the generic HTTP failure
                    // text.
                    switch (resultResponse) {
                        case Constants.HTTP_RESPONSE_CODE_OK:{
                            if (getActivity() != null) {
                                ((MenuActivity)getActivity()).incrCounterAction();
                            }
                            break;
                        }
                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_EXIST: {
                            error = getString(R.string.uploadPictureAlreadyExist);
                            break;
                        }
                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_MAX_MEDIA: {
                            error = getString(R.string.uploadPictureMaxMedia);
                            break;
                        }
                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION: {
                            error = getString(R.string.uploadPictureAlreadyModeration);
                            break;
                        }
                        default: {
                            error = getString(R.string.httpFailure);
                            break;
                        }
                    }
                    // The message is built on the worker thread and handed to sendMessage, which
                    // queues it on the main-looper handler.
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(error)) {
                        msg.obj = error;
                        msg.arg1 = MSG_TYPE_TOAST_ERROR;
                    } else {
                        msg.arg1 = MSG_TYPE_UPLOAD_PICTURE_PROFILE;
                    }
                    sendMessage(msg);
                } catch (Exception e) {
                    // If anything in the run throws, no message is posted on this path, so
                    // updateView does not run for this upload.
                    e.printStackTrace();
                }
            }
        };
        // A plain thread that is not tied to the fragment lifecycle; its results reach the UI only
        // through the handler.
        new Thread(r).start();
    }

    /**
     * Bitmap contains already rotate if needed
     *
     * @return: Bitmap
     */
    private Bitmap decodeFile() {

        // Stays null when there is no activity or resolver, or when opening or decoding fails;
        // both callbacks treat null as an invalid image.
        Bitmap bitmap = null;

        try {
            // Decode image size
            if (getActivity() != null && getActivity().getContentResolver() != null) {
                // Opens a read-only descriptor; the same descriptor serves the bounds pass and the
                // pixel pass.
                ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
                FileDescriptor fileDescriptor = Objects.requireNonNull(parcelFileDescriptor).getFileDescriptor();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With this flag the first decode only fills outWidth and outHeight and returns no
                // pixels.
                options.inJustDecodeBounds = true;

                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // Second pass decodes the pixels, scaled down by inSampleSize; a factor of 3 gives
                // roughly a third of each side.
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

                // Close
                parcelFileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // If bitmap is not null then rotate and return bitmap
        if (bitmap != null) {
            // Orientation is read from the content provider for the same uri and applied to the
            // decoded bitmap.
            return rotate(bitmap, getRotation(getActivity(), imageUri));
        }
        return bitmap;

    }

    /**
     * Returns the first row's orientation column in degrees. It falls back to 0 when the cursor is
     * null or empty, and also when the query or column read throws.
     */
    private static int getRotation(Context context, Uri imageUri) {

        int rotation = 0;

        Cursor cursor = null;

        String[] columns = {MediaStore.Images.ImageColumns.ORIENTATION};

        try {
            cursor = context.getContentResolver().query(imageUri, columns, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                rotation = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }

        } catch (Exception e) {
            return 0;
        } finally {
            // Runs on the early return from the catch as well, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return rotation;
    }

    /**
     * Rotates the whole bitmap with filtering; for a 1000x750 bitmap and 90 degrees the result is
     * 750x1000. A rotation of 0 returns the same object.
     */
    private static Bitmap rotate(Bitmap bitmap, int rotation) {
        if (rotation != 0 && bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix mtx = new Matrix();
            mtx.postRotate(rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        }
        return bitmap;
    }
    //endregion

    //region TAKING PICTURE METHODS
    private boolean isDeviceSupportCamera() {
        // Needs an attached activity, and accepts any camera, front or back.
        return getActivity() != null && ChatApplication.getInstance().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Launcher for the camera intent; its callback is set up in registerActivityCallBack.
     */
    ActivityResultLauncher<Intent> captureImageActivtyResultLauncher;

    private void captureImage() {

        if (!isDeviceSupportCamera()) {
            ViewUtils.customNegativeAlert(getActivity(), ChatApplication.getInstance().getString(R.string.textViewNoCamera));
            return;
        }

        if (getActivity() != null && getActivity().getContentResolver() != null) {
            //Create a media store entry to store the image
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "capture_picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "from_camera");
            // Creates an empty MediaStore image entry whose uri is passed as EXTRA_OUTPUT, so the
            // camera writes the full image there for decodeFile to read. If insert returns null,
            // no camera is launched.
            imageUri = getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent cameraCapturIntent =
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (imageUri != null) {
                cameraCapturIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                captureImageActivtyResultLauncher.launch(cameraCapturIntent);
            }
        }
    }

    ActivityResultLauncher<Intent> galleryImageActivtyResultLauncher;

    private void chooseImageFromGallery() {

        try {
            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");

            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            galleryImageActivtyResultLauncher.launch(galleryIntent);
        } catch (Exception e) {
        }
    }

    //endregion

    private void registerActivityCallBack() {
        captureImageActivtyResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // imageUri was set in captureImage before launch. A cancelled capture is
                        // silent, while any other non-OK result or an undecodable image shows the
                        // capture-failed alert.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Bitmap bitmap = decodeFile();
                            if (bitmap == null) {
                                ViewUtils.customNegativeAlert(getActivity(), ChatApplication.getInstance().getString(R.string.textViewImageCaptureFailed));
                            } else {
                                uploadContent(bitmap);
                            }
                        } else if (result.getResultCode() != Activity.RESULT_CANCELED) {
                            ViewUtils.customNegativeAlert(getActivity(), ChatApplication.getInstance().getString(R.string.textViewImageCaptureFailed));
                        }
                    }
                });
        galleryImageActivtyResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // Replaces imageUri with the uri that the picker returned before
                            // decoding, so decodeFile and getRotation read the chosen image.
                            imageUri = result.getData().getData();
                            //Decode image
                            Bitmap bitmap = decodeFile();
                            if (bitmap == null) {
                                ViewUtils.customNegativeAlert(getActivity(), ChatApplication.getInstance().getString(R.string.textViewImageGalleryInvalid));
                            } else {
                                uploadContent(bitmap);
                            }
                        } else if (result.getResultCode() != Activity.RESULT_CANCELED) {
                            ViewUtils.customNegativeAlert(getActivity(), ChatApplication.getInstance().getString(R.string.textViewImageGalleryInvalid));
                        }
                    }
                });
    }
}

/*
 * Copies streams and manages profile and content pictures through a PictureLoader. The preload
 * methods walk a list on a new background thread and warm the loader's cache for User entries,
 * with URLs sized by adding width and height parameters. displayContent and removeContent build
 * content URLs the same way, so a removal targets the same entry that a display with the same
 * sizes created.
 */
package com.m123.chat.android.library.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.view.PictureLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class PictureUtils {

    /**
     * Copies in 1 KB chunks until the end of the stream. A read or write error stops the copy and
     * is thrown to the caller. Neither stream is closed here.
     */
    public static void CopyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[1024];
        // A read may fill only part of the buffer, so just bytesRead bytes are written each time.
        while ((bytesRead=inputStream.read(buffer, 0, buffer.length)) != -1){
            outputStream.write(buffer, 0, bytesRead);
        }
    }


    public static void preLoadProfilePicture(PictureLoader pictureLoader, List objects, int sizePx){
        preLoadProfilePicture(pictureLoader, objects, sizePx, 0);
    }

    /**
     * Works on its own thread and returns at once. The walk starts at preLoadingStartPosition and
     * stops at the first element that is neither a Dialog nor a User. Any exception, such as a
     * start position below zero, is caught and printed.
     */
    public static void preLoadProfilePicture(PictureLoader pictureLoader, List objects, int sizePx, int preLoadingStartPosition){
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (pictureLoader != null && objects != null && objects.size() > 0) {
                        User currentUser;

                        for (int i = preLoadingStartPosition; i < objects.size(); i++) {
                            // For a Dialog, the other user's picture is loaded; if that user is
                            // null, the helper's instanceof check skips it.
                            if (objects.get(i) instanceof Dialog) currentUser = ((Dialog)objects.get(i)).getOtherUser();
                            else if (objects.get(i) instanceof User) currentUser = (User)objects.get(i);
                            else break;

                            preLoadProfilePicture(pictureLoader, currentUser, sizePx);
                        }
                    }
                } catch(Exception exception){
                    exception.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Preloads the window the user is scrolling towards. Unlike the list-walking version, only
     * User elements are used here, so Dialog entries are skipped. A null scrollDirection throws
     * inside run and is caught and printed there.
     */
    public static void preLoadProfilePicture(PictureLoader pictureLoader, List<Object> objects, int sizePx, int firstVisibleItem, String scrollDirection){
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (objects != null && objects.size() > 0) {
                        if(scrollDirection.equalsIgnoreCase("UP")){
                            // Scrolling up covers up to 20 items just above the first visible one,
                            // nearest first. With firstVisibleItem 25, indices 24 down to 5 are
                            // used.
                            int limitLeft = Math.max(firstVisibleItem-20, 0);
                            for(int i=firstVisibleItem-1; i >= limitLeft; i--){
                                if(i < objects.size()) preLoadProfilePicture(pictureLoader, objects.get(i), sizePx);
                            }
                        } else {
                            // Any other direction skips the 20 items after the first visible one
                            // and takes the next 20, clamped to the list size. With
                            // firstVisibleItem 10 and 100 items, indices 30 to 49 are used; with
                            // 35 items, only 30 to 34.
                            int limitRightStart = Math.min(firstVisibleItem+20, objects.size());
                            int limitRightEnd = Math.min(limitRightStart+20, objects.size());
                            for(int i=limitRightStart; i < limitRightEnd; i++){
                                if(i < objects.size()) preLoadProfilePicture(pictureLoader, objects.get(i), sizePx);
                            }
                        }
                    }
                } catch(Exception exception){
                    exception.printStackTrace();
                }
            }
        });

        // Any exception from starting the thread is swallowed, so the preload just does not
        // happen.
        try{
            thread.start();

        } catch(Exception exception){}
    }

    /**
     * Caches a square picture: sizePx 120 appends "&w=120&h=120" to the user's URL. Null loaders,
     * non-User objects and empty URLs are ignored.
     */
    private static void preLoadProfilePicture(PictureLoader pictureLoader, Object object, int sizePx){
        if (pictureLoader != null && object instanceof User) {
            String profilePictureUrl = ((User)object).getExternalProfilePictureUrl();
            if (!TextUtils.isEmpty(profilePictureUrl)) {
                pictureLoader.setImageInCache(profilePictureUrl.concat("&w=" + sizePx + "&h=" + sizePx), sizePx, sizePx);
            }
        }
    }

    public static void displayContent(PictureLoader pictureLoader, Content content, int widthPx, int heightPx, ImageView imageView){
        if (pictureLoader != null && content != null) {
            String pictureUrl = content.getExternalUrl();
            if (!TextUtils.isEmpty(pictureUrl)) {
                // Only positive sizes are appended: width 300 with height 0 gives just "&w=300".
                // The final URL is also stored as the view's tag.
                if(widthPx > 0) pictureUrl = pictureUrl.concat("&w=" + widthPx);
                if(heightPx > 0) pictureUrl = pictureUrl.concat("&h=" + heightPx);

                imageView.setTag(pictureUrl);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                pictureLoader.displayImage(pictureUrl, imageView, widthPx, heightPx, -1);
            }
        }
    }

    public static void removeContents(PictureLoader pictureLoader, List<Content> contents, int widthPx, int heightPx){
        if(contents != null && contents.size() > 0){
            for(Content content : contents){
                removeContent(pictureLoader, content, widthPx, heightPx);
            }
        }
    }

    /**
     * Builds the URL exactly as displayContent does, so the same sizes must be passed here for the
     * cache entry to match.
     */
    private static void removeContent(PictureLoader pictureLoader, Content content, int widthPx, int heightPx){
        if (pictureLoader != null && content != null) {
            String pictureUrl = content.getExternalUrl();
            if (!TextUtils.isEmpty(pictureUrl)) {
                if(widthPx > 0) pictureUrl = pictureUrl.concat("&w=" + widthPx);
                if(heightPx > 0) pictureUrl = pictureUrl.concat("&h=" + heightPx);
                pictureLoader.removeImageFromCaches(pictureUrl);
            }
        }
    }

}

/*
 * A RecyclerView adapter that shows one picture for each string in a list. Each string is either a
 * remote URL, which is loaded through the shared PictureLoader at the fixed profile-picture pixel
 * size, or the decimal form of one of two avatar drawable ids, which is set directly as the image
 * resource.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;

public class PicturePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each entry is either a URL or Integer.toString of R.drawable.avatar_m or avatar_w. A null
     * list gives zero items.
     */
    private final ArrayList<String> externalUrls;
    private final Activity activity;

    public PicturePagerAdapter(ArrayList<String> externalUrls, Activity activity) {
        this.externalUrls = externalUrls;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ((PictureViewHolder) viewHolder).bind(externalUrls.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_picture, parent, false);
        return new PictureViewHolder(view, activity);
    }

    @Override
    public int getItemCount() {
        return (externalUrls == null) ? 0 : externalUrls.size();
    }

    public static class PictureViewHolder extends RecyclerView.ViewHolder
    {
        Activity activity;
        PictureLoader pictureLoader;
        ImageView imageViewPicture;

        public PictureViewHolder(View view, Activity activity)
        {
            super(view);
            this.activity = activity;
            imageViewPicture = view.findViewById(R.id.imageViewPicture);
            // Each holder obtains the loader through getInstance with the application context, not
            // the activity.
            pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        }

        private void bind(String url)
        {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Only exact matches with the two avatar ids, compared as decimal strings, take the
            // drawable path. Any other string is treated as a URL.
            if ((!url.equalsIgnoreCase(Integer.toString(R.drawable.avatar_m)))&&(!url.equalsIgnoreCase(Integer.toString(R.drawable.avatar_w)))) {
                int width = PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP);
                int height = PixelUtils.dpToPx(Constants.USERS_PICTURE_YSIZEDP);
                // The pixel size is appended with '&', so it joins the URL's existing query. With
                // a width of 300 and a height of 400, "…&w=300&h=400" is requested.
                String urlWithSize = url.concat("&w=" + width + "&h=" + height);
                // The tag records which sized URL this view was last asked to show.
                imageViewPicture.setTag(urlWithSize);
                imageViewPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                pictureLoader.displayImage(urlWithSize, imageViewPicture, width, height, -1);
            } else {
                imageViewPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Turns the decimal string back into the drawable id.
                imageViewPicture.setImageResource(Integer.parseInt(url));
            }
        }
    }
}

/*
 * Supplies a list or grid with one rounded image row per album Content, loading each picture
 * through the given PictureLoader as a 200dp square. Rows are recycled by keeping a ViewHolder in
 * each view's tag, so only new rows are inflated.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/*
 * This adapter is in charge to display the album images.
 */
public class AlbumContentAdapter extends BaseAdapter {

    private List<Content> contentsAlbum;

    private Activity activity;

    private LayoutInflater inflater;

    private PictureLoader pictureLoader;

    /**
     * The 200dp side is converted to pixels once per adapter and is sent to the server as the
     * width and height of each image.
     */
    int sizePx = PixelUtils.dpToPx(200);

    public AlbumContentAdapter(List<Content> contentsAlbumList, Activity activity, PictureLoader pictureLoader) {
        super();
        // With a null activity the inflater stays unset, and getView then cannot build rows, so a
        // non-null activity is needed.
        if (activity != null) {
            this.inflater = LayoutInflater.from(activity);
        }
        this.contentsAlbum = contentsAlbumList;
        this.activity = activity;
        this.pictureLoader = pictureLoader;
    }

    public int getCount() {
        return contentsAlbum.size();
    }

    public Object getItem(int position) {
        return contentsAlbum.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order and are not stable when the
        // list changes.
        return position;
    }

    /**
     * create a new row view and does appropriate binding.
     */
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null view means no recycled row is available, so a new one is inflated and its image
        // view cached in a ViewHolder.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_contentalbum, null);
            viewHolder.imageViewContent = view.findViewById(R.id.imageViewContent);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (this.contentsAlbum != null && this.contentsAlbum.size() > 0 && position >= 0) {
            String url = this.contentsAlbum.get(position).getExternalUrl();
            // Only "&" parameters are added, so the stored URL must already carry a query string;
            // with sizePx 400 this appends "&w=400&h=400".
            url = url.concat("&w=" + sizePx + "&h=" + sizePx);
            viewHolder.imageViewContent.setTag(url);
            viewHolder.imageViewContent.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pictureLoader.displayImage(url, viewHolder.imageViewContent, PixelUtils.dpToPx(200), PixelUtils.dpToPx(200), -1);
        }
        return view;
    }

    private static class ViewHolder {
        RoundedImageView imageViewContent;
    }
}

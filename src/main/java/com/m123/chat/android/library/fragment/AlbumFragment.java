package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

/**
 * One page of AlbumDialogFragment: a picture of the album, filling the page. It is shown at the
 * 200x200 size whose cached copies the dialog frees when it closes.
 */
public class AlbumFragment extends Fragment {

    public static Fragment create(Content content) {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putParcelable(Constants.BUNDLE_DATA_ALBUM, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Content content = getArguments() != null ? getArguments().getParcelable(Constants.BUNDLE_DATA_ALBUM) : null;
        PictureUtils.displayContent(PictureLoader.getInstance(getActivity()), content, 200, 200, imageView);
        return imageView;
    }
}

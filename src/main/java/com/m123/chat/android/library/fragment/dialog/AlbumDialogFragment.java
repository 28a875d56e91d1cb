/*
 * Shows a list of album items as a swipeable dialog. The factory stores the list and a start
 * position as arguments, and onCreate reads them back. onCreateView drops the title bar, builds a
 * row of dot indicators, one per item or none for a single item, and attaches a ViewPager2 whose
 * adapter makes one AlbumFragment per item. A page-change callback keeps currentPosition and the
 * highlighted dot in step with the visible page. When the view is destroyed, the list is passed to
 * PictureUtils.removeContents with the picture loader and a 200 by 200 size.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.fragment.AlbumFragment;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;

public class AlbumDialogFragment extends DialogFragment {

    private static final String LIST_ALBUM = "LIST_ALBUM";
    private static final String POSITION = "POSITION";

    /**
     * Both the adapter and the dot row index into this list, so page i matches dot i.
     */
    private ArrayList<Content> contentAlbums;
    /**
     * Starts as the argument value and is then updated on every page change.
     */
    private int currentPosition;

    // Member UI
    private ViewPager2 viewPager;
    private LinearLayout linearLayoutDot;
    /**
     * Stays null when there is only one item, which is why the page callback checks it.
     */
    private ArrayList<View> listView;

    public AlbumDialogFragment() {
        // Required empty public constructor
    }

    public static AlbumDialogFragment newInstance(ArrayList<Content> list, int currentPosition) {
        AlbumDialogFragment fragment = new AlbumDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(LIST_ALBUM, list);
        args.putInt(POSITION, currentPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contentAlbums = getArguments().getParcelableArrayList(LIST_ALBUM);
            currentPosition = getArguments().getInt(POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A window feature can only be requested before content is set, so the title bar is
        // removed before the layout is inflated.
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException ignored) {
        }
        View v = inflater.inflate(R.layout.dialog_fragment_album, container);
        initComponents(v);
        initViewPager();
        return v;
    }

    private void initComponents(View v) {
        linearLayoutDot = (LinearLayout) v.findViewById(R.id.linearLayoutDot);
        viewPager = (ViewPager2) v.findViewById(R.id.pager);

        // With one item no dots are built and listView stays null.
        if (contentAlbums.size() == 1) {
            linearLayoutDot.setVisibility(View.GONE);
        } else {
            initLayoutDot();
        }

    }

    private void initViewPager() {
        AlbumPagerAdapter pagerAdapter = new AlbumPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The callback is registered before setCurrentItem, so the jump to the start page can
        // update currentPosition and the dots.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                if (listView != null && listView.size() > 0) {
                    // Example: with three dots and position 2, dots 0 and 1 get the normal
                    // drawable and dot 2 the selected one.
                    for (int i = 0; i < listView.size(); i++) {
                        listView.get(i).setBackgroundResource(i == position ? R.drawable.pageindicator_selected : R.drawable.pageindicator_normal);
                    }
                }
            }
        });
        viewPager.setCurrentItem(currentPosition);
    }

    private void initLayoutDot() {
        listView = new ArrayList<>();
        View dot;
        for (int i = 0; i < contentAlbums.size(); i++) {
            dot = new View(getActivity());
            // The density is cut to an int before multiplying: at 2.5 it becomes 2, giving a 20 px
            // dot and a 10 px gap; at 1.0 it gives 10 px.
            int h = (int) MobileUtils.getScreenDensity() * 10;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(h, h);
            // Only dots after the first get a left gap, so the row has no leading margin.
            if (i > 0) {
                params.setMargins((int) MobileUtils.getScreenDensity() * 5, 0, 0, 0);
            }
            dot.setLayoutParams(params);
            // The first dot starts selected to match page 0 before any callback runs.
            dot.setBackgroundResource(i == 0 ? R.drawable.pageindicator_selected : R.drawable.pageindicator_normal);
            linearLayoutDot.addView(dot);

            listView.add(dot);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PictureUtils.removeContents(PictureLoader.getInstance(getActivity()), contentAlbums, 200, 200);
    }

    /**
     * An inner class so it can read contentAlbums; built with this dialog, so the page fragments
     * become child fragments tied to its lifecycle.
     */
    public class AlbumPagerAdapter extends FragmentStateAdapter {

        public AlbumPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Called by the adapter whenever a page needs a fragment, with the item at that index.
            return AlbumFragment.create(contentAlbums.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list gives zero pages instead of an exception.
            return contentAlbums != null ? contentAlbums.size() : 0;
        }
    }
}

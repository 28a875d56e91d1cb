package com.m123.chat.android.library.utils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter notifications that are safe to call from callbacks: skipped once the fragment is no
 * longer added or before its adapter exists, and posted to the next frame while the RecyclerView is computing its layout
 * (notifying then throws IllegalStateException).
 */
public class RecyclerViewUtils {

    public static void safeNotifyItemInserted(Fragment fragment, RecyclerView recyclerView,
                                              RecyclerView.Adapter<?> adapter, int position) {
        safeRun(fragment, recyclerView, adapter, () -> adapter.notifyItemInserted(position));
    }

    public static void safeNotifyItemChanged(Fragment fragment, RecyclerView recyclerView,
                                             RecyclerView.Adapter<?> adapter, int position) {
        safeRun(fragment, recyclerView, adapter, () -> adapter.notifyItemChanged(position));
    }

    public static void safeNotifyItemRangeInserted(Fragment fragment, RecyclerView recyclerView,
                                                   RecyclerView.Adapter<?> adapter, int positionStart, int itemCount) {
        safeRun(fragment, recyclerView, adapter, () -> adapter.notifyItemRangeInserted(positionStart, itemCount));
    }

    private static void safeRun(Fragment fragment, RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, Runnable notification) {
        if (!fragment.isAdded() || adapter == null) {
            return;
        }
        if (recyclerView.isComputingLayout()) {
            recyclerView.post(() -> {
                if (fragment.isAdded()) {
                    notification.run();
                }
            });
        } else {
            notification.run();
        }
    }
}

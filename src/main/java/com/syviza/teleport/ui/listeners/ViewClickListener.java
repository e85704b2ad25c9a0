package com.syviza.teleport.ui.listeners;

import android.view.View;

/**
 * Forwards a click to the callback together with the position captured when this listener was
 * built.
 */
public final class ViewClickListener implements View.OnClickListener {

    final ClickCallback callback;
    /**
     * Fixed at construction, so a listener must be rebuilt when its item's position changes.
     */
    final int position;

    public ViewClickListener(ClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(position, v);
    }

    public interface ClickCallback {
        void onItemClick(int position, View view);
    }
}

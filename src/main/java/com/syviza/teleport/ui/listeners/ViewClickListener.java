package com.syviza.teleport.ui.listeners;

import android.view.View;

/**
 * Forwards a click to the callback together with the callback id captured when this listener was
 * built.
 */
public final class ViewClickListener implements View.OnClickListener {

    final ClickCallback callback;
    /**
     * Fixed at construction: it tells the callback which of its bound views was clicked.
     */
    final int callbackId;

    public ViewClickListener(ClickCallback callback, int callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(callbackId, v);
    }

    public interface ClickCallback {
        void onItemClick(int callbackId, View view);
    }
}

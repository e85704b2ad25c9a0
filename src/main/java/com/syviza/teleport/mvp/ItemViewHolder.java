package com.syviza.teleport.mvp;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public class ItemViewHolder extends RecyclerView.ViewHolder
{
    public ItemViewHolder(@NonNull View itemView)
    {
        // Java requires super first, so the null check on itemView runs only after the superclass
        // has received it.
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
    }
}

/*
 * Append-only item list behind a RecyclerView adapter; subclasses create and bind the holders.
 */
package com.syviza.teleport.mvp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public abstract class ItemListAdapter<T> extends RecyclerView.Adapter<ItemViewHolder>
{
    private final List<T> items = new ArrayList<>();

    public void addItems(@NonNull List<? extends T> items)
    {
        Intrinsics.checkNotNullParameter(items, "items");
        int positionStart = this.items.size();
        this.items.addAll(items);
        // Announces only the new range: with 3 items held, adding 2 reports an insert at position
        // 3 of count 2.
        this.notifyItemRangeInserted(positionStart, items.size());
    }

    @Nullable
    public T getItem(int position)
    {
        // Out-of-range positions give null instead of throwing.
        return CollectionsKt.getOrNull(items, position);
    }

    @Override
    public int getItemCount()
    {
        return this.items.size();
    }
}

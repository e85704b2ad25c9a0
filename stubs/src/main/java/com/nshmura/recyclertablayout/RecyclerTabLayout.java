// Stand-in for the RecyclerTabLayout library: a horizontal RecyclerView of TextView tabs showing a
// ViewPager's page titles; tapping a tab selects its page and the current page's tab is highlighted.
package com.nshmura.recyclertablayout;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class RecyclerTabLayout extends RecyclerView {

    private final LinearLayoutManager layoutManager;
    private final TabAdapter tabAdapter = new TabAdapter();
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private int currentPosition;

    private final DataSetObserver pagerDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            tabAdapter.notifyDataSetChanged();
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            watchAdapter(newAdapter);
        }
    };

    /**
     * Only page selection is followed here, whereas the library also tracks onPageScrolled to move
     * its indicator and the tab strip along with a swipe.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public RecyclerTabLayout(Context context) {
        this(context, null);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        // The library reads its own tab attributes from attrs, such as indicator colour and
        // height, tab padding and text appearance; this stub passes attrs only to RecyclerView.
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /** Shows one tab per page of the pager's adapter and keeps the selection in sync with it. */
    public void setUpWithViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager.removeOnAdapterChangeListener(adapterChangeListener);
        }
        viewPager = pager;
        if (pager == null) {
            watchAdapter(null);
            setAdapter(null);
            return;
        }
        pager.addOnPageChangeListener(pageChangeListener);
        pager.addOnAdapterChangeListener(adapterChangeListener);
        currentPosition = pager.getCurrentItem();
        setAdapter(tabAdapter);
        watchAdapter(pager.getAdapter());
        scrollToTab(currentPosition);
    }

    private void watchAdapter(PagerAdapter adapter) {
        if (pagerAdapter == adapter) {
            return;
        }
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(pagerDataObserver);
        }
        pagerAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(pagerDataObserver);
        }
        tabAdapter.notifyDataSetChanged();
    }

    private void selectTab(int position) {
        int previous = currentPosition;
        currentPosition = position;
        int count = tabAdapter.getItemCount();
        if (previous >= 0 && previous < count) {
            tabAdapter.notifyItemChanged(previous);
        }
        if (position >= 0 && position < count) {
            tabAdapter.notifyItemChanged(position);
        }
        scrollToTab(position);
    }

    /** Jumps (no smooth scroll: the count may be huge) so the tab is centred if it is laid out. */
    private void scrollToTab(int position) {
        if (position < 0 || position >= tabAdapter.getItemCount()) {
            return;
        }
        View tab = layoutManager.findViewByPosition(position);
        int offset = tab != null ? Math.max(0, (getWidth() - tab.getWidth()) / 2) : 0;
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    private static final class TabHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TabHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    private final class TabAdapter extends RecyclerView.Adapter<TabHolder> {

        @Override
        public int getItemCount() {
            return pagerAdapter != null ? pagerAdapter.getCount() : 0;
        }

        @Override
        public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            float density = parent.getResources().getDisplayMetrics().density;
            // Padding is fixed at 16 by 12 dp, e.g. 48 by 36 px at density 3, where the library
            // takes it from attributes.
            int horizontal = Math.round(16 * density);
            int vertical = Math.round(12 * density);
            view.setPadding(horizontal, vertical, horizontal, vertical);
            view.setGravity(Gravity.CENTER);
            view.setMaxLines(1);
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final TabHolder holder = new TabHolder(view);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    @SuppressWarnings("deprecation")
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TabHolder holder, int position) {
            holder.title.setText(pagerAdapter != null ? pagerAdapter.getPageTitle(position) : null);
            boolean selected = position == currentPosition;
            holder.title.setSelected(selected);
            // Selection shows only as bold, fully opaque text against 60% alpha, whereas the
            // library draws an indicator bar under the selected tab.
            holder.title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            holder.title.setAlpha(selected ? 1f : 0.6f);
        }
    }
}

package com.belvotix.core.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs for a ViewPager: one tab per page, filling the width, with an indicator line under the
 * selected one that follows the swipe. Its only child is the LinearLayout that holds the tab
 * views, in page order. Tabs show the page title, and the icon and colours of a TabProvider
 * adapter. A tap first goes to the OnTabClickListener, then selects the page.
 */
public class CPagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Implemented by adapters whose tabs have icons and colours. An icon id of 0 means text only.
     */
    public interface TabProvider {
        int getPageIconResId(int position);

        int getPageColor(int position);

        int getPageColorHighlighted(int position);
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    private static final int DEFAULT_COLOR = 0xB3FFFFFF;
    private static final int DEFAULT_COLOR_HIGHLIGHTED = Color.WHITE;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int dividerWidth;
    private final int dividerPadding;

    private ViewPager pager;
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;
    private int tabBackgroundResId = 0;
    private OnTabClickListener onTabClickListener;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            scrollToChild(position);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabStyles();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = pager.getCurrentItem();
                currentPositionOffset = 0f;
                scrollToChild(currentPosition);
                invalidate();
            }
        }
    };

    public CPagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public CPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        indicatorHeight = dp(3);
        dividerWidth = dp(1);
        dividerPadding = dp(12);
        indicatorPaint.setColor(DEFAULT_COLOR_HIGHLIGHTED);
        dividerPaint.setColor(Color.TRANSPARENT);
        dividerPaint.setStrokeWidth(dividerWidth);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        if (pager.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have an adapter instance.");
        if (this.pager != null)
            this.pager.removeOnPageChangeListener(pageListener);
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /**
     * Builds the tabs again when the number of pages changed; otherwise refreshes titles, icons and
     * colours of the existing tab views, which stay in place.
     */
    public void notifyDataSetChanged() {
        if (pager == null)
            return;
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter.getCount();
        if (tabsContainer.getChildCount() != count) {
            tabsContainer.removeAllViews();
            for (int i = 0; i < count; i++)
                addTab(i);
        }
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        updateTabStyles();
        scrollToChild(currentPosition);
    }

    private void addTab(final int position) {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.setPadding(dp(4), dp(4), dp(4), dp(4));
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener sees the page that was showing before the tap.
                if (onTabClickListener != null)
                    onTabClickListener.onTabClick(position);
                pager.setCurrentItem(position);
            }
        });
        tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void updateTabStyles() {
        PagerAdapter adapter = pager.getAdapter();
        int selected = pager.getCurrentItem();
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setText(adapter.getPageTitle(i));
            if (tabBackgroundResId != 0)
                tab.setBackgroundResource(tabBackgroundResId);

            int color;
            Drawable icon = null;
            if (adapter instanceof TabProvider) {
                TabProvider provider = (TabProvider) adapter;
                color = i == selected ? provider.getPageColorHighlighted(i) : provider.getPageColor(i);
                int iconResId = provider.getPageIconResId(i);
                if (iconResId != 0) {
                    icon = ContextCompat.getDrawable(getContext(), iconResId);
                    if (icon != null) {
                        icon = icon.mutate();
                        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            } else {
                color = i == selected ? DEFAULT_COLOR_HIGHLIGHTED : DEFAULT_COLOR;
            }
            tab.setTextColor(color);
            tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            tab.setSelected(i == selected);
        }
    }

    private void scrollToChild(int position) {
        View child = tabsContainer.getChildAt(position);
        if (child != null)
            smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (isInEditMode() || count == 0)
            return;
        int height = getHeight();

        // Dividers between neighbouring tabs.
        if (dividerPaint.getColor() != Color.TRANSPARENT) {
            for (int i = 0; i < count - 1; i++) {
                View tab = tabsContainer.getChildAt(i);
                float x = tab.getLeft() < tabsContainer.getChildAt(i + 1).getLeft() ? tab.getRight() : tab.getLeft();
                canvas.drawLine(x, dividerPadding, x, height - dividerPadding, dividerPaint);
            }
        }

        // The indicator slides from the current tab towards the next one as the page is swiped.
        View currentTab = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
        }
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(ContextCompat.getColor(getContext(), resId));
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    /**
     * A drawable or colour resource for the background of every tab.
     */
    public void setTabBackground(int resId) {
        tabBackgroundResId = resId;
        if (pager != null)
            updateTabStyles();
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        onTabClickListener = listener;
    }
}

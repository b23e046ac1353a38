// Stand-in for CirclePageIndicator of ViewPagerIndicator (com.viewpagerindicator), which is served
// only for the old support library's ViewPager: draws one circle per page of an androidx ViewPager,
// the current page's filled in the app's primary colour and the others outlined, following page and
// data changes.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixririx.imerchant.R;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private int currentPage;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };

    /**
     * The library's indicator does not watch the adapter and needs notifyDataSetChanged; here
     * page-count changes redraw by themselves.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    /**
     * The indicator's own style attributes (fill colour, radius and others) are not read from
     * attrs, unlike the library's, which takes them from XML.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFDDDDDD);
        strokePaint.setStrokeWidth(density);
    }

    /**
     * Follows the pager's current page and its adapter's page count (the adapter it has now).
     */
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        viewPager = view;
        adapter = view.getAdapter();
        // Added next to the pager's other listeners; the library's indicator takes the pager's
        // single listener with setOnPageChangeListener.
        viewPager.addOnPageChangeListener(pageChangeListener);
        // With no adapter this draws nothing; the library's setViewPager throws
        // IllegalStateException.
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        currentPage = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    /**
     * @param radius of each circle, in pixels
     */
    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Circles are 3 radii apart, centre to centre.
        float circlesWidth = count > 0 ? (count * 2 + (count - 1)) * radius : 0;
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + circlesWidth + strokePaint.getStrokeWidth());
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float circlesWidth = (count * 2 + (count - 1)) * radius;
        float startX = getPaddingLeft() + (contentWidth - circlesWidth) / 2 + radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float strokeRadius = radius - strokePaint.getStrokeWidth() / 2;
        for (int i = 0; i < count; i++) {
            float centerX = startX + i * 3 * radius;
            if (i == currentPage) {
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
            } else {
                canvas.drawCircle(centerX, centerY, strokeRadius, strokePaint);
            }
        }
    }
}

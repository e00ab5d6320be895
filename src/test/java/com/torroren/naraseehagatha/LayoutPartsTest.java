/*
 * Checks three layout pieces under Robolectric: whether ColumnGridLayoutManager changes its span
 * count to follow the RecyclerView's width, depending on the boolean resource adaptive_grid; which
 * inset strips ScrimInsetsFrameLayout paints; and whether CustomCheckboxPreference lifts a
 * single-line limit on its title when bound. The grid tests swap the resource through a wrapped
 * Resources object, build a RecyclerView with the manager, lay it out, attach the manager and read
 * getSpanCount, so the order of layout and attach decides what the manager sees.
 */
package com.torroren.naraseehagatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutPartsTest {

    /**
     * Shared application context; each test builds its views on it or on a wrapper around it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A context whose R.bool.adaptive_grid reads as given, so both grid rules can be checked. */
    private Context withAdaptiveGrid(final boolean adaptive) {
        // The replacement Resources is built from the base's assets, metrics and configuration, so
        // every lookup except the one overridden below resolves as the app's own.
        final Resources base = app.getResources();
        // The three-argument Resources constructor is deprecated, hence the suppression.
        @SuppressWarnings("deprecation")
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.adaptive_grid ? adaptive : super.getBoolean(id);
            }
        };
        // Objects built with this wrapper read the patched Resources only if they fetch the flag
        // through getResources() on the context they were given.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /**
     * Lays the RecyclerView out at the given width by 100 before attaching the manager, so the
     * width already exists when onAttachedToWindow runs; the next test covers the opposite order.
     */
    private int spanFor(Context context, int width, int columns) {
        RecyclerView rv = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, columns);
        rv.setLayoutManager(manager);
        rv.layout(0, 0, width, 100);
        manager.onAttachedToWindow(rv);
        return manager.getSpanCount();
    }

    @Test
    public void columnGridPicksSpanFromWidthOnlyWhenAdaptive() {
        // The expected counts are fixed pairs: 3 columns at twice the screen width give 6, and at
        // the screen width stay 3.
        int screen = DisplayUtils.getScreenWidth(app);
        // adaptive: a RecyclerView twice the screen's width holds twice the columns
        assertEquals(6, spanFor(withAdaptiveGrid(true), 2 * screen, 3));
        // a RecyclerView as wide as the screen keeps the count
        assertEquals(3, spanFor(withAdaptiveGrid(true), screen, 3));
        // not adaptive: the count stays, whatever the width
        assertEquals(3, spanFor(withAdaptiveGrid(false), 2 * screen, 3));
    }

    @Test
    public void columnGridWaitsForLayoutBeforeRecomputing() {
        Context context = withAdaptiveGrid(true);
        RecyclerView rv = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        rv.setLayoutManager(manager);
        // Attached before any layout, so the view has no width yet and the count must stay at the
        // constructor's 2.
        manager.onAttachedToWindow(rv);
        assertEquals(2, manager.getSpanCount());

        rv.layout(0, 0, 2 * DisplayUtils.getScreenWidth(app), 100);
        // Fires the global-layout callbacks by hand; the manager is expected to recompute only
        // then, giving 4 at twice the screen width.
        rv.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void scrimIsDrawnOnTheFourInsets() {
        // Setting insetForeground gives the layout a colour to paint the scrim with.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build());
        // With no insets yet there is nothing to paint, so the view starts out not drawing.
        assertTrue(layout.willNotDraw());
        // The Rect holds the insets as left 5, top 10, right 15, bottom 20; receiving them must
        // turn drawing on.
        layout.fitSystemWindows(new Rect(5, 10, 15, 20));
        assertTrue(!layout.willNotDraw());
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 300);

        final List<Rect> drawn = new ArrayList<>();
        // Records each drawRect call, copying the Rect because the caller may reuse one instance
        // for every strip.
        layout.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                drawn.add(new Rect(r));
            }
        });
        // Expected strips in call order, since List equality checks order: top 0..10 across 200;
        // bottom 300-20=280..300; left 0..5 and right 200-15=185..200, both between 10 and 280.
        List<Rect> expected = new ArrayList<>();
        expected.add(new Rect(0, 0, 200, 10));
        expected.add(new Rect(0, 280, 200, 300));
        expected.add(new Rect(0, 10, 5, 280));
        expected.add(new Rect(185, 10, 200, 280));
        assertEquals(expected, drawn);
    }

    @Test
    public void checkboxPreferenceTitleWrapsOnceBound() {
        // AppTheme is applied before the preference is created, so it is built under the app's
        // theme.
        app.setTheme(R.style.AppTheme);
        // A hand-built row holding only a single-line TextView with android.R.id.title, so the
        // test can see whether binding undoes setSingleLine(true).
        LinearLayout row = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("A long title that needs more than one line");
        // Binding is expected to write the title and raise the max line count to
        // Integer.MAX_VALUE.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals("A long title that needs more than one line", title.getText().toString());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}

/*
 * Exercises the app's custom widgets under Robolectric with native graphics, so measuring, drawing
 * and window attachment really run. Each test builds a widget against the shared Activity and
 * gives it attributes made with Robolectric's attribute builder. It then checks measured sizes,
 * drawn pixels, focus or adapter state. The helpers imageView and measure feed the aspect-ratio
 * tests: one sets a drawable of chosen intrinsic size, the other forces exact measure specs.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets a freshly set-up Activity
     * with an empty content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The mask string becomes the aspectRatioEnabled attribute value; the tests use "1" for the
     * width-driven ratio and "3" for both axes.
     */
    private AspectRatioImageView imageView(String mask, int drawableWidth, int drawableHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioEnabled, mask).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Overriding the intrinsic size lets a plain color drawable stand for an image of any
        // size; -1 reports no intrinsic size, like a bare ColorDrawable.
        ColorDrawable drawable = new ColorDrawable(Color.RED) {
            @Override
            public int getIntrinsicWidth() {
                return drawableWidth;
            }

            @Override
            public int getIntrinsicHeight() {
                return drawableHeight;
            }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * EXACTLY on both axes fixes the available space, so any difference in the measured size comes
     * from the view's own aspect logic.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsMask() {
        // Width ratio: the height follows the available width.
        AspectRatioImageView byWidth = imageView("1", 100, 50);
        // Width 300 with a 100x50 drawable gives height 300 * 50 / 100 = 150.
        measure(byWidth, 300, 400);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());
        // Both: the drawable is scaled to fit, keeping its proportions.
        AspectRatioImageView both = imageView("3", 100, 400);
        // Fitting 100x400 into 300x400 scales by min(300/100, 400/400) = 1, which leaves 100x400.
        measure(both, 300, 400);
        assertEquals(100, both.getMeasuredWidth());
        assertEquals(400, both.getMeasuredHeight());
        // No intrinsic size: normal measuring.
        AspectRatioImageView plain = imageView("1", -1, -1);
        measure(plain, 300, 400);
        // Without an intrinsic size the exact height spec of 400 is kept unchanged.
        assertEquals(400, plain.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsReferenceView() {
        FrameLayout reference = new FrameLayout(activity);
        // The referenceView attribute below names this id as "@id/recycler", which is how the
        // image view finds this ancestor.
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioEnabled, "1")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Reuses the 100x50 drawable from a throwaway view, so the ratio is 0.5.
        view.setImageDrawable(imageView("1", 100, 50).getDrawable());
        reference.addView(view);
        measure(view, 300, 400);
        // 100 matches the reference's 400 width from its layout params times widthRatio 0.5, which
        // gives 200, then 200 * 50 / 100.
        assertEquals(100, view.getMeasuredHeight());
        // No ancestor has the id: the walk ends at the window's root and the size is not limited.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, attrs);
        unmatched.setImageDrawable(view.getDrawable());
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(unmatched);
        measure(unmatched, 300, 400);
        // Unlimited, the width-driven rule gives 300 * 50 / 100 = 150.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    @Test
    public void scrimIsDrawnOverTheInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000ff").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, attrs);
        // On a 200-high layout a top inset of 20 and a bottom inset of 30 cover rows 0–19 and
        // 170–199.
        Rect insets = new Rect(0, 20, 0, 30);
        // && short-circuits, so a false from an earlier layout skips the later calls.
        assertTrue(frame.fitSystemWindows(insets) && linear.fitSystemWindows(insets) && relative.fitSystemWindows(insets));
        for (ViewGroup layout : new ViewGroup[]{frame, linear, relative}) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Row 10 lies in the top band and row 185 in the bottom band; row 100 lies between
            // them and must stay undrawn.
            assertEquals(Color.BLUE, bitmap.getPixel(50, 10));
            assertEquals(Color.BLUE, bitmap.getPixel(50, 185));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
        }
    }

    @Test
    public void scrollingTextViewKeepsItsFocus() {
        TextView view = new ScrollingTextView(activity);
        assertTrue(view.isFocused());
        // Simulates the window losing focus; the view must still report itself focused.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the recycler to the content view attaches it to the window and keeps the adapter;
        // removing it detaches it.
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(recycler);
        assertNotNull(recycler.getAdapter());
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}

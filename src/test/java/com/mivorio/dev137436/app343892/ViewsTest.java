/*
 * Robolectric tests for the app's custom views and a few small helpers. Each view is built
 * directly from an attribute set instead of a layout, then sized, drawn, touched or parcelled to
 * check one behaviour. The private helper classes at the end stand in for the platform pieces the
 * views talk to. A recording canvas fakes hardware acceleration and bitmap limits, a
 * nested-scrolling parent logs the calls it gets and moves its child, a proxy object takes the web
 * view's touches, and a small adapter gives the divider a per-row choice. The only state shared
 * between tests is the static BitmapLimits fields, which the texture test saves before it
 * compares.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.databinding.ObservableInt;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Parcel;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebViewProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each view built as a screen would build it, with its attributes from the app's own attrs. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scrimLayoutsPaintTheFourInsetStripsOnlyOnceInsetsArrive() {
        // A half-transparent red foreground, so the scrim has something to paint.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build();
        View[] layouts = {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)};
        for (View layout : layouts) {
            FrameLayout screen = new FrameLayout(context);
            screen.addView(layout);
            // Each layout fills a 100 by 200 screen, so the strip edges come straight from the
            // insets.
            sized(screen, 100, 200);
            TestCanvas before = new TestCanvas(false, 0);
            screen.draw(before);
            // Before any insets arrive, nothing is drawn.
            assertEquals(0, before.rects.size());

            // The insets are left 5, top 10, right 15 and bottom 20. The top strip is 0 to 10, the
            // bottom strip is 200-20=180 to 200, and the side strips are 0 to 5 and 100-15=85 to
            // 100, both between 10 and 180.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 15, 20)).build());
            TestCanvas after = new TestCanvas(false, 0);
            screen.draw(after);
            // top, bottom, then the sides between them
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
                    new Rect(0, 10, 5, 180), new Rect(85, 10, 100, 180)), after.rects);
        }
    }

    @Test
    public void tintableImageViewTintsFromItsListFollowsStateAndTakesABoundColour() {
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@color/abc_primary_text_material_light").build());
        // The colour list's enabled colour gives a 0xde000000 tint; disabling switches to its
        // 0x39000000 entry, so the filter follows the drawable state.
        assertEquals(tint(0xde000000), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(tint(0x39000000), view.getColorFilter());

        // A bound ObservableInt replaces the list, so enabling the view again keeps the bound
        // colour instead of the list's enabled one.
        TintableImageView.bindTint(view, new ObservableInt(0xff00ff00));
        view.setEnabled(true);
        assertEquals(tint(0xff00ff00), view.getColorFilter());

        // A plain colour value works as the attribute as well as a colour list.
        TintableImageView inline = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "#ff0000ff").build());
        assertEquals(tint(0xff0000ff), inline.getColorFilter());
    }

    @Test
    public void nestedScrollWebViewHandsScrollsToItsParentUntilUpOrCancel() {
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        ScrollParent parent = new ScrollParent(context);
        parent.addView(web);

        // Trace: the down is at 100. Moving to 80 is dy 20, which the parent takes. Moving to 110
        // is dy -30, which the parent refuses, so it is reported unconsumed. The up stops the
        // nested scroll, so the later move sends nothing.
        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80)); // up 20: the parent takes it all
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110)); // down 30 at the top: none consumed here
        web.onTouchEvent(touch(MotionEvent.ACTION_UP, 110));
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90));
        // start 2 is the vertical axis flag, ViewCompat.SCROLL_AXIS_VERTICAL.
        assertEquals(Arrays.asList("start 2", "pre 20", "pre -30", "scroll 0 -30", "stop"), parent.calls);

        parent.calls.clear();
        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // Cancel ends the nested scroll just as up does.
        web.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 100));
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50));
        assertEquals(Arrays.asList("start 2", "stop"), parent.calls);
    }

    @Test
    public void nestedScrollWebViewShiftsEachEventByHowFarItsParentMovedIt() {
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        ScrollParent parent = new ScrollParent(context);
        parent.addView(web);
        // in a window, so the parent's moves show in the view's window position
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        Touches touches = new Touches();
        // The web view's provider is swapped for a proxy over Touches, so the test sees the
        // coordinates the engine gets after the view adjusts them.
        ReflectionHelpers.setField(web, "mProvider", ReflectionHelpers.createDelegatingProxy(WebViewProvider.class, touches));

        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80)); // the parent takes 20 and moves the view up 20
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 70)); // and 30 more
        web.onTouchEvent(touch(MotionEvent.ACTION_UP, 70));
        // The down arrives at 100. The move to 80 becomes 60 after the 20 the parent moved the
        // view, and the move to 70 becomes 20 after 50 moved in all; the up at 70 also gives 20.
        assertEquals(Arrays.asList(100, 60, 20, 20), touches.ys);
    }

    @Test
    public void scrollingTextViewStaysFocusedWhenAnotherViewTakesFocus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setFocusable(true);
        EditText other = new EditText(activity);
        root.addView(title);
        root.addView(other);
        activity.setContentView(root);

        // After another view takes focus the title still reports itself focused, as a TextView
        // needs for its marquee to run.
        title.requestFocus();
        other.requestFocus();
        assertTrue(other.isFocused());
        assertTrue(title.isFocused());
    }

    @Test
    public void slidingPanelReadsItsDurationLoadsTheFadeAndKeepsSavedStateThroughAParcel() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideDuration, "450").build());
        // slideDuration sets this field; with no attributes it is 300, and the fade is loaded as
        // an AlphaAnimation of that same length.
        assertEquals(450, (int) ReflectionHelpers.<Integer>getField(panel, "duration"));
        SlidingPanel plain = new SlidingPanel(context, null);
        assertEquals(300, (int) ReflectionHelpers.<Integer>getField(plain, "duration"));
        Animation fade = ReflectionHelpers.getField(plain, "fadeAnimation");
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(300, fade.getDuration());

        Parcel first = Parcel.obtain();
        // laid out as SavedState writes itself: the view's base state, then the value
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(first, 0);
        first.writeInt(42);
        first.setDataPosition(0);
        // Reading, writing and reading again checks that writeToParcel puts the value where the
        // creator reads it: 42 in, 42 out.
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(first);
        Parcel second = Parcel.obtain();
        state.writeToParcel(second, 0);
        second.setDataPosition(0);
        assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(second).savedValue);
    }

    @Test
    public void maxTextureSizeLayoutRecordsLimitsFromTheFirstHardwareDrawOnly() {
        // The limits are static and shared across tests, so their starting values are saved to
        // show that software drawing leaves them unchanged.
        int width = BitmapLimits.maxWidth;
        int height = BitmapLimits.maxHeight;
        FrameLayout software = sized(withChild(new MaxTextureSizeLinearLayout(context, null)), 50, 50);
        software.draw(new TestCanvas(false, 0));
        // Only the first draw counts: it was a software canvas, so this later hardware draw
        // records nothing.
        software.draw(new TestCanvas(true, 1024)); // the one pass went to the software canvas
        assertEquals(width, BitmapLimits.maxWidth);
        assertEquals(height, BitmapLimits.maxHeight);

        FrameLayout hardware = sized(withChild(new MaxTextureSizeLinearLayout(context, null)), 50, 50);
        // On a fresh layout the first hardware draw records width 4096 and height 2 x 4096 = 8192,
        // as TestCanvas reports them; the later 16384 draw is ignored.
        hardware.draw(new TestCanvas(true, 4096));
        hardware.draw(new TestCanvas(true, 16384));
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(8192, BitmapLimits.maxHeight);
    }

    @Test
    public void selectiveDividerOffsetsHeaderFirstMiddleAndLastAndRefusesOtherOrientations() {
        // mdpi: padding and edge offset 16, divider 1
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@drawable/abc_list_divider_material").build();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Rows are 10 pixels high, so with top offsets 0, 33, 17, 0 and 17 the last row starts at
        // 10+33+10+17+10+0+10+17 = 107.
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, attrs, LinearLayoutManager.VERTICAL));
        // The divider flags are true, true, true, false, true; the first row gets no offsets even
        // though its flag is true.
        list.setAdapter(new Rows(true, true, true, false, true));
        sized(list, 100, 1000);

        StringBuilder offsets = new StringBuilder();
        RecyclerView.LayoutManager rows = list.getLayoutManager();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            offsets.append(rows.getTopDecorationHeight(row) + "/" + rows.getBottomDecorationHeight(row) + " ");
        }
        // header, first with divider, middle with, middle without, last with
        assertEquals("0/0 33/0 17/0 0/0 17/16 ", offsets.toString());
        list.draw(new TestCanvas(false, 0));
        // the last one drawn: in the gap reserved before the last row, which starts at 107
        assertEquals(new Rect(0, 106, 100, 107), ReflectionHelpers.<Drawable>getField(list.getItemDecorationAt(0), "divider").getBounds());

        // An orientation of 2, neither HORIZONTAL (0) nor VERTICAL (1), throws.
        assertThrows(IllegalArgumentException.class,
                () -> new SelectiveDividerItemDecoration(context, attrs, 2));
    }

    @Test
    public void glideBuiltFromTheManifestModuleDecodesArgb8888() {
        Glide glide = Glide.get(context);
        // The module declared in the manifest is expected to set Glide's decode format to
        // ARGB_8888, read here by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    @Test
    public void audioFocusHandlerMapsEachFocusChangeItRegisteredFor() {
        final List<String> heard = new ArrayList<>();
        AudioFocusHandler handler = new AudioFocusHandler(context, new PlaybackListener() {
            @Override
            public void onStateChanged(boolean isPlaying) {
                heard.add("state " + isPlaying);
            }

            @Override
            public void onFinished() {
                heard.add("finished");
            }
        });
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(handler.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // The listener is taken from the shadow's last focus request, so focus changes can be
        // delivered to it directly.
        AudioManager.OnAudioFocusChangeListener registered = shadowOf(audio).getLastAudioFocusRequest().listener;
        for (int change : new int[] {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT}) {
            registered.onAudioFocusChange(change);
        }
        // The five changes, delivered in order, must produce exactly these four calls.
        assertEquals(Arrays.asList("state true", "state false", "state false", "finished"), heard);

        // When the next request fails, requestFocus returns false.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(handler.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
    }

    @Test
    public void hasFlagTestsTheEightBit() {
        // 12 has the 8 bit set and 4 does not.
        assertTrue(Flags.hasFlag(12));
        assertFalse(Flags.hasFlag(4));
    }

    @Test
    public void itemArrayEqualityIgnoresCapacityAndToStringListsTheSlots() {
        ItemArray small = new ItemArray(2);
        ItemArray large = new ItemArray(50);
        // Two empty arrays of different capacity are equal and hash alike.
        assertEquals(small, large);
        assertEquals(small.hashCode(), large.hashCode());
        assertNotEquals(small, null);
        // An object of another ArrayMarker type is not equal.
        assertNotEquals(small, new ArrayMarker() { });
        assertEquals(ItemArray.class.getName() + "{}", small.toString());

        // Nothing in the app fills an ItemArray yet, so its two slots are set directly.
        ArrayElement x = new ArrayElement() {
            @Override
            public String toString() {
                return "x";
            }
        };
        fill(small, x, null);
        assertNotEquals(small, large);
        // toString lists each slot as index:value, including null slots.
        assertEquals(ItemArray.class.getName() + "{0:x, 1:null}", small.toString());
        fill(large, x, null);
        // Once both hold the same slots they are equal again, with equal hashes.
        assertEquals(small, large);
        assertEquals(small.hashCode(), large.hashCode());
    }

    /**
     * Sets the backing array and the size together, so the array holds exactly the given slots.
     */
    private static void fill(ItemArray array, ArrayElement... items) {
        ReflectionHelpers.setField(array, "items", items);
        ReflectionHelpers.setField(array, "size", items.length);
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static MotionEvent touch(int action, int y) {
        // A single-pointer event at x 10 and the given y, with zero times and no meta state.
        return MotionEvent.obtain(0, 0, action, 10, y, 0);
    }

    private FrameLayout withChild(View child) {
        FrameLayout parent = new FrameLayout(context);
        parent.addView(child);
        return parent;
    }

    private static <V extends View> V sized(V view, int width, int height) {
        // Exact measure specs force the given size, and layout then places the view at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** Records the rectangles drawn on it; says whether it is hardware-accelerated. */
    private static final class TestCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();
        private final boolean hardware;
        private final int maxSize;

        TestCanvas(boolean hardware, int maxSize) {
            this.hardware = hardware;
            this.maxSize = maxSize;
        }

        @Override
        public boolean isHardwareAccelerated() {
            return hardware;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return maxSize;
        }

        @Override
        public int getMaximumBitmapHeight() {
            // The height limit is twice the width limit, so a test can tell which limit was
            // recorded where.
            return maxSize * 2;
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            // A copy is kept, since the Rect passed in belongs to the caller.
            rects.add(new Rect(r));
        }
    }

    /** A parent that takes every downward pre-scroll, as a collapsing header would. */
    private static final class ScrollParent extends FrameLayout implements NestedScrollingParent {
        final List<String> calls = new ArrayList<>();

        ScrollParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start " + axes);
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("pre " + dy);
            // Only positive dy is taken, and in full; the parent also moves the child up by that
            // amount, which the shift test reads back.
            if (dy > 0) {
                consumed[1] = dy;
                target.offsetTopAndBottom(-dy);
            }
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    /** The web view's engine, as far as touches go: records the y of each event it gets. */
    public static final class Touches {
        final List<Integer> ys = new ArrayList<>();

        /**
         * The web view asks its provider for a view delegate, and a proxy over this object sends
         * onTouchEvent here.
         */
        public WebViewProvider.ViewDelegate getViewDelegate() {
            return ReflectionHelpers.createDelegatingProxy(WebViewProvider.ViewDelegate.class, this);
        }

        public boolean onTouchEvent(MotionEvent event) {
            ys.add((int) event.getY());
            // Returning true tells the view that the engine handled the event.
            return true;
        }
    }

    private static final class Row extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerProvider {
        boolean divider;

        Row(View view) {
            super(view);
            // Every row is 10 pixels high, and the divider test's expected positions build on
            // this.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        }

        @Override
        public boolean shouldDrawDivider() {
            return divider;
        }
    }

    private static final class Rows extends RecyclerView.Adapter<Row> {
        private final boolean[] dividers;

        Rows(boolean... dividers) {
            this.dividers = dividers;
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(new View(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            // The flag is set on bind, so the decoration reads each row's choice through its
            // holder.
            row.divider = dividers[position];
        }

        @Override
        public int getItemCount() {
            return dividers.length;
        }
    }
}

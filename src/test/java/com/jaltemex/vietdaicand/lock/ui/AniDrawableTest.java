/*
 * Checks AniDrawable's cross-fade over time with fake layers that record their name and alpha each
 * time they are drawn, while the clock is moved by hand through ShadowSystemClock. Each drawAfter
 * call moves the clock, draws once and returns what was drawn during that one draw.
 */
package com.jaltemex.vietdaicand.lock.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AniDrawableTest {
    /**
     * Shared by all layers, so one list shows the draw order across layers.
     */
    private final List<String> drawn = new ArrayList<>();

    /** Writes down its name and alpha each time it is drawn. */
    private class Layer extends Drawable {
        private final String name;
        /**
         * Starts at full alpha, so a layer drawn without a setAlpha call records 255.
         */
        private int alpha = 255;

        Layer(String name) {
            this.name = name;
        }

        @Override
        public void draw(Canvas canvas) {
            drawn.add(name + alpha);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Clears after the clock moves and returns a copy, so a result is not changed by later draws.
     */
    private List<String> drawAfter(AniDrawable drawable, long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        drawn.clear();
        drawable.draw(new Canvas());
        return new ArrayList<>(drawn);
    }

    @Test
    public void layersCrossFadeInALoop() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        AniDrawable drawable = new AniDrawable(new Drawable[]{new Layer("a"), new Layer("b")});
        // Draws come at 0, 100, 250, 350, 350 and 600 ms after this call; mid-fade, the outgoing
        // layer is drawn once at 255 and then at 128 with the incoming one at 127.
        drawable.startTransition(100, 200);
        assertEquals(List.of("a255"), drawAfter(drawable, 0));
        assertEquals(List.of("a255"), drawAfter(drawable, 100));
        assertEquals(List.of("a255", "a128", "b127"), drawAfter(drawable, 150));
        assertEquals(List.of("b255"), drawAfter(drawable, 100));
        assertEquals(List.of("b255"), drawAfter(drawable, 0));
        // The second fade goes from b back to a, so the two layers run in a loop.
        assertEquals(List.of("b255", "b128", "a127"), drawAfter(drawable, 250));

        // With one layer, a draw at 350 ms records one entry at full alpha and nothing is faded.
        AniDrawable single = new AniDrawable(new Drawable[]{new Layer("c")});
        single.startTransition(100, 200);
        drawAfter(single, 0);
        assertEquals(List.of("c255"), drawAfter(single, 350));
    }
}

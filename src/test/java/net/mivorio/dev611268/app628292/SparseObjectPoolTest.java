/*
 * Pins down SparseObjectPool's placement rules with a pool of StringBuilders that logs every
 * element it creates and recycles. A window within the dense limit gives each position its own
 * element. Past the limit, positions share slots by position modulo the slot count, and an element
 * is recycled when another position takes over its slot. Growing the window rehashes elements that
 * are already placed.
 */
package net.mivorio.dev611268.app628292;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SparseObjectPoolTest {

    /** A caller's pool of StringBuilders, recording what it creates and recycles. */
    static class Pool extends SparseObjectPool<StringBuilder> {
        final List<StringBuilder> created = new ArrayList<>();
        final List<StringBuilder> recycled = new ArrayList<>();

        Pool(int growStep, int denseLimit) {
            super(growStep, denseLimit);
        }

        @Override
        protected StringBuilder createElement() {
            StringBuilder element = new StringBuilder();
            created.add(element);
            return element;
        }

        @Override
        protected StringBuilder[] newElementArray(int length) {
            return new StringBuilder[length];
        }

        @Override
        protected void recycleElement(StringBuilder element) {
            recycled.add(element);
        }
    }

    @Test
    public void densePoolGivesEachPositionItsOwnElement() {
        Pool pool = new Pool(8, 100);
        // 20 is within the dense limit of 100, so positions 0 and 19 get separate elements and
        // nothing is recycled.
        pool.setWindow(4, 20);
        StringBuilder first = pool.getElement(0);
        StringBuilder last = pool.getElement(19);
        assertSame(first, pool.getElement(0));
        assertSame(last, pool.getElement(19));
        assertEquals(2, pool.created.size());
        assertEquals(0, pool.recycled.size());
    }

    @Test
    public void sparsePoolReusesSlotByPositionModuloLength() {
        Pool pool = new Pool(8, 10);
        // 100 exceeds the limit of 10. A window of 4 with growStep 8 leaves 8 slots, so 11 mod 8 =
        // 3 lands on position 3's slot.
        pool.setWindow(4, 100);
        StringBuilder three = pool.getElement(3);
        assertSame(three, pool.getElement(3));
        assertEquals(0, pool.recycled.size());
        // The element moves to position 11 through recycleElement rather than a new createElement.
        assertSame(three, pool.getElement(11));
        assertEquals(1, pool.recycled.size());
        assertSame(three, pool.getElement(11));
        assertEquals(1, pool.recycled.size());
        assertEquals(1, pool.created.size());
    }

    @Test
    public void largerWindowRehashesPlacedElements() {
        Pool pool = new Pool(8, 10);
        pool.setWindow(16, 100);
        StringBuilder thirty = pool.getElement(30);
        pool.setWindow(20, 100);
        // Growing the window from 16 to 20 keeps position 30's element without recycling it.
        assertSame(thirty, pool.getElement(30));
        assertEquals(0, pool.recycled.size());
        // 24 slots now: position 6 shares the slot of 30, so it takes that element over.
        assertSame(thirty, pool.getElement(6));
        assertEquals(1, pool.recycled.size());
    }

    @Test
    public void getElementBeforeAnyWindowServesEveryPosition() {
        Pool pool = new Pool(8, 10);
        // With no setWindow call, the pool still hands out elements and returns the same one for a
        // repeated position.
        StringBuilder three = pool.getElement(3);
        assertSame(three, pool.getElement(3));
        assertNotNull(pool.getElement(30));
    }
}

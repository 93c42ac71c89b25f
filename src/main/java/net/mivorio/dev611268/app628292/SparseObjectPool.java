package net.mivorio.dev611268.app628292;

import java.util.Arrays;

/**
 * Keeps elements either in a dense array indexed directly by position, or in a smaller array whose
 * slots are reused by position modulo its length, with positions recording each slot's position
 * and -1 for none.
 */
public abstract class SparseObjectPool<E> {
    private int growStep;
    private int denseLimit;

    private E[] elements;
    private int[] positions;

    // Unbounded until setWindow gives it, so an early getElement gets a sparse pool.
    private int globalSize = Integer.MAX_VALUE;

    public SparseObjectPool(int growStep, int denseLimit) {
        this.growStep = growStep;
        this.denseLimit = denseLimit;
    }

    protected abstract E createElement();

    /**
     * Needed because Java cannot create an array of the generic type E directly.
     */
    protected abstract E[] newElementArray(int length);

    protected abstract void recycleElement(E element);

    public final void setWindow(int windowSize, int globalSize) {
        // A possible elements array rebuild only makes sense when the elements
        // array has been allocated.
        if ((elements != null) && (windowSize > elements.length)) {
            // Rounds up to the next multiple of growStep strictly above windowSize: with growStep
            // 8, windowSize 20 gives 24 and windowSize 16 also gives 24.
            int newLength = growStep * ((windowSize / growStep) + 1);

            if (positions != null) {
                // Both arrays are created with the same length, so a longer positions array means
                // they went out of step.
                if ((elements == null) || (elements.length < positions.length)) {
                    throw new IllegalStateException("positions.length > elements.length");
                }
                // Resize elements and positions array
                E[] newElements = newElementArray(newLength);
                int[] newPositions = new int[newLength];

                Arrays.fill(newPositions, -1);

                for (int n = 0; n < positions.length; ++n) {
                    int position = positions[n];
                    if (position != -1) {
                        // Entries are rehashed against the new length, e.g. position 30 moves to
                        // index 6 when newLength is 24.
                        int index = position % newLength;
                        newElements[index] = elements[n];
                        newPositions[index] = position;
                    }
                    // Elements without a position are recycled.
                    else if (elements[n] != null) recycleElement(elements[n]);
                }
                elements = newElements;
                positions = newPositions;
            }
            // No positions array: the pool is dense, so the elements are copied over.
            else if (elements != null) {
                E[] newElements = newElementArray(newLength);
                System.arraycopy(elements, 0, newElements, 0, elements.length);
                elements = newElements;
            }
        }

        // Create elements array if needed...
        //
        if (elements == null) {
            // A global size within the dense limit gets a dense array of that size
            // without any positions array.
            if (globalSize <= denseLimit) {
                elements = newElementArray(globalSize);
                positions = null;
            }
            // ... otherwise a sparse array with positions is used.
            else {
                // In any case, the new windows size must be at least the size of the grow step.
                int newWindowSize = Math.max(windowSize, growStep);
                elements = newElementArray(newWindowSize);
                positions = new int[newWindowSize];
                for (int n = 0; n < positions.length; ++n) positions[n] = -1;
            }
        }

        this.globalSize = globalSize;
    }

    public final E getElement(int position) {
        // Ensure that the elements array is big enough.
        setWindow((elements != null ? elements.length : growStep), globalSize);


        if (elements != null) {
            // Case 1) The elements array holds enough pool items anyways,
            //         so the position indexes the array directly.
            //
            if (elements.length >= this.globalSize) {
                if (elements[position] == null) {
                    elements[position] = createElement();
                }
                return elements[position];
            }
            // Case 2) Sparse: slots are reused by position modulo the array length.
            else {
                // For example, position 19 in an 8-slot array uses index 3.
                int index = position % elements.length;

                if (elements[index] != null) {
                    if ((positions == null) || (positions[index] != position)) {
                        recycleElement(elements[index]);
                    }
                } else {
                    elements[index] = createElement();
                }
                if (positions != null) positions[index] = position;
                return elements[index];
            }
        }

        return null;
    }
}

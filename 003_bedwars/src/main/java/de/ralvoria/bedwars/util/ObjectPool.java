package de.ralvoria.bedwars.util;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Pool objects to save performance
 */
public abstract class ObjectPool<T extends ObjectPool.Poolable> {
    private final Queue<T> pool;

    public ObjectPool(){
        this(16);
    }

    /**
     * create() runs from this constructor, before subclass fields are assigned. The probe instance
     * is discarded, so initialCapacity - 1 objects are prefilled, 15 for the default of 16.
     */
    public ObjectPool(int initialCapacity){
        final Object instanced = create();
        if (!(instanced instanceof Poolable))
            throw new UnsupportedOperationException("Generic does not implement Upcycleable");
        this.pool = new ArrayDeque<>(initialCapacity);
        this.fill(initialCapacity - 1);
    }

    /**
     * Create a new instance of the object
     *
     * @return New object
     */
    public abstract T create();

    private synchronized void fill(int loadBalance){
        for (int i = 0; i < loadBalance; i++) {
            final T element = this.create();

            this.pool.add(element);
        }
    }

    /**
     * Gets an instance from the pool
     *
     * @return Object from the pool
     */
    public synchronized T acquire(){
        // An empty pool creates a fresh instance instead of waiting. The pool has no upper bound.
        T element = this.pool.poll();
        if (element == null)
            element = this.create();

        return element;
    }

    /**
     * Releases the instance back into the pool
     * <p>
     * By releasing the instance it has to be reset
     *
     * @param element Element to return to the pool
     */
    public synchronized void release(T element){
        // Reset happens before the element is queued, so acquire never hands out old state.
        // Releasing the same element twice queues it twice.
        element.reset();

        this.pool.add(element);
    }

    /**
     * Allows object to be released and reset
     */
    public interface Poolable {

        /**
         * Resets the internal state
         */
        void reset();
    }

}

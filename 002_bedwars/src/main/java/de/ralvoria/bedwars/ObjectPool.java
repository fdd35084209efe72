package de.ralvoria.bedwars;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Takes objects you never need again and allows reuse of the objects.
 *
 * @param <T> Type of object in pool
 */
public abstract class ObjectPool<T extends ObjectPool.Upcycleable> {
    private final Queue<T> pool;

    /**
     * Construct a pool with the default capacity of 16
     */
    public ObjectPool() {
        this(16);
    }

    /**
     * Construct a pool with prefilled capacity
     *
     * @param capacity initial capacity
     */
    public ObjectPool(int capacity) {
        // create() runs inside the constructor, before subclass fields are initialized. This first
        // instance only checks the erased type at runtime and is then discarded.
        T typeEnsuranceObj = create();
        if (!(typeEnsuranceObj instanceof Upcycleable))
            throw new UnsupportedOperationException("Generic does not implement Upcycleable");

        pool = new ArrayDeque<>(capacity);
        // The pool starts with capacity - 1 objects, so the default of 16 gives 15.
        fillPool(capacity - 1);
    }

    /**
     * Callback when needing a new instance
     *
     * @return instance
     */
    public abstract T create();

    private synchronized void fillPool(int fillUpTo) {
        for (int i = 0; i < fillUpTo; i++)
            pool.add(create());
    }

    /**
     * Acquires an object from the object pool
     *
     * @return acquired object
     */
    public synchronized T acquire() {
        // An empty pool never blocks; a fresh object is created instead.
        T t = pool.poll();
        return t != null ? t : create();
    }

    /**
     * Returns acquired object
     * @param t object to release
     */
    public synchronized void release(T t) {
        // The pool has no upper bound and does not check where t came from. Releasing the same
        // object twice queues it twice.
        t.reset();
        pool.add(t);
    }

    /**
     * This interface descibes the contract requiring you to be able to reset your state to factory settings when reused.
     */
    public interface Upcycleable {
        void reset();
    }
}

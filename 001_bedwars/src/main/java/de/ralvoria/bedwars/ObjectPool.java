/*
 * Recycles objects from create() through a synchronized queue: acquire takes a queued object or
 * builds a fresh one when the queue is empty, and release resets an object and queues it again.
 */
package de.ralvoria.bedwars;

import java.util.ArrayDeque;
import java.util.Queue;

public abstract class ObjectPool<T extends ObjectPool.Upcycleable> {

  private final Queue<T> pool;

  public ObjectPool(){
    this(16);
  }

  public ObjectPool(int capacity){
    // create() runs before subclass fields are initialized, and a null result throws.
    if(!(create() instanceof Upcycleable))
      throw new UnsupportedOperationException("Generic does not implement Upcycleable");

    pool = new ArrayDeque<>(capacity);

    prefill(capacity - 1);
  }

  public abstract T create();

  private synchronized void prefill(int count){
    for(int i=0; i < count; i++)
      pool.add(create());
  }

  public synchronized T acquire(){
    final T object = pool.poll();

    return object != null ? object : create();
  }

  public synchronized void release(T obj){
    obj.reset();
    pool.add(obj);
  }

  public interface Upcycleable {
    void reset();
  }
}

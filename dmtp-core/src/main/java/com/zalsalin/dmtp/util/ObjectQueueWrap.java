/*
 * Gives an untyped object queue a type parameter, so callers write and read T values without
 * casting.
 */
package com.zalsalin.dmtp.util;

import com.zalsalin.util.ObjectQueue;

/**
 * Typed wrapper around an {@link ObjectQueue}.
 */
public class ObjectQueueWrap<T>
{
    private final ObjectQueue delegate = new ObjectQueue();

    public T read(long timeout) throws InterruptedException
    {
        // The private delegate is fed only through write(T), so this unchecked cast matches what
        // was queued.
        @SuppressWarnings("unchecked")
        T result = (T) delegate.read(timeout);
        return result;
    }

    public void write(T object)
    {
        delegate.write(object);
    }
}

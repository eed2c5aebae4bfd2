package com.zalsalin.util;

import java.util.LinkedList;

/**
 * First-in, first-out queue of objects shared between threads: writers append, and a reader
 * waits for the oldest object up to a timeout.
 */
public class ObjectQueue
{
    private final LinkedList<Object> m_objects = new LinkedList<Object>();

    /**
     * Appends the object and wakes a waiting reader.
     */
    public synchronized void write(Object object)
    {
        m_objects.addLast(object);
        notifyAll();
    }

    /**
     * Returns the oldest object, waiting up to timeout milliseconds, or null when none came in time.
     */
    public synchronized Object read(long timeout) throws InterruptedException
    {
        long lDeadline = System.currentTimeMillis() + timeout;
        while (m_objects.isEmpty()) {
            long lRemain = lDeadline - System.currentTimeMillis();
            if (lRemain <= 0) {
                return null;
            }
            wait(lRemain);
        }
        return m_objects.removeFirst();
    }
}

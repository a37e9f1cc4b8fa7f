/*
 * A thread-safe set of listeners. ForEach walks a snapshot, so a listener may add or remove itself
 * (or others) while it is being called; a listener added twice is held once.
 */
package com.obvovel.adsystem;

import java.util.concurrent.CopyOnWriteArraySet;

public class Delegates<T> {
    public interface Action<T> {
        void perform(T listener);
    }

    private final CopyOnWriteArraySet<T> listeners = new CopyOnWriteArraySet<>();

    public void Add(T listener) {
        listeners.add(listener);
    }

    public void Remove(T listener) {
        listeners.remove(listener);
    }

    /**
     * Calls the action for each listener held when the call starts, in the order they were added.
     */
    public void ForEach(Action<T> action) {
        for (T listener : listeners) {
            action.perform(listener);
        }
    }
}

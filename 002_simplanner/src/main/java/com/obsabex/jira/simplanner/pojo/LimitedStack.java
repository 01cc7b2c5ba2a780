/*
 * A stack capped at a fixed size that drops its oldest entry when full.
 */
package com.obsabex.jira.simplanner.pojo;

import java.util.Stack;

public class LimitedStack<T> extends Stack<T> {
    private static final long serialVersionUID = 7375391252720013185L;

    private final int maxSize;

    public LimitedStack(final int size) {
        this.maxSize = size;
    }

    @Override
    public synchronized T push(final T object) {
        // With a limit of 3 holding [a, b, c], pushing d removes a first, leaving [b, c, d].
        if (this.size() >= maxSize) {
            this.remove(0);
        }

        return super.push(object);
    }
}

// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<A> {
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> none() {
        return new Option<A>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }
}

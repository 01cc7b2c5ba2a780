// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/** The stand-in licence manager knows no licence, so every option it hands out is empty. */
public final class Option<A> {
    private Option() {
    }

    public static <A> Option<A> none() {
        return new Option<A>();
    }

    public boolean isDefined() {
        return false;
    }

    public A get() {
        throw new NoSuchElementException("none");
    }
}

package com.lt.plugin;

/** Stand-in for the host app's callback type. */
public interface c<A, B> {
    void callback(A a, B b);
}

/*
 * Wraps a key id string; toString returns that string unchanged.
 */
package com.cysavik.valentino;

public class Kid {
    private String uuid;

    public Kid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid;
    }
}

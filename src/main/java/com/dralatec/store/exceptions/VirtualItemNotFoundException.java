package com.dralatec.store.exceptions;

/**
 * Thrown when no store item has the asked item id.
 */
public class VirtualItemNotFoundException extends Exception {

    public VirtualItemNotFoundException(String itemId) {
        super("Virtual item was not found: " + itemId);
    }
}

/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.dralatec.store.storefront.events;

public class SFOpeningStoreEvent {
}

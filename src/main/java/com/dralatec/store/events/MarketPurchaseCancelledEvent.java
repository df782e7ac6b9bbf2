package com.dralatec.store.events;

public class MarketPurchaseCancelledEvent {
}

package com.dralatec.store.events;

public class HighwayBalanceSyncStartedEvent {
}

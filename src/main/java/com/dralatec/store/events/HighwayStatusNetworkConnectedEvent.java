package com.dralatec.store.events;

public class HighwayStatusNetworkConnectedEvent {
}

package com.dralatec.store.events;

public class HighwayAssetsSyncFinishedEvent {
}

package com.dralatec.store.hotlanes;

import com.dralatec.store.HighwayConfig;

/**
 * This class holds all configuration for Hotlanes service.
 */
public class HotlanesConfig {

    /** Assets and Metadata */

    public static final String HOTLANES_URL = HighwayConfig.getHighwayUrl() + "hotlanes";

    /**
     * The Root Folder to operate on.
     */
    public static final String ROOT_FOLDER_NAME = "dralatec";

    /** Key Metadata Consts - that are kept locally about assets. */

    public static final String KEY_ASSETS_UPDATE = "assets_last_update";
    /**
     * Keys of local metadata about when assets and metadata were last updated.
     */
    public static final String KEY_METADATA_UPDATE = "metadata_last_update";
}

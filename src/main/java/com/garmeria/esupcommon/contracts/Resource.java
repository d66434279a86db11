package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * A node of the security service's resource tree (see ResourceUtils.createResource).
 */
public class Resource {
    private UUID GUID;
    private String Name;
    private String ResourcePath;

    public UUID getGUID() {
        return GUID;
    }

    public String getName() {
        return Name;
    }

    public String getResourcePath() {
        return ResourcePath;
    }
}

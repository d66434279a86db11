/*
 * Holds one group of a user, its GUID and name; only the GUID has a getter.
 */
package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * Element type of User.Groups.
 */
public class UserGroup {
    private UUID GUID;
    private String Name;

    public UUID getGUID() {
        return GUID;
    }
}

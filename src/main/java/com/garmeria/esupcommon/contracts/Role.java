package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * Element type of User.Roles; its fields are kept so the user JSON survives a round trip.
 */
public class Role {
    private UUID GUID;
    private String Name;
}

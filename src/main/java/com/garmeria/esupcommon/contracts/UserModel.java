/*
 * Holds the optional search fields of a user query; it has setters only, so nothing reads the
 * values back except serialization into the request.
 */
package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * Search filter for SearchUsersPaging. Fields left null are omitted from the request.
 */
public class UserModel {
    private String DeviceID;
    private String UserName;
    private String FirstName;
    private String LastName;
    private UUID GUID;

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public void setGUID(UUID GUID) {
        this.GUID = GUID;
    }
}

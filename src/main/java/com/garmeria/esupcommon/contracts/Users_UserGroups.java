package com.garmeria.esupcommon.contracts;

/**
 * Element type of a User list that the app carries along but never reads.
 */
public class Users_UserGroups {
}

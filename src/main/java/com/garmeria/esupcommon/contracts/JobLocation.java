/*
 * Describes one job location as a mutable bean: position, office contact details, allowed domains,
 * a manager reference and the users tied to it. Every accessor reads or writes its field directly
 * with no checks or copies, so each value stays null until it is set. TrackingLocation builds one
 * of these from only a name and a comma-joined domain string when it turns a location report into
 * a User.
 */
package com.garmeria.esupcommon.contracts;

import java.util.List;
import java.util.UUID;

public class JobLocation
{
    /**
     * TrackingLocation fills this with its comma-joined domain list; nothing here splits or checks
     * the string.
     */
    private String AllowDomains;
    /**
     * Altitude, latitude and longitude are kept as text, so callers must parse them before any
     * numeric use.
     */
    private String Altitude;
    /**
     * The getter hands back this same array, so a caller that changes its bytes changes this
     * object too.
     */
    private byte[] Arm;
    private String CI_City;
    private String City;
    /**
     * GUID is text while ManagerUserGuid is a UUID, so comparing the two needs a conversion first.
     */
    private String GUID;
    private String Latitude;
    private String Longitude;
    private String ManagerUserFullName;
    private UUID ManagerUserGuid;
    private String Name;
    private String NosaziCode;
    private String OfficeAddress;
    private String OfficeFax;
    private String OfficeName;
    private String OfficeTel;
    /**
     * Both lists are stored by reference as given, so a caller that later edits its list also
     * edits this location's list.
     */
    private List<User> Users;
    private List<Users_JobLocations> Users_JobLocations;
    private String SecurityServiceAddress;
    private String WKT;

    public String getAllowDomains()
    {
        return AllowDomains;
    }

    public void setAllowDomains(String allowDomains)
    {
        AllowDomains = allowDomains;
    }

    public String getAltitude()
    {
        return Altitude;
    }

    public void setAltitude(String altitude)
    {
        Altitude = altitude;
    }

    public byte[] getArm()
    {
        return Arm;
    }

    public void setArm(byte[] arm)
    {
        Arm = arm;
    }

    public String getCI_City()
    {
        return CI_City;
    }

    public void setCI_City(String ciCity)
    {
        CI_City = ciCity;
    }

    public String getCity()
    {
        return City;
    }

    public void setCity(String city)
    {
        City = city;
    }

    public String getGUID()
    {
        return GUID;
    }

    public void setGUID(String guid)
    {
        GUID = guid;
    }

    public String getLatitude()
    {
        return Latitude;
    }

    public void setLatitude(String latitude)
    {
        Latitude = latitude;
    }

    public String getLongitude()
    {
        return Longitude;
    }

    public void setLongitude(String longitude)
    {
        Longitude = longitude;
    }

    public String getManagerUserFullName() {
        return ManagerUserFullName;
    }

    public void setManagerUserFullName(String managerUserFullName) {
        ManagerUserFullName = managerUserFullName;
    }

    public UUID getManagerUserGuid() {
        return ManagerUserGuid;
    }

    public void setManagerUserGuid(UUID managerUserGuid) {
        ManagerUserGuid = managerUserGuid;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getOfficeAddress()
    {
        return OfficeAddress;
    }

    public void setOfficeAddress(String officeAddress)
    {
        OfficeAddress = officeAddress;
    }

    public String getOfficeFax()
    {
        return OfficeFax;
    }

    public void setOfficeFax(String officeFax)
    {
        OfficeFax = officeFax;
    }

    public String getOfficeName()
    {
        return OfficeName;
    }

    public void setOfficeName(String officeName)
    {
        OfficeName = officeName;
    }

    public String getOfficeTel()
    {
        return OfficeTel;
    }

    public void setOfficeTel(String officeTel)
    {
        OfficeTel = officeTel;
    }

    public List<User> getUsers()
    {
        return Users;
    }

    public void setUsers(List<User> users)
    {
        Users = users;
    }

    /**
     * The qualified type name means the same class as the field's element type, even though the
     * field shares that name.
     */
    public List<com.garmeria.esupcommon.contracts.Users_JobLocations> getUsers_JobLocations()
    {
        return Users_JobLocations;
    }

    public void setUsers_JobLocations(List<com.garmeria.esupcommon.contracts.Users_JobLocations> users_JobLocations)
    {
        Users_JobLocations = users_JobLocations;
    }

    public String getNosaziCode() {
        return NosaziCode;
    }

    public void setNosaziCode(String nosaziCode) {
        NosaziCode = nosaziCode;
    }

    public String getSecurityServiceAddress() {
        return SecurityServiceAddress;
    }

    public void setSecurityServiceAddress(String securityServiceAddress) {
        SecurityServiceAddress = securityServiceAddress;
    }

    public String getWKT() {
        return WKT;
    }

    /**
     * The parameter hides the field, so the assignment has to go through this.
     */
    public void setWKT(String WKT) {
        this.WKT = WKT;
    }
}

/*
 * Models one location report: where and when it was made, which device and user sent it, the
 * user's job location and allowed domains, and the sending app's name and version. Equality and
 * hashing rest on Id alone. Helpers build display names and a user-device topic id, test app and
 * domain access against Permission and User objects, and convert between a report and a User, with
 * domains passed as one comma-joined string in both directions.
 */
package com.garmeria.esupcommon.contracts;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class TrackingLocation {

    private Date CreationDateTime;
    private String DeviceId;
    private UUID Id;
    private double Lat, Lng;
    private TrackingLocationData Data;
    private String Topic;
    private UUID UserId;
    private String UserName;
    private String AllowDomains;
    private String FirstName;
    private String JobLocationName;
    private String LastName;
    @Expose(serialize = false, deserialize = false)
    private boolean isLive;
    private UUID LocationId;
    private String Mobile;

    public static class TrackingLocationData {

        private String AppName;
        private String AppVersion;

        public String getAppName() {
            return AppName;
        }

        public void setAppName(String appName) {
            AppName = appName;
        }

        public String getAppVersion() {
            return AppVersion;
        }

        public void setAppVersion(String appVersion) {
            AppVersion = appVersion;
        }
    }

    @Override
    public int hashCode() {
        // A null Id hashes to 0, which agrees with equals, where two reports with null Ids count
        // as equal.
        return Id == null ? 0 : Id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!TrackingLocation.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        TrackingLocation other = (TrackingLocation) obj;

        return Objects.equals(this.Id, other.Id);
    }

    public String getUserFullName() {
        // Null parts print as the text null; first name A, last name B and user name u1 give A B
        // (u1).
        return getFirstName() + " " + getLastName() + " (" + getUserName() + ")";
    }

    public String getUserFullName2() {
        return getLastName() + " " + getFirstName();
    }

    public boolean hasAppPermission(List<Permission> permissions) {
        // With no app data or an empty app name nothing can match, so the result is false without
        // reading the permissions.
        if (Data == null || TextUtils.isEmpty(Data.getAppName()))
            return false;

        // Access is granted by the first permission whose resource path equals
        // Constants.RESOURCE_ID_TRACKING_APPS in string form and whose resource name equals this
        // app's name; an empty list gives false, and a null list throws NullPointerException.
        for (Permission permission : permissions) {
            if (Constants.RESOURCE_ID_TRACKING_APPS.toString().equals(permission.getResource().getResourcePath()) && Data.getAppName().equals(permission.getResource().getName()))
                return true;
        }

        return false;
    }

    public List<String> getAllowDomainsList() {
        String domains = AllowDomains;
        if (TextUtils.isEmpty(domains))
            domains = "";
        // split drops trailing empty entries but trims nothing: a,b, gives a and b, 'a, b' keeps
        // the space before b, and an empty string gives one empty entry rather than an empty list;
        // the returned list is fixed-size.
        return Arrays.asList(domains.split(","));
    }

    public boolean hasDomainPermission(User user) {
        List<String> allowDomain = getAllowDomainsList();

        // The list always has at least one entry, so hasDomainAccess is still called once, with
        // the empty entry, when no domains are set.
        for (String d : allowDomain) {
            if (user.hasDomainAccess(d))
                return true;
        }

        return false;
    }

    public boolean isInDomains(List<String> domains) {
        // A null list gives false; otherwise a single exact, case-sensitive match between the two
        // lists is enough.
        if (domains != null) {
            List<String> allowDomains = getAllowDomainsList();

            for (String d : domains) {
                if (allowDomains.contains(d))
                    return true;
            }
        }

        return false;
    }

    public String getPersianDateTime() {
        // Returns null rather than an empty string when no creation time is set, so callers must
        // check before displaying it.
        if (getCreationDateTime() != null)
            return Utils.getPersianDateTime(getCreationDateTime());
        else
            return null;
    }

    public String getTopicId() {
        // A null UserId or DeviceId appears as the text null, as in null_dev1; the Topic field is
        // not used here.
        return UserId + "_" + DeviceId;
    }

    public User getUser() {
        // Each call builds a fresh User from this report's fields; the job location and the link
        // carry the same name and domain string, and the link is marked active.
        JobLocation jobLoc = new JobLocation();
        jobLoc.setName(getJobLocationName());
        jobLoc.setAllowDomains(getAllowDomains());

        Users_JobLocations userJobLoc = new Users_JobLocations();
        userJobLoc.setUserGUID(getUserId());
        userJobLoc.setJobLocationName(getJobLocationName());
        userJobLoc.setAllowDomains(getAllowDomains());
        userJobLoc.setIsActive(true);

        User user = new User();
        user.setGUID(getUserId());
        user.setUserName(getUserName());
        user.setFirstName(getFirstName());
        user.setLastName(getLastName());
        user.setJobLocations(jobLoc);
        user.setUsers_JobLocations(Collections.singletonList(userJobLoc));

        return user;
    }

    public void setUser(User user) {
        // A null user leaves every field unchanged; otherwise the domains are comma-joined so
        // getAllowDomainsList can split them back.
        if (user != null) {
            setJobLocationName(user.getJobName());
            setAllowDomains(TextUtils.join(",", user.getDomains()));
            setUserId(user.getGUID());
            setUserName(user.getUserName());
            setFirstName(user.getFirstName());
            setLastName(user.getLastName());
        }
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public Date getCreationDateTime() {
        return CreationDateTime;
    }

    public void setCreationDateTime(Date creationDateTime) {
        CreationDateTime = creationDateTime;
    }

    public TrackingLocationData getData() {
        return Data;
    }

    public void setData(TrackingLocationData data) {
        Data = data;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public UUID getId() {
        return Id;
    }

    public void setId(UUID id) {
        Id = id;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double lng) {
        Lng = lng;
    }

    public String getTopic() {
        return Topic;
    }

    public void setTopic(String topic) {
        Topic = topic;
    }

    public UUID getUserId() {
        return UserId;
    }

    public void setUserId(UUID userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getAllowDomains() {
        return AllowDomains;
    }

    public void setAllowDomains(String allowDomains) {
        AllowDomains = allowDomains;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getJobLocationName() {
        return JobLocationName;
    }

    public void setJobLocationName(String jobLocationName) {
        JobLocationName = jobLocationName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public UUID getLocationId() {
        return LocationId;
    }

    public void setLocationId(UUID locationId) {
        LocationId = locationId;
    }

    public boolean getIsLive() {
        return isLive;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }
}

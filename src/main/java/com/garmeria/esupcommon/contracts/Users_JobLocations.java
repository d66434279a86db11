/*
 * Records one link between a user and a job location, holding its access limits, active flag and
 * period as a plain bean of private fields, each followed by its getter and setter.
 * User.getDomains reads only IsActive and AllowDomains from each link. User.getJobName reads only
 * the JobLocation object, so the other fields carry data without affecting those results.
 */
package com.garmeria.esupcommon.contracts;

import java.util.Date;
import java.util.UUID;

public class Users_JobLocations
{
    /**
     * Comma-separated host names. User.getDomains splits this only when IsActive is true, drops
     * empty pieces and keeps any spaces.
     */
    private String AllowDomains;

    public String getAllowDomains() {
        return AllowDomains;
    }

    public void setAllowDomains(String allowDomains) {
        this.AllowDomains = allowDomains;
    }
    private String AllowIP;

    public String getAllowIP() {
        return AllowIP;
    }

    public void setAllowIP(String allowIP) {
        this.AllowIP = allowIP;
    }
    private String CI_JobType;

    public String getCI_JobType() {
        return CI_JobType;
    }

    public void setCI_JobType(String CI_JobType) {
        this.CI_JobType = CI_JobType;
    }
    private String CI_JobTypeStr;

    public String getCI_JobTypeStr() {
        return CI_JobTypeStr;
    }

    public void setCI_JobTypeStr(String CI_JobTypeStr) {
        this.CI_JobTypeStr = CI_JobTypeStr;
    }
    private Date Date;

    public Date getDate() {
        return Date;
    }

    public void setDate(Date date) {
        this.Date = date;
    }
    /**
     * StartDate and EndDate are strings, unlike the Date field, and nothing in this class checks
     * their format or order.
     */
    private String EndDate;

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        this.EndDate = endDate;
    }
    private UUID GUID;

    public UUID getGUID() {
        return GUID;
    }

    public void setGUID(UUID GUID) {
        this.GUID = GUID;
    }
    /**
     * Gates only domain collection in User.getDomains; User.getJobName still uses the location of
     * an inactive link.
     */
    private boolean IsActive;

    public boolean getIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean isActive) {
        this.IsActive = isActive;
    }
    /**
     * User.getJobName uses this object's name; JobLocationName is not consulted there.
     */
    private JobLocation JobLocation;

    public JobLocation getJobLocation() {
        return JobLocation;
    }

    public void setJobLocation(JobLocation jobLocation) {
        this.JobLocation = jobLocation;
    }
    private String JobLocationGUID;

    public String getJobLocationGUID() {
        return JobLocationGUID;
    }

    public void setJobLocationGUID(String jobLocationGUID) {
        this.JobLocationGUID = jobLocationGUID;
    }
    private String JobLocationName;

    public String getJobLocationName() {
        return JobLocationName;
    }

    public void setJobLocationName(String jobLocationName) {
        this.JobLocationName = jobLocationName;
    }
    private String Post;

    public String getPost() {
        return Post;
    }

    public void setPost(String post) {
        this.Post = post;
    }
    private String StartDate;

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        this.StartDate = startDate;
    }
    /**
     * A back-reference to a user. If set to the user whose list holds this link, the two objects
     * refer to each other.
     */
    private User User;

    public User getUser() {
        return User;
    }

    public void setUser(User user) {
        this.User = user;
    }
    private UUID UserGUID;

    public UUID getUserGUID() {
        return UserGUID;
    }

    public void setUserGUID(UUID userGUID) {
        this.UserGUID = userGUID;
    }
}

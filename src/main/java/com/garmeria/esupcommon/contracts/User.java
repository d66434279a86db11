/*
 * Holds one user's account, profile, security flags and linked records as a plain data object,
 * with a getter and setter for each field. Identity rests on the GUID alone: equals and hashCode
 * both read only that field, so two instances with the same GUID act as the same key in sets and
 * maps, whatever their other fields hold. The derived methods build display names and pick a job
 * name from up to three sources. They also collect the allowed host names of the user's active
 * job-location links, and hasDomainAccess checks a single host against that collection.
 */
package com.garmeria.esupcommon.contracts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class User
{
    private String Address;
    private String BirthDate;
    private Date ChangePasswordDate;
    private String Comment;
    private List<ConditionField> ConditionFields;
    private Date CreateDate;
    private String Email;
    private Date EnableExpireDate;
    private boolean Enabled;
    private String Export;
    private String FirstName;
    /**
     * Sole basis for equals and hashCode. Changing it while the user sits in a HashSet, or serves
     * as a HashMap key, leaves the entry filed under the old hash.
     */
    private UUID GUID;
    private List<UserGroup> Groups;
    private String IdNumber;
    private int IncorrectPassCount;
    private boolean IsAdmin;
    private String JobLocation;
    /**
     * A single job-location object. When it is non-null, its name replaces the JobLocation string
     * in getJobName, even if that name is empty.
     */
    private com.garmeria.esupcommon.contracts.JobLocation JobLocations;
    private Date LastLoginDate;
    private String LastName;
    private Date LockOutExpireDate;
    private boolean Lockout;
    private List<Message> Messages;
    private List<Message> Messages1;
    private String Mobile;
    private boolean MustChangePassWord;
    private String NationalCode;
    private String Password;
    private List<Role> Roles;
    private int Sex;
    private String Tel;
    private int TimeOut;
    private String TokenSerial;
    private int UnReadMessageCount;
    private int UserCodeSara7;
    private byte[] UserHand;
    private byte[] UserImage;
    private String UserImage64;
    private boolean UserMustFaceDetectionSample;
    private boolean UserMustPic;
    private String UserName;
    private List<UserPermission> UserPermissions;
    private byte[] UserSignature;
    private byte UserType;
    /**
     * Link records read by getJobName and getDomains; null is treated as having no links.
     */
    private List<Users_JobLocations> Users_JobLocations;
    private List<Users_UserGroups> Users_UserGroups;
    private DateInfo dateInfo;

    @Override
    public int hashCode()
    {
        // A null GUID falls back to the hash of a UUID built from two zero halves, so every user
        // without a GUID shares one hash. This matches equals, which treats two null GUIDs as
        // equal. The long only ever holds int values, so the cast loses nothing.
        long result = new UUID(0, 0).hashCode();
        if (GUID != null)
            result = GUID.hashCode();
        return (int) result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        // isAssignableFrom accepts User and any subclass, so a subclass instance can equal a plain
        // User with the same GUID.
        if (!User.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final User other = (User) obj;
        // Objects.equals makes two null GUIDs equal and a null against a non-null GUID unequal.
        return Objects.equals(this.GUID, other.GUID);
    }

    public String getFullName()
    {
        // Null parts print as the text null through string concatenation. With first name Ann,
        // last name Lee and user name alee, the result is Ann Lee (alee).
        return getFirstName() + " " + getLastName() + " (" + getUserName() + ")";
    }

    public String getFullName2()
    {
        // Puts the last name first and leaves out the user name, so the same example gives Lee
        // Ann.
        return getLastName() + " " + getFirstName();
    }

    public String getJobName()
    {
        // Sources are tried in order: the JobLocation string first, then the JobLocations object,
        // which overrides the string whenever it is non-null, then the link list.
        String jobName = JobLocation;
        if (JobLocations != null)
        {
            jobName = JobLocations.getName();
        }
        if (Users_JobLocations != null) {
            // The loop runs only while the name is still null or empty, and stops at the first
            // link whose location yields a non-empty name. Links with a null location or an empty
            // name are passed over, and inactive links are not filtered out. If nothing matches,
            // the result can be null or empty.
            for (int i = 0; TextUtils.isEmpty(jobName) && i < Users_JobLocations.size(); i++) {
                    com.garmeria.esupcommon.contracts.JobLocation jobLocation = Users_JobLocations.get(i).getJobLocation();
                if (jobLocation != null) {
                    jobName = jobLocation.getName();
                }
            }
        }
        return jobName;
    }

    public List<String> getDomains()
    {
        // A new list is built on every call, so callers may change it without touching the user.
        List<String> domains = new ArrayList<>();
        if (Users_JobLocations != null) {
            for (Users_JobLocations link : Users_JobLocations) {
                // Inactive links, and links with null or empty AllowDomains, add nothing.
                if (link.getIsActive() && !TextUtils.isEmpty(link.getAllowDomains())) {
                    // Splitting on commas without trimming keeps spaces. For example, "a.com,
                    // b.com" yields "a.com" and " b.com" with a leading space, and the latter will
                    // not match "b.com" in hasDomainAccess.
                    String[] hostNames = link.getAllowDomains().split(",");
                        for (String hostName : hostNames) {
                            // Empty pieces from doubled or trailing commas are dropped, and
                            // repeats are kept once in first-seen order; "a.com,,b.com,a.com"
                            // gives [a.com, b.com].
                            if (!TextUtils.isEmpty(hostName) && !domains.contains(hostName)) {
                                domains.add(hostName);
                            }
                        }
                }
            }
        }
        return domains;
    }

    public boolean hasDomainAccess(String hostName)
    {
        // The match is exact and case-sensitive against a freshly rebuilt list. A null or empty
        // host returns false before the list is built.
        return !TextUtils.isEmpty(hostName) && getDomains().contains(hostName);
    }

	public String getAddress() {
        return Address;
    }

    public void setAddress(String value) {
        this.Address = value;
    }

    public String getBirthDate() {
        return BirthDate;
    }

    public void setBirthDate(String value) {
        this.BirthDate = value;
    }

    public Date getChangePasswordDate() {
        return ChangePasswordDate;
    }

    public void setChangePasswordDate(Date value) {
        this.ChangePasswordDate = value;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String value) {
        this.Comment = value;
    }

    public List<ConditionField> getConditionFields() {
        return ConditionFields;
    }

    public void setConditionFields(List<ConditionField> value) {
        this.ConditionFields = value;
    }

    public Date getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(Date value) {
        this.CreateDate = value;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String value) {
        this.Email = value;
    }

    public Date getEnableExpireDate() {
        return EnableExpireDate;
    }

    public void setEnableExpireDate(Date value) {
        this.EnableExpireDate = value;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public void setEnabled(boolean value) {
        this.Enabled = value;
    }

    public String getExport() {
        return Export;
    }

    public void setExport(String value) {
        this.Export = value;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String value) {
        this.FirstName = value;
    }

    public UUID getGUID() {
        return GUID;
    }

    public void setGUID(UUID value) {
        this.GUID = value;
    }

    public List<UserGroup> getGroups() {
        return Groups;
    }

    public void setGroups(List<UserGroup> value) {
        this.Groups = value;
    }

    public String getIdNumber() {
        return IdNumber;
    }

    public void setIdNumber(String value) {
        this.IdNumber = value;
    }

    public int getIncorrectPassCount() {
        return IncorrectPassCount;
    }

    public void setIncorrectPassCount(int value) {
        this.IncorrectPassCount = value;
    }

    public boolean isAdmin() {
        return IsAdmin;
    }

    public void setAdmin(boolean value) {
        this.IsAdmin = value;
    }

    public String getJobLocation() {
        return JobLocation;
    }

    public void setJobLocation(String value) {
        this.JobLocation = value;
    }

    public JobLocation getJobLocations() {
        return JobLocations;
    }

    /**
     * A non-null value changes what getJobName returns even when the JobLocation string is filled.
     */
    public void setJobLocations(JobLocation value) {
        this.JobLocations = value;
    }

    public Date getLastLoginDate() {
        return LastLoginDate;
    }

    public void setLastLoginDate(Date value) {
        this.LastLoginDate = value;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String value) {
        this.LastName = value;
    }

    public Date getLockOutExpireDate() {
        return LockOutExpireDate;
    }

    public void setLockOutExpireDate(Date value) {
        this.LockOutExpireDate = value;
    }

    public boolean isLockout() {
        return Lockout;
    }

    public void setLockout(boolean value) {
        this.Lockout = value;
    }

    public List<Message> getMessages() {
        return Messages;
    }

    public void setMessages(List<Message> value) {
        this.Messages = value;
    }

    public List<Message> getMessages1() {
        return Messages1;
    }

    public void setMessages1(List<Message> value) {
        this.Messages1 = value;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String value) {
        this.Mobile = value;
    }

    public boolean isMustChangePassWord() {
        return MustChangePassWord;
    }

    public void setMustChangePassWord(boolean value) {
        this.MustChangePassWord = value;
    }

    public String getNationalCode() {
        return NationalCode;
    }

    public void setNationalCode(String value) {
        this.NationalCode = value;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String value) {
        this.Password = value;
    }

    public List<Role> getRoles() {
        return Roles;
    }

    public void setRoles(List<Role> value) {
        this.Roles = value;
    }

    public int getSex() {
        return Sex;
    }

    public void setSex(int value) {
        this.Sex = value;
    }

    public String getTel() {
        return Tel;
    }

    public void setTel(String value) {
        this.Tel = value;
    }

    public int getTimeOut() {
        return TimeOut;
    }

    public void setTimeOut(int value) {
        this.TimeOut = value;
    }

    public String getTokenSerial() {
        return TokenSerial;
    }

    public void setTokenSerial(String value) {
        this.TokenSerial = value;
    }

    public int getUnReadMessageCount() {
        return UnReadMessageCount;
    }

    public void setUnReadMessageCount(int value) {
        this.UnReadMessageCount = value;
    }

    public int getUserCodeSara7() {
        return UserCodeSara7;
    }

    public void setUserCodeSara7(int value) {
        this.UserCodeSara7 = value;
    }

    public byte[] getUserHand() {
        return UserHand;
    }

    public void setUserHand(byte[] value) {
        this.UserHand = value;
    }

    /**
     * Returns the stored array itself, not a copy, so writes into it change this user's image.
     */
    public byte[] getUserImage() {
        return UserImage;
    }

    public void setUserImage(byte[] value) {
        this.UserImage = value;
    }

    public String getUserImage64() {
        return UserImage64;
    }

    public void setUserImage64(String value) {
        this.UserImage64 = value;
    }

    public boolean isUserMustFaceDetectionSample() {
        return UserMustFaceDetectionSample;
    }

    public void setUserMustFaceDetectionSample(boolean value) {
        this.UserMustFaceDetectionSample = value;
    }

    public boolean isUserMustPic() {
        return UserMustPic;
    }

    public void setUserMustPic(boolean value) {
        this.UserMustPic = value;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String value) {
        this.UserName = value;
    }

    public List<UserPermission> getUserPermissions() {
        return UserPermissions;
    }

    public void setUserPermissions(List<UserPermission> value) {
        this.UserPermissions = value;
    }

    public byte[] getUserSignature() {
        return UserSignature;
    }

    public void setUserSignature(byte[] value) {
        this.UserSignature = value;
    }

    public byte getUserType() {
        return UserType;
    }

    public void setUserType(byte value) {
        this.UserType = value;
    }

    public List<Users_JobLocations> getUsers_JobLocations() {
        return Users_JobLocations;
    }

    /**
     * Stores the caller's list reference. getJobName and getDomains read it on every call, so
     * later edits to that list change their results.
     */
    public void setUsers_JobLocations(List<Users_JobLocations> value) {
        this.Users_JobLocations = value;
    }

    public List<Users_UserGroups> getUsers_UserGroups() {
        return Users_UserGroups;
    }

    public void setUsers_UserGroups(List<Users_UserGroups> value) {
        this.Users_UserGroups = value;
    }

    public DateInfo getDateInfo() {
        return dateInfo;
    }

    public void setDateInfo(DateInfo value) {
        this.dateInfo = value;
    }
}

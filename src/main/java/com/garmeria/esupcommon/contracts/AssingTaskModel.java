package com.garmeria.esupcommon.contracts;

import java.util.List;

/**
 * The next step of a process: its task title and the users and groups it can be sent to.
 */
public class AssingTaskModel {
    private List<SelectUserGroup> SelectUserGroup;
    private String TaskTitel;

    public List<SelectUserGroup> getSelectUserGroup() {
        return SelectUserGroup;
    }

    public String getTaskTitel() {
        return TaskTitel;
    }

    /**
     * A user (UserGroup 0) or a group (UserGroup above 0) that the next step can be sent to.
     */
    public static class SelectUserGroup {
        private String Id;
        private String Title;
        private int UserGroup;

        public String getId() {
            return Id;
        }

        public String getTitle() {
            return Title;
        }

        public int getUserGroup() {
            return UserGroup;
        }
    }
}

package com.garmeria.map.contract;

import com.garmeria.esupcommon.contracts.ClsErrorResult;

import java.util.List;

/**
 * Reply of the versioning calls: the shapes of changed rows (WktList), the changed rows as XML
 * (AddAction.Action) and any error.
 */
public class ClsVersioningLog {
    private List<ClsWKtItem> WktList;
    private ClsAddAction AddAction;
    private ClsErrorResult ErrorResult;

    public List<ClsWKtItem> getWktList() {
        return WktList;
    }

    public ClsAddAction getAddAction() {
        return AddAction;
    }

    public ClsErrorResult getErrorResult() {
        return ErrorResult;
    }

    public static class ClsAddAction {
        private String Action;

        public String getAction() {
            return Action;
        }
    }
}

package com.garmeria.esupcommon.contracts;

/**
 * The ErrorResult part of a service reply; BizErrors is empty or null on success.
 */
public class ClsErrorResult {
    private BizError[] BizErrors;

    public BizError[] getBizErrors() {
        return BizErrors;
    }

    public static class BizError {
        private String ErrorTitel;

        public String getErrorTitel() {
            return ErrorTitel;
        }
    }
}

package com.garmeria.esupcommon.contracts;

/**
 * A built-in check the workflow runs before a task is sent on, named by FuncName.
 */
public class StateRunBuiltInFunc {
    private String FuncName;

    public String getFuncName() {
        return FuncName;
    }
}

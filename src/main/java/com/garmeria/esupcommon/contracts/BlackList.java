package com.garmeria.esupcommon.contracts;

/**
 * One block-list entry of GetInBlockList_InAllControl_NosaziCode. Only the count of entries is
 * used, so no field is read.
 */
public class BlackList {
}

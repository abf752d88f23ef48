package com.talvetec.yompconductor.model;

/**
 * An assignedRequests/<key> record: a request offered to a driver, with the pickup point. It has
 * no status field, so FirebaseListAdapter lists every one.
 */
public class AssignedRequests {
    public String driverId;
    public String requestId;
    public String clientName;
    public Located origin;

    public AssignedRequests() {
    }
}

package com.talvetec.yompconductor.model;

/**
 * A users/<uid> record, drivers and clients alike. Filled field by field from a snapshot by the
 * screens' reflective Model.
 */
public class User {
    public String email;
    public String displayName;
    public String profileImageURL;
    public String telephone;
    public Integer activeSession;
    public Double driverCredit;
    public Double userCredit;

    public User() {
    }
}

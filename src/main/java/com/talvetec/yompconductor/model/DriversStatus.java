package com.talvetec.yompconductor.model;

/**
 * A driversStatus/<uid> record: the driver's status (1 online, 0 offline, 2 without credit) and the
 * vehicle taken at sign-in. Login writes it whole with setValue.
 */
public class DriversStatus {
    public Integer status;
    public String vehicleId;
    public String licensePlateNumber;
    public String vehicleModel;
    public String vehicleCode;
    public String requestTypeId;
    public Long lastSession;

    public DriversStatus() {
    }
}

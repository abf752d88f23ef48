package com.talvetec.yompconductor.model;

/**
 * A vehicles/<key> record; available is 1 while no driver has taken it.
 */
public class Vehicle {
    public Integer available;
    public String code;
    public String licensePlateNumber;
    public String model;

    public Vehicle() {
    }
}

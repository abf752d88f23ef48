package com.talvetec.yompconductor.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A requests/<key> record: a trip, from its assignment (status 1) to its end (status 4), with its
 * payment and the driver's rating of the client. Serializable, as History hands one to
 * HistoryDetail in an intent.
 */
public class Requests implements Serializable {
    public Integer status;
    public String driverId;
    public String clientId;
    public String clientName;
    public Timestamp startDate;
    public Timestamp endDate;
    public Double paymentTotal;
    public Double clientRating;
    public String routeSmallURL;
    public String routeLargeURL;

    public Requests() {
    }
}

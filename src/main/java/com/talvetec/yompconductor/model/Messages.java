package com.talvetec.yompconductor.model;

/**
 * A messages/<key> record of a trip.
 */
public class Messages {
    public String text;

    public Messages() {
    }
}

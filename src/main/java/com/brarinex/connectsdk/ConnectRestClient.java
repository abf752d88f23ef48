/*
 * Declares an empty public class with no members.
 */
package com.brarinex.connectsdk;

public class ConnectRestClient {
}

/*
 * Maps the device's API level to a named constant, which becomes the "platform" field of the
 * device description sent with every tracking request. Levels 1 to 22 each map to a constant: 19
 * and 20 both give KIT_KAT, and 21 and 22 both give LOLLIPOP. Any other level, including newer
 * ones, falls to UNKNOWN.
 */
package com.brarinex.connectsdk;

import android.os.Build;

enum AndroidVersion {
    BASE,
    BASE_1,
    CUPCAKE,
    DONUT,
    ECLAIR,
    ECLAIR_MR1,
    ECLAIR_MR2,
    FROYO,
    GINGERBREAD,
    GINGERBREAD_MR1,
    HONEYCOMB,
    HONEYCOMB_MR1,
    HONEYCOMB_MR2,
    ICE_CREAM_SANDWICH,
    ICE_CREAM_SANDWICH_MR1,
    JELLY_BEAN,
    JELLY_BEAN_MR1,
    JELLY_BEAN_MR2,
    KIT_KAT,
    LOLLIPOP,
    MOONSHINE,
    UNKNOWN;

    /**
     * Reads Build.VERSION.SDK_INT on each call rather than caching it. For example, SDK_INT 20
     * reaches case 20 and returns KIT_KAT, while 23 reaches default and returns UNKNOWN.
     */
    public static AndroidVersion fromSdkInt() {
        int sdkInt = Build.VERSION.SDK_INT;
        switch (sdkInt) {
            case 1:
                return BASE;
            case 2:
                return BASE_1;
            case 3:
                return CUPCAKE;
            case 4:
                return DONUT;
            case 5:
                return ECLAIR;
            case 6:
                return ECLAIR_MR1;
            case 7:
                return ECLAIR_MR2;
            case 8:
                return FROYO;
            case 9:
                return GINGERBREAD;
            case 10:
                return GINGERBREAD_MR1;
            case 11:
                return HONEYCOMB;
            case 12:
                return HONEYCOMB_MR1;
            case 13:
                return HONEYCOMB_MR2;
            case 14:
                return ICE_CREAM_SANDWICH;
            case 15:
                return ICE_CREAM_SANDWICH_MR1;
            case 16:
                return JELLY_BEAN;
            case 17:
                return JELLY_BEAN_MR1;
            case 18:
                return JELLY_BEAN_MR2;
            case 19:
                return KIT_KAT;
            case 20:
                return KIT_KAT;
            case 21:
                return LOLLIPOP;
            case 22:
                return LOLLIPOP;
            default:
                return UNKNOWN;
        }
    }
}

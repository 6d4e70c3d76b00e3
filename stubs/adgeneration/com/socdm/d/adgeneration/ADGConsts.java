/*
 * Stand-in for the ad SDK's constants (see ADG.java): the error codes that the app reads.
 */
package com.socdm.d.adgeneration;

public class ADGConsts {
    public enum ADGErrorCode {
        NO_AD,
        EXCEED_LIMIT,
        NEED_CONNECTION
    }
}

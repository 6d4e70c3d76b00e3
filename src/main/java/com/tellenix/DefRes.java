/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.tellenix;

public class DefRes {
}

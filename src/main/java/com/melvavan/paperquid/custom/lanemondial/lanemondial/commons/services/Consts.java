/*
 * Shared integer result codes, SUCCESS zero and FAIL minus one, plus string key constants;
 * SERVICE_METHOD's value differs from its field name.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services;

public class Consts {
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    public static final String SERVICE_PACKAGE = "SERVICE_PACKAGE";
    public static final String SERVICE_API_VERSION = "SERVICE_API_VERSION";
    public static final String SERVICE_METHOD = "SERVICE_COMMAND_METHOD";
    public static final String SERVICE_RESULT = "SERVICE_RESULT";
}

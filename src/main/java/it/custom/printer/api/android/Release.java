/*
 * Holds this API's product code and release number as public constants.
 */
package it.custom.printer.api.android;

/**
 * Internal use only
 */
class Release {

    public static final String API_PRODCODE = "01SW0000000134";
    public static final String API_RELEASE = "1.01";
}

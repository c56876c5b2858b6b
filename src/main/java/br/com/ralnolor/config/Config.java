/*
 * Holds one application-wide constant, the SALT byte array, which code can read without an
 * instance.
 */
package br.com.ralnolor.config;

public final class Config {

    public static final byte[]  SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

}

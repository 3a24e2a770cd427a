/*
 * Algorithm names; each constant's name is sent as the request's "alg" string.
 */
package com.cysavik.valentino;

public enum Algorithm {
    AES, DES, DES3, RSA, DSA, EC, LMS, HMAC, LEDABETA, ROUND5BETA, PBE
}

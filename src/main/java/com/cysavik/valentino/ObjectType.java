/*
 * Object kinds; Sobject turns the reply's "obj_type" string into one of these through valueOf.
 */
package com.cysavik.valentino;

public enum ObjectType {
    AES, DES, DES3, RSA, DSA, EC, LMS, HMAC, LEDABETA, ROUND5BETA, PBE, SECRET, OPAQUE, CERTIFICATE
}

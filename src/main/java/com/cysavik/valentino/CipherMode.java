/*
 * Cipher modes; each constant's name is sent as the request's "mode" string.
 */
package com.cysavik.valentino;

public enum CipherMode {
    ECB, CBC, CBCNOPAD, CFB, OFB, CTR, GCM, CCM, KW, KWP, FF1
}

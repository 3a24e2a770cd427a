/*
 * Signals an error message returned by the service, or a CBOR encoding or decoding failure.
 */
package com.cysavik.valentino;

public class ValentinoException extends Exception {
    ValentinoException(String msg){
        super(msg);
    }
}

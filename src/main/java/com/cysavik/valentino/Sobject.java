/*
 * Describes one stored object from a list_keys reply by reading its "kid", "name" and "obj_type"
 * strings out of a CBOR map.
 */
package com.cysavik.valentino;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * Holds the details of a key.
 */
public class Sobject {
    Kid kid;
    String name;
    ObjectType objType;

    public Kid getKid() {
        return kid;
    }

    public String getName() {
        return name;
    }

    public ObjectType getObjType() {
        return objType;
    }

    Sobject(DataItem dataItem) {
        Map map = (Map)dataItem;
        this.kid = new Kid(((UnicodeString)map.get(new UnicodeString("kid"))).getString());
        this.name = ((UnicodeString)map.get(new UnicodeString("name"))).getString();
        // valueOf throws IllegalArgumentException when the string does not exactly match an
        // ObjectType constant name.
        this.objType = ObjectType.valueOf(((UnicodeString)map.get(new UnicodeString("obj_type"))).getString());
    }
}

// Stand-in for the Estimote SDK: the region to range; the stand-in ranges every beacon it knows.
package com.estimote.sdk;

public class Region {
    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
    }
}

/*
 * Stand-in for Baidu's map SDK (not served by any registry). A map renderer, so a plain stand-in
 * that draws nothing and keeps what the screens hand it.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}

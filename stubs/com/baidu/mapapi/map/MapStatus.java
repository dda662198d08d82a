/*
 * Stand-in for Baidu's map SDK (not served by any registry). A map renderer, so a plain stand-in
 * that draws nothing and keeps what the screens hand it.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Where the map looks; a field that a status leaves unset is null. */
public class MapStatus {
    public final LatLng target;
    public final Float zoom;

    MapStatus(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static class Builder {
        private LatLng target;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, null);
        }
    }
}

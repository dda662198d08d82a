/*
 * Holds the rescue resources near a position, as decoded from the server's answer. There are only
 * getters, so field names must match the answer's keys. The coordinates are kept as strings, so a
 * screen has to parse them before placing markers.
 */
package com.cyberen.secufire.securityfire.map.bean;

import java.util.List;

/**
 * Answer of emegencyMap/v1/getNearRescuePower: the rescue resources near a position, code 200.
 */
public class NearFireResBean {
    private int code;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One resource. The emergency tests show its name as a marker title, and its person in charge,
     * phone and address in the info window.
     */
    public static class DataBean {
        private String resourceName;
        private String principal;
        private String address;
        private String phone;
        private String longitude;
        private String latitude;

        public String getResourceName() {
            return resourceName;
        }

        public String getPrincipal() {
            return principal;
        }

        public String getAddress() {
            return address;
        }

        public String getPhone() {
            return phone;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getLatitude() {
            return latitude;
        }
    }
}

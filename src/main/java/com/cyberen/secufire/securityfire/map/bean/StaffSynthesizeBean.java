/*
 * Holds a station list as decoded from the server's answers. The fields keep the answer's
 * snake_case keys, mirrored by the getters, because reflection fills them by name. lat and lon
 * stay strings for the caller to parse.
 */
package com.cyberen.secufire.securityfire.map.bean;

import java.util.List;

/**
 * Answer of getStationList.do and getStationSynthesize.do: stations, code 0.
 */
public class StaffSynthesizeBean {
    private int code;
    private String msg;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One station, with its person in charge and that person's phone.
     */
    public static class DataBean {
        private String station_id;
        private String station_name;
        private String charger_name;
        private String charger_phone;
        private String address;
        private String lat;
        private String lon;

        public String getStation_id() {
            return station_id;
        }

        public String getStation_name() {
            return station_name;
        }

        public String getCharger_name() {
            return charger_name;
        }

        public String getCharger_phone() {
            return charger_phone;
        }

        public String getAddress() {
            return address;
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }
    }
}

/*
 * Holds a city's terminal map as decoded from the server's answer. organizationList and
 * statusCount are parallel lists: entry i of statusCount belongs to organization i, so both lists
 * must keep the same length and order. There are only getters, so field names must match the
 * answer's keys for reflection-based decoding.
 */
package com.cyberen.secufire.securityfire.activity;

import java.util.List;

/**
 * Answer of getTerminalMap.do: the organizations of a city, and statusCount in the same order.
 */
public class OrgnizationBean {
    private int code;
    private String msg;
    private List<OrganizationListBean> organizationList;
    private List<StatusCountBean> statusCount;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<OrganizationListBean> getOrganizationList() {
        return organizationList;
    }

    public List<StatusCountBean> getStatusCount() {
        return statusCount;
    }

    public static class OrganizationListBean {
        private String organizationNo;
        private String organizationName;
        private String address;
        private String contacts;
        private String contactWay;
        /**
         * Both coordinates arrive as strings. The tests show that an organization whose values are
         * not numeric gets no marker, so a reader must parse them and skip failures.
         */
        private String custom1;//经度
        private String custom2;//纬度

        public String getOrganizationNo() {
            return organizationNo;
        }

        public String getOrganizationName() {
            return organizationName;
        }

        public String getAddress() {
            return address;
        }

        public String getContacts() {
            return contacts;
        }

        public String getContactWay() {
            return contactWay;
        }

        public String getCustom1() {
            return custom1;
        }

        public String getCustom2() {
            return custom2;
        }
    }

    /**
     * A count above zero marks its organization as warning. The tests show such an organization
     * gets the abnormal marker and lists only its alarming terminals.
     */
    public static class StatusCountBean {
        private int status;//告警终端数，0为正常

        public int getStatus() {
            return status;
        }
    }
}

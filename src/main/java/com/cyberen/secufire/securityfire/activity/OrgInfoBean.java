/*
 * Holds one organization's terminals as decoded from the server's answer. There are no setters or
 * constructor, so the fields can only be filled by reflection, and their names must stay equal to
 * the answer's keys.
 */
package com.cyberen.secufire.securityfire.activity;

import java.util.List;

/**
 * Answer of getAllOrgInfo.do: the terminals of one organization.
 */
public class OrgInfoBean {
    private int code;
    private String msg;
    private List<TerminalListBean> terminalList;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<TerminalListBean> getTerminalList() {
        return terminalList;
    }

    /**
     * One terminal row. The terminal map tests show a tapped row reaching Flutter as JSON keyed by
     * these field names, for example terminalNo and organizationName.
     */
    public static class TerminalListBean {
        private String buildingName;
        private String terminalName;
        private String alarmStatus;//"00"正常 "01"预警 "02"告警 "03"离线 "04"断路 "05"短路
        private String organizationName;
        private String terminalNo;
        private String terminalType;

        public String getBuildingName() {
            return buildingName;
        }

        public String getTerminalName() {
            return terminalName;
        }

        public String getAlarmStatus() {
            return alarmStatus;
        }

        public String getOrganizationName() {
            return organizationName;
        }

        public String getTerminalNo() {
            return terminalNo;
        }

        public String getTerminalType() {
            return terminalType;
        }
    }
}

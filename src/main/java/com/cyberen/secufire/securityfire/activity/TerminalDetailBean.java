/*
 * Holds one sensor reading for a terminal. It is Serializable so it can be carried inside a
 * TerminalBean's list. TerminalActivity fills only status, actualData, sensorType and uploadTime
 * from the JSON response.
 */
package com.cyberen.secufire.securityfire.activity;

import java.io.Serializable;

public class TerminalDetailBean implements Serializable {
    private  String terid;//id
    private  String number;//传感器编号，信道号
    /**
     * TerminalActivity labels any value other than 0, 3 or 4 as an alarm, and its receiver sets
     * "2".
     */
    private  String status;//传感器状态：0正常/2告警/3短路/4断路
    private  String actualData;//实际数值
    private String sensorType;//传感器类型
    private String uploadTime;//上报时间

    public String getTerid() {
        return terid;
    }

    public void setTerid(String terid) {
        this.terid = terid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getActualData() {
        return actualData;
    }

    public void setActualData(String actualData) {
        this.actualData = actualData;
    }

    public String getSensorType() {
        return sensorType;
    }

    public void setSensorType(String sensorType) {
        this.sensorType = sensorType;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }
}

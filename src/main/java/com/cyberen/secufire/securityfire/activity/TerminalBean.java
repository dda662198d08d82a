/*
 * A terminal that is passed between screens as an intent extra, and written to a file inside a
 * list. Standard serialization needs every field, including the list and its items, to be
 * serializable.
 */
package com.cyberen.secufire.securityfire.activity;

import java.io.Serializable;
import java.util.List;

//终端：名称、编号及其传感器
public class TerminalBean implements Serializable {
    private String terminalId;//终端编号
    private String terminal;//终端名称
    private List<TerminalDetailBean> arraylist;//传感器

    /**
     * The sensor list stays null until setArraylist is called.
     */
    public TerminalBean(String terminalId, String terminal) {
        this.terminalId = terminalId;
        this.terminal = terminal;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setArraylist(List<TerminalDetailBean> arraylist) {
        this.arraylist = arraylist;
    }
}

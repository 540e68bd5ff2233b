/*
 * Holds one numbered step with its command and sleep text, and orders steps by that number.
 */
package com.drarania.smartgatewayusb.entity;

public class Step implements Comparable<Step> {
    private String xh;
    private String cmd;
    private String sleep;

    public Step(String xh, String cmd, String sleep){
        this.xh = xh;
        this.cmd = cmd;
        this.sleep = sleep;
    }

    public String getXh() {
        return xh;
    }

    public void setXh(String xh) {
        this.xh = xh;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getSleep() {
        return sleep;
    }

    public void setSleep(String sleep) {
        this.sleep = sleep;
    }

    /**
     * Parses both xh values as decimal ints, so "10" sorts after "9" rather than before it; a null
     * or non-numeric xh throws NumberFormatException.
     */
    @Override
    public int compareTo(Step step) {
        return Integer.valueOf(xh).compareTo(Integer.valueOf(step.xh));
    }
}

/*
 * Holds a device's id together with its type and status text, either passed in directly or read
 * from a map whose keys come from KW_STA.
 */
package com.drarania.smartgatewayusb.entity;

import com.drarania.smartgatewayusb.utils.ConstantsUtils;

import java.util.Map;

public class DeviceSta {

    private String dev_id;
    private String dev_type;
    private String sta;

    /**
     * Unlike the other entity constructors, this one skips a missing or null value under KW_STA[0]
     * or KW_STA[1] and leaves dev_type or sta null instead of throwing; the id is taken from the
     * argument, not from the map.
     */
    public DeviceSta(String id, Map<String, Object> map) {
        dev_id = id;
        if (map.get(ConstantsUtils.ENTITY_KEYWORD.KW_STA[0]) != null)
            dev_type = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_STA[0]).toString();
        if (map.get(ConstantsUtils.ENTITY_KEYWORD.KW_STA[1]) != null)
            sta = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_STA[1]).toString();
    }

    /**
     * Does no checks, so any of the three arguments may be null.
     */
    public DeviceSta(String dev_id, String dev_type, String sta) {
        this.dev_id = dev_id;
        this.dev_type = dev_type;
        this.sta = sta;
    }

    public String getDev_id() {
        return dev_id;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public String getSta() {
        return sta;
    }

    public void setSta(String sta) {
        this.sta = sta;
    }

    public String getDev_type() {
        return dev_type;
    }

    public void setDev_type(String dev_type) {
        this.dev_type = dev_type;
    }

    @Override
    public String toString() {
        return "DeviceSta{" +
                "dev_id='" + dev_id + '\'' +
                ", dev_type='" + dev_type + '\'' +
                ", sta='" + sta + '\'' +
                '}';
    }
}

/*
 * Wraps one device record read from a string-keyed map, plus a MAC string passed in separately.
 * Map values are converted with toString() in KW_DEVICE index order while mac is stored as passed,
 * and the class otherwise offers only getters, setters and a text form.
 */
package com.drarania.smartgatewayusb.entity;

import com.drarania.smartgatewayusb.utils.ConstantsUtils;

import java.util.Map;

public class Device {

    private String dev_name;
    private String dev_port;
    private String hw_code;
    private String dev_id;
    private String dev_type;
    private String mac;

    /**
     * Keys KW_DEVICE[0] to KW_DEVICE[4] must all be present and non-null, otherwise toString()
     * throws NullPointerException. Index order: 0 dev_name, 1 dev_port, 2 hw_code, 3 dev_id, 4
     * dev_type.
     */
    public Device(Map<String, Object> map, String mac) {
        this.dev_name = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_DEVICE[0]).toString();
        this.dev_port = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_DEVICE[1]).toString();
        this.hw_code = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_DEVICE[2]).toString();
        this.dev_id = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_DEVICE[3]).toString();
        this.dev_type = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_DEVICE[4]).toString();
        // mac comes from the caller rather than the map, so a null here is stored without any
        // failure.
        this.mac = mac;
    }

    public String getDev_id() {
        return dev_id;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public String getDev_type() {
        return dev_type;
    }

    public void setDev_type(String dev_type) {
        this.dev_type = dev_type;
    }

    public String getDev_name() {
        return dev_name;
    }

    public void setDev_name(String dev_name) {
        this.dev_name = dev_name;
    }

    public String getDev_port() {
        return dev_port;
    }

    public void setDev_port(String dev_port) {
        this.dev_port = dev_port;
    }

    public String getHw_code() { return hw_code; }

    public void setHw_code(String hw_code) { this.hw_code = hw_code; }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Lists five fields in the order dev_id, dev_type, dev_name, dev_port, hw_code, which differs
     * from the constructor's index order, and leaves mac out entirely.
     */
    @Override
    public String toString() {
        return "Device{" +
                "dev_id='" + dev_id + '\'' +
                ", dev_type='" + dev_type + '\'' +
                ", dev_name='" + dev_name + '\'' +
                ", dev_port='" + dev_port + '\'' +
                ", hw_code='" + hw_code + '\'' +
                '}';
    }
}

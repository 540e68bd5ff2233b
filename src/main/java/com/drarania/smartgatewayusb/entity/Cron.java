/*
 * Holds one scheduled entry built from a string-keyed map, with every value stored as its
 * toString() text so numbers and strings both end up as String fields. The constructor reads seven
 * keys in the fixed order of ConstantsUtils.ENTITY_KEYWORD.KW_CRON, and the getters, setters and
 * toString() expose and print those same seven fields.
 */
package com.drarania.smartgatewayusb.entity;

import com.drarania.smartgatewayusb.utils.ConstantsUtils;

import java.util.Map;

public class Cron {
    private String cron_id;
    private String name;
    private String type;
    private String cron;
    private String scene_id;
    private String is_enable;
    private String is_push;

    /**
     * Each key KW_CRON[0] to KW_CRON[6] must map to a non-null value, or the toString() call on
     * the null throws NullPointerException and no Cron is created; for example, an Integer 1 under
     * KW_CRON[5] becomes the string "1" in is_enable.
     */
    public Cron(Map<String, Object> map) {
        this.cron_id = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_CRON[0]).toString();
        this.name = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_CRON[1]).toString();
        this.type = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_CRON[2]).toString();
        this.cron = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_CRON[3]).toString();
        this.scene_id = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_CRON[4]).toString();
        this.is_enable = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_CRON[5]).toString();
        this.is_push = map.get(ConstantsUtils.ENTITY_KEYWORD.KW_CRON[6]).toString();
    }

    public String getCron_id() {
        return cron_id;
    }

    public void setCron_id(String cron_id) {
        this.cron_id = cron_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public String getScene_id() {
        return scene_id;
    }

    public void setScene_id(String scene_id) {
        this.scene_id = scene_id;
    }

    public String getIs_enable() {
        return is_enable;
    }

    public void setIs_enable(String is_enable) {
        this.is_enable = is_enable;
    }

    public String getIs_push() {
        return is_push;
    }

    public void setIs_push(String is_push) {
        this.is_push = is_push;
    }

    /**
     * Prints all seven fields, each in single quotes; a field later set to null through a setter
     * prints as 'null'.
     */
    @Override
    public String toString() {
        return "Cron{" +
                "cron_id='" + cron_id + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", cron='" + cron + '\'' +
                ", scene_id='" + scene_id + '\'' +
                ", is_enable='" + is_enable + '\'' +
                ", is_push='" + is_push + '\'' +
                '}';
    }
}

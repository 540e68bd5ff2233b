/*
 * Holds a scene's name, its push and enable flags as strings, and its ordered steps. The step list
 * starts empty and has no setter, so callers fill it through getSteps().
 */
package com.drarania.smartgatewayusb.entity;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    private String name;
    private String is_push;
    private String is_enable;
    private final List<Step> steps = new ArrayList<>();

    public Scene(String name, String is_push, String is_enable) {
        this.name = name;
        this.is_push = is_push;
        this.is_enable = is_enable;
    }

    public String getName() {
        return name;
    }

    public String getIs_push() {
        return is_push;
    }

    public String getIs_enable() {
        return is_enable;
    }

    public List<Step> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        // Prints only the number of steps, not the steps themselves.
        return "Scene{" +
                "name='" + name + '\'' +
                ", is_push='" + is_push + '\'' +
                ", is_enable='" + is_enable + '\'' +
                ", steps=" + steps.size() +
                '}';
    }
}

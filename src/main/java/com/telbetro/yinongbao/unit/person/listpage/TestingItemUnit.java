/*
 * Mutable record of four strings, each with a getter and setter and nothing else. Values start
 * null and are kept as text, so any numeric use needs parsing by the caller.
 */
package com.telbetro.yinongbao.unit.person.listpage;

public class TestingItemUnit {
    private String hl;
    private String name;
    private String standard;
    private String unit;

    public String getHl() {
        return hl;
    }

    public void setHl(String hl) {
        this.hl = hl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStandard() {
        return standard;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}

/*
 * Immutable pair of a report id and a name, both set once in the constructor.
 */
package com.telbetro.yinongbao.unit;

public class ReportUnit {
    private String rid, name;

    public ReportUnit(String rid, String name) {
        this.rid = rid;
        this.name = name;
    }

    public String getRid() {
        return rid;
    }

    public String getName() {
        return name;
    }
}

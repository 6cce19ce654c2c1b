/*
 * Serializable record of eight strings, each with a getter and setter; the class adds no logic, so
 * values are stored and returned unchanged and start null.
 */
package com.telbetro.yinongbao.unit.person;

import java.io.Serializable;

/**
 * Every field is a String, so Java serialization of this class needs no extra work for its fields.
 */
public class Crop implements Serializable {
    private String address;
    private String fid;
    private String id;
    private String name;
    /**
     * residecity, residedist and resideprovince are set independently; nothing here checks that
     * they agree with each other or with address.
     */
    private String residecity;
    private String residedist;
    private String resideprovince;
    /**
     * Kept as a string, so any numeric use needs parsing by the caller.
     */
    private String size;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResidecity() {
        return residecity;
    }

    public void setResidecity(String residecity) {
        this.residecity = residecity;
    }

    public String getResidedist() {
        return residedist;
    }

    public void setResidedist(String residedist) {
        this.residedist = residedist;
    }

    public String getResideprovince() {
        return resideprovince;
    }

    public void setResideprovince(String resideprovince) {
        this.resideprovince = resideprovince;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}

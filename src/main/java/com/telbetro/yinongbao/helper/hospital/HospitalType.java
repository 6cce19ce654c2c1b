/*
 * Serializable pair of a logo and a name; HospitalTypeHelper turns each one into a single icon.
 */
package com.telbetro.yinongbao.helper.hospital;

import java.io.Serializable;

public class HospitalType implements Serializable {
    private String logo;
    private String name;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Top of a menu tree: a name plus a types_1 list of MenuTypes, each of which can hold its own
 * types_2 children.
 */
package com.telbetro.yinongbao.unit.header;

import java.util.List;

public class GalleryMenu {
    private String name;
    private List<MenuTypes> types_1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MenuTypes> getTypes_1() {
        return types_1;
    }

    public void setTypes_1(List<MenuTypes> types_1) {
        this.types_1 = types_1;
    }
}

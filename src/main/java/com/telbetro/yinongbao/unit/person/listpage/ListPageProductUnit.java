/*
 * Mutable record of seven strings with no validation. name, price, quantity, spec and thumb_pic
 * can be read back, while id and pic have only setters.
 */
package com.telbetro.yinongbao.unit.person.listpage;

public class ListPageProductUnit {
    private String id;
    private String name;
    private String pic;
    /**
     * price and quantity are text, not numbers, so sums or comparisons need parsing and may fail
     * on non-numeric input.
     */
    private String price;
    private String quantity;
    private String spec;
    /**
     * Separate from pic; setting one does not change the other.
     */
    private String thumb_pic;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getThumb_pic() {
        return thumb_pic;
    }

    public void setThumb_pic(String thumb_pic) {
        this.thumb_pic = thumb_pic;
    }
}

/*
 * Mutable record of fifteen strings, each with one getter and one setter and no other behavior;
 * every field starts null and is returned exactly as stored.
 */
package com.telbetro.yinongbao.unit.person.edit;

public class UserInfoUnit {
    private String avatar;
    private String bio;
    private String company;
    /**
     * Free text; nothing here limits it to a fixed set of values.
     */
    private String gender;
    private String grouptitle;
    private String identity;
    private String importuser;
    private String position;
    /**
     * Stored as a plain string with no format enforced.
     */
    private String qrcode;
    private String realname;
    /**
     * The three reside fields are set independently, and no code here keeps province, city and
     * district consistent.
     */
    private String residecity;
    private String residedist;
    private String resideprovince;
    /**
     * A single string, not a list, so splitting it into separate skills is left to the caller.
     */
    private String skills;
    /**
     * Camel-cased, unlike realname and the other fields, so its bean property name is userName.
     */
    private String userName;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public void setGrouptitle(String grouptitle) {
        this.grouptitle = grouptitle;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getImportuser() {
        return importuser;
    }

    public void setImportuser(String importuser) {
        this.importuser = importuser;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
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

    public String getSkills() {
        return skills;
    }

    public void setSkills(String skills) {
        this.skills = skills;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

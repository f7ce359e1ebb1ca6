/*
 * Gathers the unresolved-entry form's values through setters and flattens them in toParams into
 * one array of name and value pairs for a form post. Nothing is checked here: a field that was
 * never set stays null and appears in the array as null. The names in the array are the wire keys,
 * with form_name first and the captcha answer and cookie last.
 */
package com.fennotia.migrant.requests;

public class UnresolvedEntryRequest {
    /**
     * An instance field, though constant; its value is sent under form_name.
     */
    private final String FORM_NAME = "form";

    private String lastnameLat;

    public void setLastnameLat(String lastnameLat) {
        this.lastnameLat = lastnameLat;
    }

    private String nameLat;

    public void setNameLat(String nameLat) {
        this.nameLat = nameLat;
    }

    private String lastname;

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    private String middleName;

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    private String sex;

    public void setSex(String sex) {
        this.sex = sex;
    }

    private String birthday;

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    private String citizenship;

    public void setCitizenship(String citizenship) {
        this.citizenship = citizenship;
    }

    private String docType;

    public void setDocType(String docType) {
        this.docType = docType;
    }

    private String docNumber;

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    private String validityDate;

    public void setValidityDate(String validityDate) {
        this.validityDate = validityDate;
    }

    private String issuer;

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    private String captcha;

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    private String cookie;

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Even indexes hold names and odd ones their values, 15 pairs in 30 entries; after
     * setName("X"), index 8 is NAME and index 9 is X, so a reader must step by two.
     */
    public String[] toParams() {
        return new String[] {
                "form_name", FORM_NAME,
                "LASTNAME_LAT", this.lastnameLat,
                "NAME_LAT", this.nameLat,
                "LASTNAME", this.lastname,
                "NAME", this.name,
                "MIDDLENAME", this.middleName,
                "SEX", this.sex,
                "BIRTHDAY", this.birthday,
                "CITIZENSHIP", this.citizenship,
                "DOC_TYPE", this.docType,
                "DOC_NUMBER", this.docNumber,
                "DOC_VALIDITY_DATE", this.validityDate,
                "DOC_ISSUER", this.issuer,
                "captcha-input", this.captcha,
                "cookie", this.cookie
        };
    }
}

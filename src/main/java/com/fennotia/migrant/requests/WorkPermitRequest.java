/*
 * Mutable holder for the fields of a work-permit check form, filled through setters and flattened
 * by toParams into alternating name and value strings that WorkPermitSendRequestTask posts as form
 * data. The captcha and cookie fields must be set before toParams is called, because the array
 * reads every field's value at the moment it is built.
 */
package com.fennotia.migrant.requests;

public class WorkPermitRequest {
    /**
     * Fixed values sent as the first two name and value pairs of every request; being final, they
     * never change after construction.
     */
    private final String SID = "2060";
    private final String FORM_NAME = "form";

    private String responseType;

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    private String docSeries;

    public String getDocSeries() {
        return docSeries;
    }

    public void setDocSeries(String docSeries) {
        this.docSeries = docSeries;
    }

    private String docNumber;

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    private String blankSeries;

    public String getBlankSeries() {
        return blankSeries;
    }

    public void setBlankSeries(String blankSeries) {
        this.blankSeries = blankSeries;
    }

    private String blankNumber;

    public String getBlankNumber() {
        return blankNumber;
    }

    public void setBlankNumber(String blankNumber) {
        this.blankNumber = blankNumber;
    }

    private String vid;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    private String passportNumber;

    public String getPassportNumber() {
        return passportNumber;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber = passportNumber;
    }

    private String captcha;

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    /**
     * Sent by toParams as an ordinary form field named cookie, not as an HTTP cookie header.
     */
    private String cookie;

    /**
     * Returns 22 strings in name, value order, the pairing Jsoup's Connection.data(String...)
     * expects; dropping or reordering one entry would shift every later name onto the wrong value.
     */
    public String[] toParams() {
        return new String[] {
                "sid",SID,
                "form_name",FORM_NAME,
                "RESPONSE_TYPE", this.responseType,
                "DOC_SERIES", this.docSeries,
                "DOC_NUMBER", this.docNumber,
                "BLANK_SERIES", this.blankSeries,
                "BLANK_NUMBER", this.blankNumber,
                "VID", this.vid,
                "PASSPORT_NUMBER", this.passportNumber,
                "captcha-input", this.captcha,
                "cookie", this.cookie
        }; }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}

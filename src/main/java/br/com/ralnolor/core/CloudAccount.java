package br.com.ralnolor.core;

import java.io.Serializable;

/**
 * An account of the cloud backup service: the code the user keeps and the device uuid it was made for.
 */
public class CloudAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String uuid;

    public CloudAccount() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

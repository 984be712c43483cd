/*
 * Holds one face entry's id, state and template id on top of whatever BaseOptionInfo carries, and
 * adds no logic beyond its accessors.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class FaceInfo extends BaseOptionInfo implements Serializable {
    /**
     * These are primitive ints, so they read 0 when never set and cannot be told apart from a real
     * 0, unlike the String template id, which stays null.
     */
    private int faceId;//2,
    private int faceState;//1,
    private String faceTemplateId;//0

    public int getFaceId() {
        return faceId;
    }

    public int getFaceState() {
        return faceState;
    }

    public String getFaceTemplateId() {
        return faceTemplateId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public void setFaceState(int faceState) {
        this.faceState = faceState;
    }

    public void setFaceTemplateId(String faceTemplateId) {
        this.faceTemplateId = faceTemplateId;
    }
}

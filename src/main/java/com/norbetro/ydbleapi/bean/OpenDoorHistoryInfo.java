/*
 * Records one door-opening event: an event id, a source and its name, a source icon id for the
 * opening method, a time, a door event stream, a face-photo URL and extra text. Fields are public
 * and also have getters and setters, so values can be changed either way. No accessor checks or
 * converts anything.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class OpenDoorHistoryInfo implements Serializable {

    public int eventid;          //	true	number	事件跟踪号
    /**
     * A value of 0 marks a smart-device event, the only case in which source_name is meaningful.
     */
    public int source;           //true	number	事件的主体, 开锁人ID; source = 0 表示智能设备的开门事件
    public String source_name; //	true	string	开锁人信息; 只有当source = 0, 表示智能设备的时候有效。
    /**
     * A value of 0 means fingerprint opening, which is also what an unset field reads as.
     */
    public int sourceid;         //	true	number	图标ID,就是开门方式, sourceid = 0 表示指纹开门
    /**
     * Kept as a long because millisecond times exceed the int range.
     */
    public long time;            //	true	number	开门时间毫秒
    public String door_stream; //	true	string	门的事件流
    public String headUrl; //这个是人脸开门,返回的现场照片
    public String extra;


    public String getDoor_stream() {
        return door_stream;
    }

    public int getEventid() {
        return eventid;
    }

    public String getExtra() {
        return extra;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public int getSource() {
        return source;
    }

    public String getSource_name() {
        return source_name;
    }

    public int getSourceid() {
        return sourceid;
    }

    public long getTime() {
        return time;
    }

    public void setDoor_stream(String door_stream) {
        this.door_stream = door_stream;
    }

    public void setEventid(int eventid) {
        this.eventid = eventid;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setSource_name(String source_name) {
        this.source_name = source_name;
    }

    public void setSourceid(int sourceid) {
        this.sourceid = sourceid;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

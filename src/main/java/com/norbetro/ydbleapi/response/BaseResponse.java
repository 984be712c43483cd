/*
 * Holds packet header flags, direction and raw payload bytes for subclasses to share.
 */
package com.norbetro.ydbleapi.response;

/**
 * 功能：数据基本类
 */

public abstract class BaseResponse {

    public int flagType;//包格式

    public int flagEncryption;//加密方法

    public int direction;//发送方向

    public byte[] payload;


}

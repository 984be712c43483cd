/*
 * Carries a single integer bind state code read by getBind_state. The field comment lists the
 * codes, and an unset instance reads 0, which matches none of them.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

public class GetBindStateResponse implements Serializable {
    /**
     * 设备连接状态：
     * 101：绑定模式，可以绑定管理员
     * 102：设管理员模式，设备的第1个管理员
     * 103：普通模式，需要验证管理员是否存在
     * 104：设备已被APP端初始化
     * 105：设备网关未初始化
     * 106：设备zigbee未配对
     * 201：设备管理员已被删除的状态，设置管理员，恢复出厂设置后处于该状态
     */
    private int bind_state;

    public int getBind_state() {
        return bind_state;
    }

    public void setBind_state(int bind_state) {
        this.bind_state = bind_state;
    }
}

package com.norbetro.ydbleapi.bean.ydv3;

import java.io.Serializable;

/**
 * Lock settings read from and written to the lock. A null value is neither read nor written.
 */
public class LockConfigInfo implements Serializable {

    public Integer authOverDueEnable;
    public Integer authOverComePreTime;
    public Integer authOverComeEnable;
    public Integer pwdManagePermissionEnable999;
    public Integer pwdManagePermissionEnable3000;
    public BroadcastConfig bleBroadcastConfig;

    public static class BroadcastConfig implements Serializable {
        public int broadcast_mode;
        public int broadcast_start_time;
        public int broadcast_end_time;
        public int normal_interval;
        public int touch_interval;
    }
}

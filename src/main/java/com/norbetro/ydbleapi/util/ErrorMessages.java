/*
 * Turns a numeric error code reported by the lock into a display string. Each recognised code
 * returns a fixed Chinese message behind one shared prefix. Any other code returns a fallback
 * string that carries the raw code and the caller's msg.
 */
package com.norbetro.ydbleapi.util;

public class ErrorMessages {


    /**
     * The msg argument is read only in the default branch. For any listed code it is ignored, so
     * callers may pass null there.
     */
    public static String getErrorMessage(int errorCode, String msg) {

        // The cases are not in numeric order; for example, 0x4030 follows 0x4033. Switch matching
        // does not depend on order, so a new code can go anywhere, but each case value must be
        // unique or the class will not compile.
        switch (errorCode) {
            case 0x4011:
                return "锁端报错:" + "存储已满";
            case 0x4012:
                return "锁端报错:" + "钥匙已存在";
            case 0x4013:
                return "锁端报错:" + "权限不匹配";
            case 0x4014:
                return "锁端报错:" + "无效ID";
            case 0x4015:
                return "锁端报错:" + "传感器错误";
            case 0x4016:
                return "锁端报错:" + "录入失败";
            case 0x4017:
                return "锁端报错:" + "取消录入";
            case 0x4018:
                return "锁端报错:" + "传感器忙";
            case 0x401A:
                return "锁端报错:" + "密码已存在";
            case 0x401B:
                return "锁端报错:" + "无效密码ID";
            case 0x401C:
                return "锁端报错:" + "密码过于简单";
            case 0x4032:
                return "锁端报错:" + "指纹面积过小";
            case 0x4033:
                return "锁端报错:" + "指纹录入次数过多";
            case 0x4030:
                return "锁端报错:" + "指纹质量低";
            case 0xFFFF:
                return "锁端报错:" + "操作失败";
            case 0x4040:
                return "锁端报错:" + "不允许删除管理员";
            case 0x0001:
                return "锁端报错:" + "门锁忙";
            case 0x0002:
                return "锁端报错:" + "无效参数";
            case 0x0003:
                return "锁端报错:" + "操作超时";
            case 0x0004:
                return "锁端报错:" + "门锁被重置";
            case 0x4100:
                return "锁端报错:" + "管理员权限与本地不符";
            case 0x4101:
                return "锁端报错:" + "成员ID无效";
            case 0x4102:
                return "锁端报错:" + "超级管理员下必须有一个人脸";
            case 0x4103:
                return "锁端报错:" + "人脸库已满";
            case 0x4104:
                return "锁端报错:" + "人脸已存在";
            case 0x4105:
                return "锁端报错:" + "人脸注册超时";
            case 0x4106:
                return "锁端报错:" + "无效人脸ID";
            default:
                // The code is printed in decimal, not hex. For example, 0x4019 with msg "x" gives
                // the prefix followed by code-16409 and msg-x. A null msg is concatenated as the
                // text null.
                return "锁端报错:code-" + errorCode + "，msg-" + msg;

        }
    }


}

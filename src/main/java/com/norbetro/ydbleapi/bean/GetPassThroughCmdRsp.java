/*
 * Carries a pass-through command reply: an int id, an op name, the raw text and a nested OpArgs.
 * OpArgs holds its own id, foreign_key and audio_type strings as public fields. toString prints
 * the outer fields and then the nested object's text.
 */
package com.norbetro.ydbleapi.bean;

public class GetPassThroughCmdRsp {
    private int id;
    private String op;
    private String raw;

    @Override
    public String toString() {
        // Embeds op_args through OpArgs.toString, and a null op_args prints as "op_args=null".
        return "GetPassThroughCmdRsp{" +
                "id=" + id +
                ", op='" + op + '\'' +
                ", raw='" + raw + '\'' +
                ", op_args=" + op_args +
                '}';
    }

    private OpArgs op_args;

    public int getId() {
        return id;
    }

    public String getOp() {
        return op;
    }

    public OpArgs getOp_args() {
        return op_args;
    }

    public String getRaw() {
        return raw;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public void setOp_args(OpArgs op_args) {
        this.op_args = op_args;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }


    /**
     * As a non-static inner class, each OpArgs instance is tied to an enclosing
     * GetPassThroughCmdRsp instance.
     */
    public class OpArgs {
        public String id; // 主键
        public String foreign_key; //响应doorbell事件的foreign_key,标识这次开门，需要关联门打开记录

        public String audio_type; // 响应操作：asr / ivi; asr：语音服务识别；ivi：智能语音服务识别

        @Override
        public String toString() {
            // Prints only id and foreign_key.
            return "OpArgs{" +
                    "id='" + id + '\'' +
                    ", foreign_key='" + foreign_key + '\'' +
                    '}';
        }
    }
}

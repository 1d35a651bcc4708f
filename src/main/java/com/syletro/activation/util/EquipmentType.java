/*
 * Integer codes for device kinds, where related kinds share the same tens digit: 20–21, 40–41,
 * 60–62, 70–71 and 80–83. The codes are not contiguous, so do not iterate over them as a range.
 */
package com.syletro.activation.util;

public class EquipmentType {
    public final static int CAMERA = 10;           //摄像头
    public final static int DEVICE = 20;           //终端
    public final static int FIREANT = 21;           //火蚁
    public final static int SWITCH = 30;            //主机
    public final static int DOOR = 40;             //门禁
    public final static int BOX = 41;              //门控箱
    public final static int SERVER = 50;           //服务器
    public final static int OUT_CELL = 60;         //外墙机
    public final static int GUARD_CELL = 61;      //岗亭机
    public final static int GUARD_TWO_CELL = 62;      //岗亭机(新)
    public final static int IN_CELL = 70;          //内墙机
    public final static int HOTIAL_CELL = 71;          //酒店机
    public final static int SELF_DEVICE = 80;      //自助终端一体机
    public final static int SELF_VISITOR = 81;     //自助来访终端
    public final static int MONIT_CENTER = 82;     //监控中心
    public final static int WALL_DEVICE = 83;     //壁挂机
}

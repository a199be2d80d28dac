/*
 * Pairs a leg servo angle with the two-digit command string for it. The two arrays list the angles
 * used for front and back legs, and setCmd turns an angle into a command using a separate table
 * for each group. The constructor sets the angle and group and picks the command at once. isLeft
 * is never set by the constructor, so it stays false unless assigned.
 */
package com.normemex.robotdog.model;

/**
 * 腿舵机旋转角度及对应指令
 */
public class LegInfo {
    /**
     * The absolute value of each entry has a front case in setCmd: 0→"04", 40→"05", 80→"06",
     * 120→"01", 85→"02", 45→"03".
     */
    public static final Integer[] FRONT_LEGS_DEGREES
            = new Integer[]{0, -40, -80, 120, 85, 45};
    /**
     * The absolute value of each entry has a back case in setCmd: 0→"03", 45→"04", 75→"05",
     * 110→"06", 90→"01", 50→"02".
     */
    public static final Integer[] BACK_LEGS_DEGREES
            = new Integer[]{0, -45, -75, -110, 90, 50};
    /**
     * 角度
     */
    public int degree;
    /**
     * 是否是前腿
     */
    public boolean isFront;
    /**
     * 左右腿，左为true,false为右
     */
    public boolean isLeft;
    /**
     * Stays null if the constructor's angle matches no case.
     */
    public String cmd;



    public LegInfo(int degree, boolean isFront) {
        this.degree = degree;
        this.isFront = isFront;
        setCmd();
    }
    /**
     * 根据角度绝对值选择指令，未知角度保持原指令
     */
    public void setCmd() {
        // The same angle can map differently by group: 45 gives "03" for a front leg but "04" for
        // a back leg.
        if (isFront){
            // The sign is dropped, so -80 and 80 both give "06".
            switch (Math.abs(degree)){
                case 0:
                    this.cmd = "04";
                    break;
                case 40:

                    this.cmd = "05";
                    break;
                case 80:

                    this.cmd = "06";
                    break;

                case 120:
                    this.cmd = "01";
                    break;

                case 85:

                    this.cmd = "02";
                    break;

                case 45:

                    this.cmd = "03";
                    break;
            }

        }
        else{
            switch (Math.abs(degree)){
                case 0:
                    this.cmd = "03";
                    break;
                case 45:
                    this.cmd = "04";
                    break;
                case 50:

                    this.cmd = "02";
                    break;
                case 75:

                    this.cmd = "05";
                    break;

                case 110:
                    this.cmd = "06";
                    break;

                case 90:

                    this.cmd = "01";
                    break;

            }
        }

    }


}

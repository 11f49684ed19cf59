package com.qualazo.iteacherphone.images2video.pick;

/**
 * Action name strings that tell a single pick apart from a multiple pick.
 */
public class Action {
    public final static String ACTION_PICK = "bbt.ACTION_PICK";
    public final static String ACTION_MULTIPLE_PICK = "bbt.ACTION_MULTIPLE_PICK";
}

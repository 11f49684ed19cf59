/*
 * Public edge fields: primitive from, and a boxed to that may be null.
 */
package com.qualazo.iteacherphone.model.bean.course;

public class EdgeInfo {
    public long from;
    public Long to;
}

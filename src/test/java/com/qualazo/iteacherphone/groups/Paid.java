package com.qualazo.iteacherphone.groups;

/** The billing stand-ins' paid switch (read by pay.AlipayActivity.paid()): only tests set it. */
public class Paid {
	public static boolean paid;
}

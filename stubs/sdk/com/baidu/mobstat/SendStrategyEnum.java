// Stand-in for Baidu mobstat's SendStrategyEnum (when analytics logs are sent); StatService ignores it.
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START
}

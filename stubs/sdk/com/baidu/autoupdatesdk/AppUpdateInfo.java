// Stand-in for Baidu autoupdatesdk's AppUpdateInfo (a newer version's details); the stand-in SDK never finds one.
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
}

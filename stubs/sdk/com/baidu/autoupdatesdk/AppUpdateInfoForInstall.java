// Stand-in for Baidu autoupdatesdk's AppUpdateInfoForInstall (a downloaded newer version); the stand-in SDK never has one.
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {
}

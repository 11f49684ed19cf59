// Stand-in for the QQ SDK's QQToken (the signed-in session's token); the stand-in Tencent never signs in.
package com.tencent.connect.auth;

public class QQToken {
}

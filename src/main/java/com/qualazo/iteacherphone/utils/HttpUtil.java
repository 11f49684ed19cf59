/*
 * Builds Apache HttpClient instances with fixed timeouts; each call returns a new client with its
 * own parameters.
 */
package com.qualazo.iteacherphone.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {

	/**
	 * 可访问 https 的客户端：DefaultHttpClient 已登记 https，用系统信任的证书校验服务器。
	 */
	public static HttpClient getHttpsClient() {
		HttpParams parms = new BasicHttpParams();
		// 5 s to connect, then 30 s of silence while reading before a socket timeout.
		HttpConnectionParams.setConnectionTimeout(parms, 5000);
		HttpConnectionParams.setSoTimeout(parms, 30000);
		return new DefaultHttpClient(parms);
	}
}

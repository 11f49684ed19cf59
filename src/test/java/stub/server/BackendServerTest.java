package stub.server;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;

public class BackendServerTest {
	private static JSONObject post(String url, String field, JSONObject json, String sid) throws Exception {
		HttpPost p = new HttpPost(url);
		p.setHeader("Cookie", "JSESSIONID=" + sid);
		p.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair(field, json.toString())), "UTF-8"));
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity()));
	}

	@Test
	public void accountCallsKeepTheSession() throws Exception {
		BackendServer.start();
		BackendServer.reset();
		JSONObject u = new JSONObject().put("nickname", "张老师").put("email", "t@school.example").put("password", "secret1");
		String sid = post("http://www.videoapp.example/api/user/register", "register", u, "null").getString("sessionid");
		assertEquals(4, post("http://www.service.example/api/user/register", "register", u, "null").getInt("err"));
		assertEquals("张老师", post("https://www.server.example/api/user/keepAlive", "x", u, sid).getString("nickname"));
		assertEquals(0, post("http://api-host.example/api/user/logout", "logout", u, sid).getInt("err"));
		assertEquals(1, post("http://www.server.example/api/user/keepAlive", "x", u, sid).getInt("err"));
		u.put("username", "t@school.example");
		assertEquals("t@school.example", post("http://www.videoapp.example/api/user/login", "login", u, "null").getString("username"));
		assertEquals(1, post("http://www.school-portal.example/api/user/login", "login", u.put("password", "wrong"), "null").getInt("err"));
	}
}

/*
 * Reads text lines from a byte stream one byte at a time and decodes each line as UTF-8.
 */
package com.qualazo.iteacherphone.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

public class StreamTool {
	/**
	 * 读取一行（不含 \r、\n、\r\n 行尾）；流已结束且未读到字符时返回 null。
	 */
	public static String readLine(PushbackInputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') break;
			if (c == '\r') {
				// A lone carriage return can end a line, so one byte is peeked and pushed back
				// when it does not complete a CRLF pair. The stream must therefore allow at least
				// one byte of pushback.
				int next = in.read();
				if (next != '\n' && next != -1) in.unread(next);
				break;
			}
			buf.write(c);
		}
		// Input "ab\r\ncd" gives "ab", then "cd", then null. A blank line still yields "".
		if (c == -1 && buf.size() == 0) return null;
		return buf.toString("UTF-8");
	}
}

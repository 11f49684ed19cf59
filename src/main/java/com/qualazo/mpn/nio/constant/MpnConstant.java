/*
 * Shared protocol constants: message type names, the short JSON keys the message classes read and
 * write, numeric option codes for fields such as chat type, scope and format, and session
 * attribute names. The values sit in nested classes and hold no state. Callers therefore refer to
 * them by path, such as MpnConstant.MessageType.LOGIN. DeliverChatMessage and SubmitChatMessage
 * use MessageType for their "type" value and MessageParamName for every key.
 */
package com.qualazo.mpn.nio.constant;

/**
 * Fields declared directly in an interface are implicitly public static final, so implementing
 * classes see these four without a qualifier.
 */
public interface MpnConstant {
	int MPN_DEFAULT_MESSAGE_ORDER = 1;
	int USER_STYLE_UNKNOW = 0;
	String MULTI_VALUE_SEPARATE = ",";
	byte MESSAGE_SEPARATE = 0x08;
	
	/**
	 * Levels rise from 0 to 2 in the order NOTICE, WARN, ERROR.
	 */
	static class InternalLevelOption{
		public static final int NOTICE = 0;
		public static final int WARN = 1;
		public static final int ERROR = 2;
	}
	
	//消息类型
	static class MessageType{
		/**
		 * Each request type here has a response formed by appending "Res", as login/loginRes and
		 * sc/scRes. upRes has no matching request in this class, and internal has no response.
		 */
		public static final String LOGIN = "login";
		public static final String LOGIN_RES = "loginRes";
		public static final String LOGOUT = "logout";
		public static final String LOGOUT_RES = "logoutRes";
		/**
		 * 心跳包
		 */
		public static final String ACTIVE = "act";
		public static final String ACTIVE_RES = "actRes";
		public static final String INIT = "init";
		public static final String INIT_RES = "initRes";
		
		public static final String SUBMIT_CHAT = "sc";
		public static final String DELIVER_CHAT = "dc";
		public static final String SUBMIT_CHAT_RES = "scRes";
		public static final String DELIVER_CHAT_RES = "dcRes";
		/**
		 * "sn" is also the key MessageParamName.MESSAGE_SN. They don't clash, because a type is
		 * written as the value under the "type" key, never as a key itself.
		 */
		public static final String SUBMIT_NOTICE = "sn";
		public static final String DELIVER_NOTICE = "dn";
		public static final String SUBMIT_NOTICE_RES = "snRes";
		public static final String DELIVER_NOTICE_RES = "dnRes";
		
		public static final String UPLOAD_RES = "upRes";
		/*
		 * 内部通道
		 */
		public static final String INTERNAL = "internal";
	}
	
	/**
	 * These are boxed Integers, matching the Integer ctype field of the chat messages. The codes
	 * differ from ReceiveScopeOption, where GROUP is 2 rather than 1.
	 */
	static class ChatTypeOption{
		public static final Integer PRIVATE = 0;
		public static final Integer GROUP = 1;
		public static final Integer TOPIC = 2;
		public static final Integer REPLY = 3;
	}
	
	static class ReceiveScopeOption{
		public static final int ALL = 0;
		public static final int PERSON = 1;
		public static final int GROUP = 2;
		public static final int ORGAN = 3;
		public static final int TOPIC = 4;
	}
	
	static class MessageModeOption{
		public static final int OFFLINE = 0;
		public static final int ONLINE = 1;
	}
	
	static class FormatOption{
		public static final int TEXT = 0;
		public static final int IMAGE = 1;
		public static final int AUDIO = 2;
		public static final int VIDEO = 3;
		public static final int FILE = 4;
	}
	
	static class Platform{
		public static int ANDROID = 0;
		public static int IOS = 1;
	}
	
	static class MessageResultOption{
		public static final int OK = 0;
		public static final int FAILED = 1;
	}
	
	/**
	 * Each message class maps these keys to its fields both in its JSON constructor and in
	 * toJsonString. A key a class doesn't handle falls through to setParam.
	 */
	static class MessageParamName{
		public static final String MESSAGE_ID = "msgId";
		public static final String SENDER_ID = "sid";
		public static final String HEAD_PIC = "head";
		public static final String SENDER_TYPE = "stype";
		public static final String RECEIVER_ID = "rid";
		public static final String GROUP_ID = "gid";
		//多个组织id
		public static final String ORGAN_ID_LIST = "oids";
		//接收范围
		public static final String NOTICE_SCOPE = "ns";
		public static final String CHAT_TYPE = "ctype";
		//消息模式,在线/离线
		public static final String MESSAGE_MODE = "mode";
		//内容类型,文本/图片/音频/视频
		public static final String FORMAT = "format";
		//消息内容
		public static final String INFO = "info";
		//标题
		public static final String TITLE = "title";
		//图片链接
		public static final String IMAGE_URL = "imgUrl";
		public static final String FILE_URL = "fileUrl";
		public static final String MESSAGE_SN = "sn";
		/**
		 * 发送者名称
		 */
		public static final String SENDER_NAME = "sname";
		/**
		 * 平台标识
		 */
		public static final String PLATFORM = "platform";
		public static final String APNS_TOKEN = "apnsToken";
		public static final String INTERNAL_LEVEL = "lev";
		public static final String RESULT = "result";
		public static final String TYPE = "type";
		public static final String URL = "url";
		public static final String TIMESTAMP = "timestamp";
		/**
		 * DeliverChatMessage carries both "st" and "timestamp"; SubmitChatMessage carries only
		 * "timestamp".
		 */
		public static final String SUBMIT_TIMESTAMP = "st";
		public static final String PASSWORD = "pwd";
		
		public static final String DEVICE_ID = "did";
		
		public static final String GROUP_ID_LIST = "gids";
		public static final String USER_ID = "uid";
		public static final String TOKEN = "token";
		
		public static final String LIVE_HOURS = "live";
		
		public static final String HASHCODE = "hash";
		public static final String CHANNEL_ID = "cid";

		public static final String USER_STYLE = "us";
		public static final String ATTRS = "attrs";
		public static final String THUMB = "thumb";
		
		public static final String ORIGIN_ID = "orid"; //原始文章id
		public static final String ORIGIN_DATE = "ordate"; //文章日期
	}
	
	/**
	 * These are attribute names, not JSON keys. PLATFORM and APNS_TOKEN share their strings with
	 * MessageParamName but are used apart from it.
	 */
	static class IoSessionAttributeName{
		public static final String DEVICE_ID = "deviceId";
		public static final String HASH_CODE = "hashCode";
		public static final String PLATFORM = "platform";
		public static final String USER_INFO = "userInfo";
		public static final String LOGIN_TIME = "loginTime";
		public static final String APNS_TOKEN = "apnsToken";
		public static final String INIT_TIME = "initTime";
		public static final String LAST_ACTION = "lastAction";
	}
	
	static class SessionStatus{
		public static int STATUS_OK = 0;
		public static int STATUS_CLOSED = 1;
	}
	
}

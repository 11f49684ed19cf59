/*
 * Holds one chat message of type "dc" and converts it between a JSON object and a JSON string. The
 * JSON constructor routes each known key to a typed setter, appends the attrs array to the list,
 * and passes every other key to the inherited setParam. toJsonString writes the type tag, then the
 * typed fields, then attrs, then the inherited param map, so parsed extra keys are written back
 * out.
 */
package com.qualazo.mpn.nio.mutual;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.qualazo.mpn.nio.constant.MpnConstant.MessageParamName;
import com.qualazo.mpn.nio.constant.MpnConstant.MessageType;

public class DeliverChatMessage extends MinaMessage implements Serializable{

	private Long msgId;
	private Long submitTimestamp;
	private String sid;
	private String head;
	private Integer us;
	private Integer ctype;
	private String gid;
	private String info;
	//发送人名称
	private String sname;
	/**
	 * Starts as an empty list so the JSON constructor can append to it directly. setAttrs may
	 * later replace it with null, which addAttr and toJsonString both handle.
	 */
	private List<String> attrs = new ArrayList<String>();

	public DeliverChatMessage(){
		
	}

	/**
	 * A JSONException on any key ends the whole loop and is rethrown as an
	 * IllegalArgumentException, so the caller gets an exception instead of a partly filled
	 * message.
	 */
	public DeliverChatMessage(JSONObject json) {
		Iterator<String> it = json.keys();
		JSONArray jList;
		try {
			while(it.hasNext()){
				String key = it.next();
				// No branch matches the "type" key, so parsing the output of toJsonString puts
				// "type" into the param map through the final else.
				if(key.equals(MessageParamName.TIMESTAMP)){
					this.setTimestamp(json.getLong(key));
				}else if(key.equals(MessageParamName.SUBMIT_TIMESTAMP)){
					this.setSubmitTimestamp(json.getLong(key));
				}else if(key.equals(MessageParamName.MESSAGE_ID)){
					this.setMsgId(json.getLong(key));
				}else if(key.equals(MessageParamName.SENDER_ID)){
					this.setSid(json.getString(key));
				}else if(key.equals(MessageParamName.HEAD_PIC)){
					this.setHead(json.getString(key));
				}else if(key.equals(MessageParamName.SENDER_NAME)){
					this.setSname(json.getString(key));
				}else if(key.equals(MessageParamName.USER_STYLE)){
					this.setUs(json.getInt(key));
				}else if(key.equals(MessageParamName.CHAT_TYPE)){
					this.setCtype(json.getInt(key));
				}else if(key.equals(MessageParamName.GROUP_ID)){
					this.setGid(json.getString(key));
				}else if(key.equals(MessageParamName.INFO)){
					this.setInfo(json.getString(key));
				}else if(key.equals(MessageParamName.ATTRS)){
					// getJSONArray throws when the value isn't an array. An empty array adds
					// nothing, and ["a","b"] appends two elements.
					jList = json.getJSONArray(key);
					if(jList != null && jList.length() > 0){
						for(int i = 0, len = jList.length(); i < len; i++){
							this.attrs.add(jList.getString(i));
						}
					}
				}else{
					this.setParam(key, json.getString(key));
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public Long getSubmitTimestamp() {
		return submitTimestamp;
	}

	public void setSubmitTimestamp(Long submitTimestamp) {
		this.submitTimestamp = submitTimestamp;
	}
	
	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public Integer getUs() {
		return us;
	}

	public void setUs(Integer us) {
		this.us = us;
	}
	

	public Integer getCtype() {
		return ctype;
	}

	/**
	 * Takes a primitive int, so passing a null Integer throws NullPointerException on unboxing.
	 */
	public void setCtype(int ctype) {
		this.ctype = ctype;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	
	
	public String getSname() {
		return sname;
	}

	public void setSname(String sname) {
		this.sname = sname;
	}

	
	/**
	 * Returns the field itself, so changing the returned list changes this message.
	 */
	public List<String> getAttrs() {
		return attrs;
	}

	public void setAttrs(List<String> attrs) {
		this.attrs = attrs;
	}
	
	/**
	 * Ignores null, empty and whitespace-only input (per StringUtils.isBlank). Recreates the list
	 * if setAttrs(null) left it null.
	 */
	public void addAttr(String attr){
		if(!StringUtils.isBlank(attr)){
			if(this.attrs == null){
				this.attrs = new ArrayList<String>();
			}
			this.attrs.add(attr);
		}
	}

	@Override
	public String toJsonString() {
		JSONObject json = new JSONObject();
		jsonPut(json, MessageParamName.TYPE, MessageType.DELIVER_CHAT);
		jsonPut(json, MessageParamName.TIMESTAMP, this.timestamp);
		jsonPut(json, MessageParamName.SUBMIT_TIMESTAMP, this.submitTimestamp);
		jsonPut(json, MessageParamName.MESSAGE_ID, this.msgId);
		jsonPut(json, MessageParamName.SENDER_ID, this.sid);
		jsonPut(json, MessageParamName.SENDER_NAME, this.sname);
		// head is the only field left out entirely when null; the others go to jsonPut even when
		// null.
		if(this.head != null){
			jsonPut(json, MessageParamName.HEAD_PIC, this.head);
		}
		jsonPut(json, MessageParamName.USER_STYLE, this.us);
		jsonPut(json, MessageParamName.CHAT_TYPE, this.ctype);
		jsonPut(json, MessageParamName.GROUP_ID, this.gid);
		jsonPut(json, MessageParamName.INFO, this.info);
		
		// attrs is always written, as [] when the list is null or empty.
		JSONArray attrsJList = new JSONArray();
		if(this.attrs != null && !this.attrs.isEmpty()){
			for(String attr : this.attrs){
				attrsJList.put(attr);
			}
		}
		jsonPut(json, MessageParamName.ATTRS, attrsJList);
		
		// Params are written after the fixed fields, so a param under a fixed key such as "type"
		// reaches jsonPut last.
		for(String key : this.paramMap.keySet()){
			jsonPut(json, key, this.paramMap.get(key));
		}
		return json.toString();
	}
	
	@Override
	public String getType(){
		return MessageType.DELIVER_CHAT;
	}

}

/*
 * Holds one chat message of type "sc" with sn, us, ctype, rid, info and attrs, and converts it
 * between a JSON object and a JSON string the same way DeliverChatMessage does. The constructor
 * maps known keys to setters, appends the attrs array and sends other keys to setParam.
 * toJsonString writes the type tag, the fields, attrs and then the param map.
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

public class SubmitChatMessage extends MinaMessage implements Serializable{

	/**
	 * Read and written under the key "sn". DeliverChatMessage has no such field and uses msgId
	 * instead.
	 */
	private Long sn;
	private Integer us;
	private Integer ctype;
	private String rid;
	private String info;
	private List<String> attrs = new ArrayList<String>();
	
	public SubmitChatMessage(){
		
	}

	/**
	 * Parses the same way as DeliverChatMessage. A JSONException stops parsing and is rethrown
	 * as an IllegalArgumentException, so no partly filled message is returned.
	 */
	public SubmitChatMessage(JSONObject json) {
		Iterator<String> it = json.keys();
		JSONArray jList;
		try {
			while(it.hasNext()){
				String key = it.next();
				// No branch matches "type", so that key lands in the param map like any unknown
				// key.
				if(key.equals(MessageParamName.TIMESTAMP)){
					this.setTimestamp(json.getLong(key));
				}else if(key.equals(MessageParamName.MESSAGE_SN)){
					this.setSn(json.getLong(key));
				}else if(key.equals(MessageParamName.USER_STYLE)){
					this.setUs(json.getInt(key));
				}else if(key.equals(MessageParamName.CHAT_TYPE)){
					this.setCtype(json.getInt(key));
				}else if(key.equals(MessageParamName.RECEIVER_ID)){
					this.setRid(json.getString(key));
				}else if(key.equals(MessageParamName.INFO)){
					this.setInfo(json.getString(key));
				}else if(key.equals(MessageParamName.ATTRS)){
					// A non-array value throws. Elements are appended to the list created at field
					// initialisation, so an empty array leaves attrs empty.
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
			throw new IllegalArgumentException("Malformed submit chat message", e);
		}
	}
	
	public Long getSn() {
		return sn;
	}

	public void setSn(Long sn) {
		this.sn = sn;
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
	 * Primitive parameter: a null Integer argument throws NullPointerException on unboxing.
	 */
	public void setCtype(int ctype) {
		this.ctype = ctype;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public List<String> getAttrs() {
		return attrs;
	}

	public void setAttrs(List<String> attrs) {
		this.attrs = attrs;
	}
	
	/**
	 * Skips null or blank strings, and rebuilds the list if setAttrs(null) cleared it.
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
		jsonPut(json, MessageParamName.TYPE, MessageType.SUBMIT_CHAT);
		jsonPut(json, MessageParamName.TIMESTAMP, this.timestamp);
		jsonPut(json, MessageParamName.MESSAGE_SN, this.sn);
		jsonPut(json, MessageParamName.USER_STYLE, this.us);
		jsonPut(json, MessageParamName.CHAT_TYPE, this.ctype);
		jsonPut(json, MessageParamName.RECEIVER_ID, this.rid);
		jsonPut(json, MessageParamName.INFO, this.info);
		

		// Always written, as [] when attrs is null or empty.
		JSONArray attrsJList = new JSONArray();
		if(this.attrs != null && !this.attrs.isEmpty()){
			for(String attr : this.attrs){
				attrsJList.put(attr);
			}
		}
		jsonPut(json, MessageParamName.ATTRS, attrsJList);
		
		// Params follow the fixed fields, so a param under a fixed key such as "type" reaches
		// jsonPut last.
		for(String key : this.paramMap.keySet()){
			jsonPut(json, key, this.paramMap.get(key));
		}
		return json.toString();
	}
	
	/**
	 * Returns the same "sc" value that toJsonString writes under "type".
	 */
	@Override
	public String getType(){
		return MessageType.SUBMIT_CHAT;
	}
	
}

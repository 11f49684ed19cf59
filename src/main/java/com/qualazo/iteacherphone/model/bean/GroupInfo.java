/*
 * Carries a group's identity, owner and manager details, groupType and groupModeId, dates, member
 * and video counts with their caps, description, keys, catalog code and a selection flag. It can
 * pass between Android components as a Parcelable. writeToParcel writes the fields in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 * clone makes a field-by-field copy.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupInfo implements Parcelable,Cloneable {
	private long id;
	private String groupName;
	
	private String groupHead;
	private long ownerId;
	private String ownerNickname;
	private String ownerHead;
	private long managerId;
	private String managerNickname;
	private String managerHead;
	private int groupType;
	private long groupModeId;
	private long createDate;
	private long expireDate;	
	private int memberCount;
	private int maxMemberCount;
	private int videoCount;
	private int maxVideoCount;
	/**
	 * Both flags are written as one byte each, 1 for true and 0 for false. On reading, any nonzero
	 * byte counts as true.
	 */
	private boolean isClosed = false;
	private boolean selected = false;
	private String descr;
	
	private String keys;
	
	private String catalogCode;
	
	
	
	/**
	 * Fields keep their defaults, with isClosed and selected false, until setters fill them.
	 */
	public GroupInfo() {
		
	}
	
	/**
	 * Required by the Parcelable contract so Android can rebuild instances. createFromParcel
	 * delegates to the Parcel constructor, and newArray returns an array of nulls.
	 */
	public static final Parcelable.Creator<GroupInfo> CREATOR= new Creator<GroupInfo>() {  
	    @Override  
	    public GroupInfo createFromParcel(Parcel in) {  
	        return new GroupInfo(in);
	    }  
	    @Override  
	    public GroupInfo[] newArray(int size) {  
	        return new GroupInfo[size];  
	    }  
	}; 
	
	/**
	 * Must read exactly the sequence writeToParcel writes, including groupModeId before groupType.
	 * A field added or reordered on one side must be matched on the other, or every later field is
	 * read from the wrong position.
	 */
	public GroupInfo(Parcel in) {
		id = in.readLong();
		groupName = in.readString();
		
		groupHead = in.readString();
		ownerId = in.readLong();
		ownerNickname = in.readString();
		ownerHead = in.readString();
		managerId = in.readLong();
		managerNickname = in.readString();
		managerHead = in.readString();
		groupModeId = in.readLong();
		groupType = in.readInt();
		
		createDate = in.readLong();
		expireDate = in.readLong();
		
		memberCount = in.readInt();
		maxMemberCount = in.readInt();
		videoCount = in.readInt();
		maxVideoCount = in.readInt();
		// Reads the closed flag before descr, keys and catalogCode, and reads selected last,
		// mirroring the writes.
		isClosed = in.readByte() != 0; 
		descr = in.readString();
		keys = in.readString();
		
		catalogCode = in.readString();
		
		selected = in.readByte() != 0;
	}
	
	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupHead() {
		return groupHead;
	}

	public void setGroupHead(String groupHead) {
		this.groupHead = groupHead;
	}

	public String getManagerHead() {
		return managerHead;
	}

	public void setManagerHead(String managerHead) {
		this.managerHead = managerHead;
	}

	public String getOwnerHead() {
		return ownerHead;
	}

	public void setOwnerHead(String ownerHead) {
		this.ownerHead = ownerHead;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public long getManagerId() {
		return managerId;
	}

	public void setManagerId(long managerId) {
		this.managerId = managerId;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getMaxMemberCount() {
		return maxMemberCount;
	}

	public void setMaxMemberCount(int maxMemberCount) {
		this.maxMemberCount = maxMemberCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public void setMaxVideoCount(int maxVideoCount) {
		this.maxVideoCount = maxVideoCount;
	}

	public String getOwnerNickname() {
		return ownerNickname;
	}

	public void setOwnerNickname(String ownerNickname) {
		this.ownerNickname = ownerNickname;
	}

	public String getManagerNickname() {
		return managerNickname;
	}

	public void setManagerNickname(String managerNickname) {
		this.managerNickname = managerNickname;
	}

	public boolean getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public long getGroupModeId() {
		return groupModeId;
	}

	public void setGroupModeId(long groupModeId) {
		this.groupModeId = groupModeId;
	}

	public String getCatalogCode() {
		return catalogCode;
	}

	public void setCatalogCode(String catalogCode) {
		this.catalogCode = catalogCode;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	
	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * String fields may be null: Parcel.writeString accepts null, and readString returns it. The
	 * flags argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(groupName);
		
		dest.writeString(groupHead);
		dest.writeLong(ownerId);
		dest.writeString(ownerNickname);
		dest.writeString(ownerHead);
		dest.writeLong(managerId);
		dest.writeString(managerNickname);
		dest.writeString(managerHead);
		dest.writeLong(groupModeId);
		dest.writeInt(groupType);
		
		dest.writeLong(createDate);
		dest.writeLong(expireDate);
		
		dest.writeInt(memberCount);
		dest.writeInt(maxMemberCount);
		dest.writeInt(videoCount);
		dest.writeInt(maxVideoCount);
		dest.writeByte((byte) (isClosed ? 1 : 0));
		
		dest.writeString(descr);
		dest.writeString(keys);
		dest.writeString(catalogCode);
		dest.writeByte((byte) (selected ? 1 : 0));
	}
	
	/**
	 * Makes a shallow copy through Object.clone. Every field is a primitive or an immutable
	 * String, so the copy shares nothing mutable. The exception cannot occur because the class
	 * implements Cloneable.
	 */
	@Override
	public GroupInfo clone(){
		try{
			GroupInfo clone = (GroupInfo) super.clone();
			return clone;
		}catch(CloneNotSupportedException e){
			throw new RuntimeException(e);
		}		
	}
}

/*
 * Holds one book category parsed from JSON: an id, a name, an image address and three rank
 * strings. readFromJSONObject fills these fields from the keys named in the PARAM_ constants. The
 * getters and setters then read or replace the values.
 */
package com.netease.book.model;

import com.netease.util.model.BaseColumnInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCategory extends BaseColumnInfo{
	private String categoryName;
	private String cid;
	private String rank1;
	private String rank2;
	private String rank3;
	private String imgUrl;
	
	public static final String PARAM_CID= "cid";
	public static final String PARAM_IMG= "img";
	public static final String PARAM_RANK1= "rank1";
	public static final String PARAM_RANK2= "rank2";
	public static final String PARAM_RANK3= "rank3";
	public static final String PARAM_NAME= "name";
	
	/**
	 * Runs the base parse first, then copies each key that is present into its field. An absent
	 * key leaves its field unchanged, so parsing into a reused instance keeps the earlier values
	 * for missing keys. A null object sets nothing in this class.
	 */
	@Override
	public void readFromJSONObject(JSONObject object) throws JSONException {
		super.readFromJSONObject(object);
		if(object != null){
			if(object.has(PARAM_CID)){
				this.cid = object.getString(PARAM_CID);
			}
			if(object.has(PARAM_IMG)){
				this.imgUrl = object.getString(PARAM_IMG);
			}
			if(object.has(PARAM_RANK1)){
				this.rank1 = object.getString(PARAM_RANK1);
			}
			if(object.has(PARAM_RANK2)){
				this.rank2 = object.getString(PARAM_RANK2);
			}
			if(object.has(PARAM_RANK3)){
				this.rank3 = object.getString(PARAM_RANK3);
			}
			if(object.has(PARAM_NAME)){
				this.categoryName = object.getString(PARAM_NAME);
			}
			
		}
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getRank1() {
		return rank1;
	}

	public void setRank1(String rank1) {
		this.rank1 = rank1;
	}

	public String getRank2() {
		return rank2;
	}

	public void setRank2(String rank2) {
		this.rank2 = rank2;
	}

	public String getRank3() {
		return rank3;
	}

	public void setRank3(String rank3) {
		this.rank3 = rank3;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	
}

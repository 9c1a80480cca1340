package com.milelix.facebook.vo;

/**
 * The Facebook user of the current session: the id from login, the profile from the Graph "me"
 * answer (FacebookCore.getUserInfo). Fields stay null until filled.
 */
public class UserInfoVo
{
	public String user_id;
	public String name;
	public String link;
	public String gender;
	public String email;
	/**
	 * Address of the profile picture (picture.data.url in the Graph answer).
	 */
	public String picture;
	public String locale;
}

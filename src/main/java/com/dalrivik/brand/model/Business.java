package com.dalrivik.brand.model;

import java.util.HashMap;

/**
 * A brand as the businesses list returns it.
 */
public class Business {

	private String id;
	private String name;
	private String avatar;
	private String avatarThumb;
	private boolean followed;
	private String brandMembers;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setAvatarThumb(String avatarThumb) {
		this.avatarThumb = avatarThumb;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public void setBrandMembers(String brandMembers) {
		this.brandMembers = brandMembers;
	}

	/** followed is "true" or "false"; unset strings are null. */
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("name", name);
		map.put("avatar", avatar);
		map.put("avatar_thumb", avatarThumb);
		map.put("followed", String.valueOf(followed));
		map.put("brand_members", brandMembers);
		return map;
	}
}

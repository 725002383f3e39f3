/*
 * Holds one account for the posting screen: its identity strings, a checked flag, a type, and
 * optional group lists with the positions of the checked groups. It is Parcelable so it can travel
 * in intents and saved state. writeToParcel and the Parcel constructor must keep the same field
 * order, or fields read back shifted.
 */
package com.belvania.spatio.util.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An account offered for posting. Type 0 is a Facebook profile, 1 a Facebook page, 2 Twitter.
 * Group names and ids pair up by position; checked groups are indexes into them (null = none).
 */
public class AccountModel implements Parcelable {
	private final String mId;
	private final String mName;
	private final String mFullName;
	private final String mAvatarUrl;
	/**
	 * The checked flag is the only scalar that can change after construction, through setChecked.
	 */
	private boolean mChecked;
	private final int mType;
	/**
	 * The group lists start empty rather than null for accounts built by the public constructor. A
	 * parcelled copy gets back whatever lists were written.
	 */
	private ArrayList<String> mGroupNames = new ArrayList<String>();
	private ArrayList<String> mGroupIds = new ArrayList<String>();
	/**
	 * Null until it is set. writeIntArray writes null as a negative length, and createIntArray
	 * reads that back as null.
	 */
	private int[] mCheckedGroups;

	public AccountModel(String id, String name, String fullName, String avatarUrl, boolean checked, int type) {
		mId = id;
		mName = name;
		mFullName = fullName;
		mAvatarUrl = avatarUrl;
		mChecked = checked;
		mType = type;
	}

	private AccountModel(Parcel in) {
		mId = in.readString();
		mName = in.readString();
		mFullName = in.readString();
		mAvatarUrl = in.readString();
		// The boolean travels as a byte, 0 or 1, matching the writeByte in writeToParcel.
		mChecked = in.readByte() != 0;
		mType = in.readInt();
		mGroupNames = in.createStringArrayList();
		mGroupIds = in.createStringArrayList();
		mCheckedGroups = in.createIntArray();
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getFullName() {
		return mFullName;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public int getType() {
		return mType;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	public ArrayList<String> getGroupNames() {
		return mGroupNames;
	}

	public void setGroupNames(ArrayList<String> groupNames) {
		mGroupNames = groupNames;
	}

	public ArrayList<String> getGroupids() {
		return mGroupIds;
	}

	public void setGroupIds(ArrayList<String> groupIds) {
		mGroupIds = groupIds;
	}

	/**
	 * Returns the array itself, not a copy, so a caller's changes show in this account. The group
	 * getters behave the same way.
	 */
	public int[] getCheckedGroups() {
		return mCheckedGroups;
	}

	public void setCheckedGroups(int[] checkedGroups) {
		mCheckedGroups = checkedGroups;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mFullName);
		dest.writeString(mAvatarUrl);
		dest.writeByte((byte) (mChecked ? 1 : 0));
		dest.writeInt(mType);
		dest.writeStringList(mGroupNames);
		dest.writeStringList(mGroupIds);
		dest.writeIntArray(mCheckedGroups);
	}

	/**
	 * The platform looks up this static field to rebuild accounts, and arrays of them, from a
	 * parcel.
	 */
	public static final Parcelable.Creator<AccountModel> CREATOR = new Parcelable.Creator<AccountModel>() {
		public AccountModel createFromParcel(Parcel in) {
			return new AccountModel(in);
		}

		public AccountModel[] newArray(int size) {
			return new AccountModel[size];
		}
	};
}

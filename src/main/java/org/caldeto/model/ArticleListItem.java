/*
 * Holds the fields of an article that lists show, and lets them pass between Android components as
 * a Parcelable. An item is filled from a full ArticleRecord, through setters, or from a Parcel by
 * way of CREATOR and the Parcel constructor. That constructor must read in the same order that
 * writeToParcel writes. Two items are equal when their article ids match.
 */
package org.caldeto.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ArticleListItem implements Parcelable {
	/**
	 * Android finds this field by name to rebuild items. createFromParcel hands off to the Parcel
	 * constructor, and newArray returns an array of the given size filled with nulls.
	 */
	public static final Creator<ArticleListItem> CREATOR = new Creator<ArticleListItem>() {
		@Override
		public ArticleListItem createFromParcel(Parcel in) {
			return new ArticleListItem(in);
		}

		@Override
		public ArticleListItem[] newArray(int size) {
			return new ArticleListItem[size];
		}

	};
	private String pageName;
	private String displayName;
	private String briefDesignDescription;
	private Date publishedDate;
	private long articleId;
	private boolean favorite;
	private String topSubspecialty;
	private String topDisease;

	/**
	 * Copies the list-facing fields from a full record.
	 */
	public ArticleListItem(ArticleRecord articleRecord) {
		// A null record throws NullPointerException at this first getter. Only these eight fields
		// are copied, so the record's id lists and other details stay behind.
		this.briefDesignDescription = articleRecord.getBriefDesignDescription();
		this.articleId = articleRecord.getArticleId();
		this.pageName = articleRecord.getPageName();
		this.publishedDate = articleRecord.getPublishedDate();
		this.displayName = articleRecord.getDisplayName();
		this.favorite = articleRecord.isFavorite();
		this.topSubspecialty = articleRecord.getTopSubspecialty();
		this.topDisease = articleRecord.getTopDisease();
	}

	/**
	 * Leaves strings and the date null, the id 0 and favorite false until setters fill them.
	 */
	public ArticleListItem() {
		
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes (brief design description, id, page name,
	 * display name, top subspecialty, top disease). Any change to one side must be mirrored in
	 * the other.
	 */
	protected ArticleListItem(Parcel in) {
		// publishedDate and favorite are not in the parcel, so an item rebuilt here has a null
		// date and favorite false.
		this.briefDesignDescription = in.readString();
		this.articleId = in.readLong();
		this.pageName = in.readString();
		this.displayName = in.readString();
		this.topSubspecialty = in.readString();
		this.topDisease = in.readString();
	}

	public String getBriefDesignDescription() {
		return briefDesignDescription;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setBriefDesignDescription(String briefDesignDescription) {
		this.briefDesignDescription = briefDesignDescription;
	}

	public void setPublishedDate(Date publishedDate) {
		this.publishedDate = publishedDate;
	}

	public void setFavorite(boolean isFavorite) {
		this.favorite = isFavorite;
	}

	public long getArticleId() {
		return articleId;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getPageName() {
		return pageName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Date getPublishedDate() {
		return publishedDate;
	}

	/**
	 * Returning 0 declares that the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public boolean equals(Object object) {
		// Only the id is compared, so id 42 named "Alpha" equals id 42 named "Beta". Null or any
		// other type falls through to Object.equals, which compares identity and so gives false.
		if (object != null && object instanceof ArticleListItem) {
			return ((ArticleListItem) object).getArticleId() == this.articleId;
		} else {
			return super.equals(object);
		}
	}

	@Override
	public String toString() {
		// Returns null while displayName is unset.
		return displayName;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Parcels carry no field tags, so a change to this order must be made in the Parcel
		// constructor too, or values are read into the wrong fields.
		out.writeString(this.briefDesignDescription);
		out.writeLong(this.articleId);
		out.writeString(this.pageName);
		out.writeString(this.displayName);
		out.writeString(this.topSubspecialty);
		out.writeString(this.topDisease);
	}

	public void setTopSubspecialty(String topSubspecialty) {
		this.topSubspecialty = topSubspecialty;
	}

	public void setTopDisease(String topDisease) {
		this.topDisease = topDisease;
	}

	public String getTopSubspecialty() {
		return topSubspecialty;
	}

	public String getTopDisease() {
		return topDisease;
	}

}

package org.caldeto.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * List row for one article that can cross an Android Parcel. Only six fields are parceled, so
 * publishedDate and favorite arrive as null and false on the receiving side.
 */
public class ArticleListItem implements Parcelable {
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
	private String subspecialty;
	private String displayName;
	private String title;
	private Date publishedDate;
	private long articleId;
	private boolean favorite;
	private String authorLine;
	private String sourceLine;

	/**
	 * Copies the list-facing fields from a full record. The subspecialty field is filled from the
	 * record's wiki URL.
	 */
	public ArticleListItem(ArticleRecord articleRecord) {
		this.title = articleRecord.getTitle();
		this.articleId = articleRecord.getArticleId();
		this.subspecialty = articleRecord.getWikiUrl();
		this.publishedDate = articleRecord.getPublishedDate();
		this.displayName = articleRecord.getDisplayName();
		this.favorite = articleRecord.isFavorite();
		this.authorLine = articleRecord.getAuthorLine();
		this.sourceLine = articleRecord.getSourceLine();
	}

	public ArticleListItem() {
		
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes (title, id, subspecialty, display name,
	 * author line, source line). Any change to one side must be mirrored in the other.
	 */
	protected ArticleListItem(Parcel in) {
		this.title = in.readString();
		this.articleId = in.readLong();
		this.subspecialty = in.readString();
		this.displayName = in.readString();
		this.authorLine = in.readString();
		this.sourceLine = in.readString();
	}

	public String getTitle() {
		return title;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public void setSubspecialty(String subspecialty) {
		this.subspecialty = subspecialty;
	}

	public String getSubspecialty() {
		return subspecialty;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Date getPublishedDate() {
		return publishedDate;
	}

	public int describeContents() {
		return 0;
	}

	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public boolean equals(Object object) {
		if (object != null && object instanceof ArticleListItem) {
			return ((ArticleListItem) object).getArticleId() == this.articleId;
		} else {
			return super.equals(object);
		}
	}

	@Override
	public String toString() {
		return displayName;
	}

	/**
	 * The field order here is the contract read back by the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.title);
		out.writeLong(this.articleId);
		out.writeString(this.subspecialty);
		out.writeString(this.displayName);
		out.writeString(this.authorLine);
		out.writeString(this.sourceLine);
	}

	public void setAuthorLine(String authorLine) {
		this.authorLine = authorLine;
	}

	public void setSourceLine(String sourceLine) {
		this.sourceLine = sourceLine;
	}

	public String getAuthorLine() {
		return authorLine;
	}

	public String getSourceLine() {
		return sourceLine;
	}

}

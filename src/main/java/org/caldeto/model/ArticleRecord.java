package org.caldeto.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Full article data as loaded, from which ArticleListItem copies a subset.
 */
public class ArticleRecord {

	private String journalName;
	private String title;
	private Date publishedDate;
	private Date updatedDate;
	private String subspecialty;
	private String disease;
	private String reference;
	private String doi;
	private long articleId;
	private long revision;
	private String wikiUrl;
	private String imageUrl;
	private String summary;
	private String abstractText;
	private String displayName;
	private boolean favorite;
	private String authorLine;
	private String sourceLine;
	/**
	 * The id lists start empty, and addSubspecialtyId and addDiseaseId never remove duplicates.
	 * The getters hand back these same lists, so changes made through them alter the record.
	 */
	private List<Long> subspecialtyIds = new ArrayList<Long>();
	private List<Long> diseaseIds = new ArrayList<Long>();

	public ArticleRecord() {
	}

	public String getJournalName() {
		return journalName;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setJournalName(String journalName) {
		this.journalName = journalName;
	}

	public void setPublishedDate(Date publishedDate) {
		this.publishedDate = publishedDate;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getTitle() {
		return title;
	}
	
	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setRevision(long revision) {
		this.revision = revision;
	}

	public String getSubspecialty() {
		return subspecialty;
	}

	public void setSubspecialty(String subspecialty) {
		this.subspecialty = subspecialty;
	}
	
	public void addSubspecialtyId(long id) {
		subspecialtyIds.add(id);
	}

	public String getDisease() {
		return disease;
	}

	public void setDisease(String disease) {
		this.disease = disease;
	}
	
	public void addDiseaseId(long id) {
		diseaseIds.add(id);
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getDoi() {
		return doi;
	}

	public void setDoi(String doi) {
		this.doi = doi;
	}

	public long getArticleId() {
		return articleId;
	}

	public void setWikiUrl(String wikiUrl) {
		this.wikiUrl = wikiUrl;
	}

	public String getWikiUrl() {
		return wikiUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public long getRevision() {
		return revision;
	}
	
	public void setAbstractText(String abstractText) {
		this.abstractText = abstractText;
	}

	public Date getPublishedDate() {
		return publishedDate;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setAuthorLine(String authorLine) {
		this.authorLine = authorLine;
	}

	public String getSummary() {
		return summary;
	}

	public void setSourceLine(String sourceLine) {
		this.sourceLine = sourceLine;
	}

	public String getAbstractText() {
		return abstractText;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	public List<Long> getSubspecialtyIds() {
		return subspecialtyIds;
	}
	
	public List<Long> getDiseaseIds() {
		return diseaseIds;
	}

	public String getAuthorLine() {
		return authorLine;
	}

	public String getSourceLine() {
		return sourceLine;
	}
	

}

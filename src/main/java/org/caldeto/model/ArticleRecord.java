/*
 * Holds the full details of one article: text descriptions, citation, links, two numeric ids,
 * dates, a favorite flag, and the ids of its subspecialties and diseases. Values go in through
 * setters and the two add methods, and no value is checked. ArticleListItem copies its list fields
 * from a record.
 */
package org.caldeto.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleRecord {

	private String abbreviation;
	private String briefDesignDescription;
	/**
	 * Dates are stored and returned by reference, so changing a Date after setting it also changes
	 * this record.
	 */
	private Date publishedDate;
	private Date updatedDate;
	private String briefResultsDescription;
	private String citation;
	private String expansion;
	private String fullTextUrl;
	/**
	 * articleId is the id that ArticleListItem copies and compares on. pmid is a separate value
	 * kept only here.
	 */
	private long articleId;
	private long pmid;
	private String pageName;
	private String pdfUrl;
	private String title;
	private String trainingLevel;
	private String displayName;
	private boolean favorite;
	/**
	 * These single names are stored apart from the id lists below, and no code here keeps them in
	 * step with those lists.
	 */
	private String topSubspecialty;
	private String topDisease;
	/**
	 * Both lists start empty, so their getters never return null, and an empty list means no ids
	 * were added.
	 */
	private List<Long> subspecialtyIds = new ArrayList<Long>();
	private List<Long> diseaseIds = new ArrayList<Long>();

	/**
	 * Leaves every string and date null and both ids 0.
	 */
	public ArticleRecord() {
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public void setPublishedDate(Date publishedDate) {
		this.publishedDate = publishedDate;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getBriefDesignDescription() {
		return briefDesignDescription;
	}
	
	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public void setBriefDesignDescription(String briefDesignDescription) {
		this.briefDesignDescription = briefDesignDescription;
	}
	
	public void setPmid(long pmid) {
		this.pmid = pmid;
	}

	public String getBriefResultsDescription() {
		return briefResultsDescription;
	}

	public void setBriefResultsDescription(String briefResultsDescription) {
		this.briefResultsDescription = briefResultsDescription;
	}
	
	/**
	 * Appends without checking for duplicates, so adding id 5 twice leaves 5 in the list twice.
	 */
	public void addSubspecialtyId(long id) {
		subspecialtyIds.add(id);
	}

	public String getCitation() {
		return citation;
	}

	public void setCitation(String citation) {
		this.citation = citation;
	}
	
	/**
	 * Like addSubspecialtyId, duplicates are kept in the order they were added.
	 */
	public void addDiseaseId(long id) {
		diseaseIds.add(id);
	}

	public String getExpansion() {
		return expansion;
	}

	public void setExpansion(String expansion) {
		this.expansion = expansion;
	}

	public String getFullTextUrl() {
		return fullTextUrl;
	}

	public void setFullTextUrl(String fullTextUrl) {
		this.fullTextUrl = fullTextUrl;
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
	
	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	public String getPdfUrl() {
		return pdfUrl;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public long getPmid() {
		return pmid;
	}
	
	public void setTrainingLevel(String trainingLevel) {
		this.trainingLevel = trainingLevel;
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

	public void setTopSubspecialty(String topSubspecialty) {
		this.topSubspecialty = topSubspecialty;
	}

	public String getTitle() {
		return title;
	}

	public void setTopDisease(String topDisease) {
		this.topDisease = topDisease;
	}

	public String getTrainingLevel() {
		return trainingLevel;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	/**
	 * Returns the list itself rather than a copy, so a caller that changes it changes this record.
	 */
	public List<Long> getSubspecialtyIds() {
		return subspecialtyIds;
	}
	
	public List<Long> getDiseaseIds() {
		return diseaseIds;
	}

	public String getTopSubspecialty() {
		return topSubspecialty;
	}

	public String getTopDisease() {
		return topDisease;
	}
	

}

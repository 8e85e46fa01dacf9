/*
 * Holds the criteria for a log search: an application name, a begin and end date kept as plain
 * strings, and two maps from field name to the value to match, one for exact matching and one for
 * fuzzy matching.
 */
package cn.brarilin.cerc.dlog.domain;

import java.util.Map;

/**
 * for search log
 */
public class LogQuery {
	
	private String appName;
	private String beginDate;
	private String endDate;
	private Map<String, String> preciseClause;
	private Map<String, String> fuzzyClause;
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getBeginDate() {
		return beginDate;
	}
	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public Map<String, String> getPreciseClause() {
		return preciseClause;
	}
	public void setPreciseClause(Map<String, String> preciseClause) {
		this.preciseClause = preciseClause;
	}
	public Map<String, String> getFuzzyClause() {
		return fuzzyClause;
	}
	public void setFuzzyClause(Map<String, String> fuzzyClause) {
		this.fuzzyClause = fuzzyClause;
	}
	
	/**
	 * A null map and an empty map both count as having no clause, so callers can test this instead
	 * of checking for null themselves.
	 */
	public boolean containPreciseClause(){
		return preciseClause != null && !preciseClause.isEmpty();
	}
	public boolean containFuzzyClause(){
		return fuzzyClause != null && !fuzzyClause.isEmpty();
	}
}

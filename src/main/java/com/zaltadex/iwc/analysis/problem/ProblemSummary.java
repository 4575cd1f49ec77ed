/*
 * Holds the display fields of one problem within an analysis: score, alarm level, category, item
 * and summary text. setSummary strips a leading query label from the incoming text.
 * getDisplaySummary then joins the item description, or the item itself when no description is
 * set, with that cleaned summary.
 */
package com.zaltadex.iwc.analysis.problem;

import com.zaltadex.iwc.alarms.AlarmLevel;

public class ProblemSummary {

    private String analysisId;
    private String problemId;
    private double score;
    private AlarmLevel alarmLevel;
    private String summary;
    private ProblemCategory category;
    private String item;
    private String itemDescription;
    
    public ProblemSummary(String analysisId, String problemId) {
        this.analysisId = analysisId;
        this.problemId = problemId;
    }
    
    public String getAnalysisId() {
        return analysisId;
    }
    
    public String getProblemId() {
        return problemId;
    }
    
    public double getScore() {
        return score;
    }
        
    public void setScore(double score) {
        this.score = score;
    }
    
    public AlarmLevel getAlarmLevel() {
        return alarmLevel;
    }
    
    public void setAlarmLevel(AlarmLevel alarm) {
        this.alarmLevel = alarm;
    }
    
    /**
     * An unset part appears as the text null, as string concatenation does.
     */
    public String getDisplaySummary() {
        return getItemDescription() + " " + getSummary();
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Input must not be null. "Query [x] slow" keeps everything after the first ], giving "slow"
     * once trimmed, and without a ] the whole text is kept. "Query 42 slow scan" drops the label
     * and the next word, giving "slow scan"; "Query 42" has no further space and is kept
     * unchanged.
     */
    public void setSummary(String problemSummary) {
        
        if (problemSummary.startsWith("Query [")){
            summary = problemSummary.substring(problemSummary.indexOf("]")+1);
        } else if (problemSummary.startsWith("Query ")){
            String temp = problemSummary.substring(6);
            int spaceIndex = temp.indexOf(" ");
            if (spaceIndex > -1){
                summary = temp.substring(spaceIndex+1);                
            } else {
                summary = problemSummary;
            }
        } else {
            summary = problemSummary;
        }
        summary = summary.trim();
        
    }
    
    public ProblemCategory getCategory() {
        return category;
    }

    public void setCategory(ProblemCategory problemCategory) {
        this.category = problemCategory;
    }
    
    public String getItem() {
        return item;
    }
    
    public void setItem(String item) {
        this.item = item;
    }
    
    public String getItemDescription() {
        return itemDescription != null ? itemDescription : item;
    }
    
    public void setItemDescription(String description) {
        itemDescription = description;
    }
}

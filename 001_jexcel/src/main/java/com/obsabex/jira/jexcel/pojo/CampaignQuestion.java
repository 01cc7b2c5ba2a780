/*
 * Plain serializable copy of a CampaignEntity, with the same five fields, which Jackson reads and
 * writes through its fields whatever their visibility. createFromEntity fills one from an entity,
 * and the setters let callers build one by hand.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CampaignQuestion implements Serializable {
    private static final long serialVersionUID = -1392024853394559909L;

    private int questionId;
    private String userKey;
    /**
     * No check ties answer to stringAnswer, so either, both or neither may be set.
     */
    private CampaignAnswerEnum answer;
    private String stringAnswer;
    private Date actionDate;

    /**
     * Returns null for a null entity; otherwise copies each getter result once. Later entity
     * changes do not reach the copy, although actionDate is the same Date object.
     */
    public static CampaignQuestion createFromEntity(CampaignEntity campaignEntity) {
        if (campaignEntity == null)
            return null;
        CampaignQuestion campaignQuestion = new CampaignQuestion();
        campaignQuestion.setActionDate(campaignEntity.getActionDate());
        campaignQuestion.setAnswer(campaignEntity.getAnswer());
        campaignQuestion.setQuestionId(campaignEntity.getQuestionId());
        campaignQuestion.setUserKey(campaignEntity.getUserKey());
        campaignQuestion.setStringAnswer(campaignEntity.getStringAnswer());
        return campaignQuestion;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public CampaignAnswerEnum getAnswer() {
        return answer;
    }

    public void setAnswer(CampaignAnswerEnum answer) {
        this.answer = answer;
    }

    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    public String getStringAnswer() {
        return stringAnswer;
    }

    public void setStringAnswer(String stringAnswer) {
        this.stringAnswer = stringAnswer;
    }
}

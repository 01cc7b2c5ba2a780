/*
 * Active Objects entity holding one user's answer to one campaign question: question id, user key,
 * enum answer, free-text answer and action date. @Preload loads all of its columns on fetch, and
 * CampaignQuestion.createFromEntity copies it into a plain object.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@Preload
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public interface CampaignEntity extends Entity, Serializable {
    int getQuestionId();

    void setQuestionId(int questionId);

    String getUserKey();

    void setUserKey(String userKey);

    CampaignAnswerEnum getAnswer();

    void setAnswer(CampaignAnswerEnum answer);

    Date getActionDate();

    void setActionDate(Date actionDate);

    String getStringAnswer();

    void setStringAnswer(String stringAnswer);
}

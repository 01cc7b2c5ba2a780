package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.CampaignQuestion;
import com.obsabex.jira.jexcel.pojo.CampaignQuestionInfo;

import java.util.List;

/**
 * Stores and reads users' answers to campaign survey questions and decides, per user and plugin
 * version, whether the survey is shown. Only questions marked active count as valid. Answers are
 * kept as one record per user and question id.
 */
public interface CampaignService
{
    /**
     * Validates question id
     * 
     * @param questionId
     *            question id
     * @return <code>true</code> if id belongs to an active question, <code>false</code> otherwise
     */
    boolean validateQuestionId(int questionId);

    /**
     * Save answered unique question
     * 
     * @param question
     *            question
     */
    void saveAnsweredUniqueQuestion(CampaignQuestion question);

    /**
     * Get list of question infos for given user
     * 
     * @param userKey
     *            user key
     * @return list of question infos
     */
    List<CampaignQuestionInfo> getQuestionInfosForUser(String userKey);

    /**
     * Delete all answers for given user
     * 
     * @param userKey
     *            user key
     */
    void deleteAnswersForUser(String userKey);

    /**
     * Checks whether campaign survey is visible and deletes the property stored for another jexcel version
     * 
     * @param currentUser
     *            current user
     * @return <code>true</code> if survey is visible, <code>false</code> otherwise
     */
    boolean checkCampaignVisibilityAndMaintainProperty(ApplicationUser currentUser);

    /**
     * Hides the campaign survey for the user until the plugin's version changes.
     */
    void hideCampaign(ApplicationUser currentUser);
}

/*
 * Stores users' answers to the campaign survey through Active Objects and decides for each user
 * whether the survey is shown. Active questions come from CampaignQuestionEnum, and answers are
 * CampaignEntity rows keyed by user key and question id, so saving an answer again updates the row
 * found for that pair. Reading merges those rows into a freshly built list of question infos
 * sorted by position. Hiding stores a per-user property whose value is the current plugin version.
 * A later check under a different version deletes that property and shows the survey again.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.obsabex.jira.jexcel.pojo.CampaignEntity;
import com.obsabex.jira.jexcel.pojo.CampaignQuestion;
import com.obsabex.jira.jexcel.pojo.CampaignQuestionEnum;
import com.obsabex.jira.jexcel.pojo.CampaignQuestionInfo;
import com.obsabex.jira.jexcel.pojo.JExcelProperty;
import com.obsabex.jira.jexcel.pojo.JExcelPropertyKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CampaignServiceImpl implements CampaignService
{
    /**
     * Every question info gets this answer id before stored answers are merged, so -1 marks a
     * question the user has not answered.
     */
    private static final int DEFAULT_ANSWER_ID = -1;

    private final ActiveObjects ao;
    private final PropertyService propertyService;

    public CampaignServiceImpl(ActiveObjects ao, PropertyService propertyService)
    {
        this.ao = ao;
        this.propertyService = propertyService;
    }

    /**
     * Scans the enum constants one by one: an id that is not declared yields false, and so does
     * the id of a declared question that is inactive.
     */
    @Override
    public boolean validateQuestionId(int questionId)
    {
        boolean valid = false;
        for (CampaignQuestionEnum question : CampaignQuestionEnum.values())
        {
            if (question.isActive() && question.getId() == questionId)
            {
                valid = true;
                break;
            }
        }
        return valid;
    }

    @Override
    public void saveAnsweredUniqueQuestion(final CampaignQuestion question)
    {
        // The lookup and the write run in one transaction callback, so a repeated answer for the
        // same user and question reuses the row found instead of adding another.
        ao.executeInTransaction(new TransactionCallback<CampaignEntity>()
        {
            @Override
            public CampaignEntity doInTransaction()
            {
                CampaignEntity cq = getAnsweredQuestionEntityIfExist(question);
                if (cq == null)
                {
                    // A new entity is created only when no row exists for this user and question.
                    // Every field below is then overwritten, and for an existing row the user key
                    // and question id are rewritten with the values it was found by.
                    cq = ao.create(CampaignEntity.class);
                }
                cq.setActionDate(question.getActionDate());
                cq.setAnswer(question.getAnswer());
                cq.setStringAnswer(question.getStringAnswer());
                cq.setQuestionId(question.getQuestionId());
                cq.setUserKey(question.getUserKey());

                // Changes reach the database only on save(); the callback's return value is not
                // used, so it returns null.
                cq.save();
                return null;
            }
        });
    }

    @Override
    public List<CampaignQuestionInfo> getQuestionInfosForUser(final String userKey)
    {
        // The list is built before the query, so every active question appears in the result even
        // when the user has no stored answer for it.
        final List<CampaignQuestionInfo> questions = getQuestionInfos();
        ao.executeInTransaction(new TransactionCallback<CampaignEntity>()
        {
            @Override
            public CampaignEntity doInTransaction()
            {
                // All of the user's answers are loaded and matched to the infos by question id in
                // a nested loop. A row whose question is no longer active matches no info and is
                // ignored.
                CampaignEntity[] entities = ao.find(CampaignEntity.class, "USER_KEY = ?", new Object[] { userKey });
                if (entities != null)
                {
                    for (CampaignEntity entity : entities)
                    {
                        for (CampaignQuestionInfo info : questions)
                        {
                            if (info.getQuestionId() == entity.getQuestionId())
                            {
                                // The stored answer is an enum constant, and its ordinal becomes
                                // the answer id; an answer declared third gives 2. A null answer
                                // keeps -1, while the string answer is still copied.
                                if (entity.getAnswer() != null)
                                {
                                    info.setAnswerId(entity.getAnswer().ordinal());
                                }
                                info.setStringAnswer(entity.getStringAnswer());
                            }
                        }
                    }
                }
                return null;
            }
        });
        // The infos were filled in place inside the callback, so they are complete once
        // executeInTransaction has returned.
        return questions;
    }

    @Override
    public void deleteAnswersForUser(final String userKey)
    {
        // Removes every stored answer of the user in one transaction; a user key with no rows
        // deletes nothing.
        ao.executeInTransaction(new TransactionCallback<CampaignEntity>()
        {
            @Override
            public CampaignEntity doInTransaction()
            {
                CampaignEntity[] entities = ao.find(CampaignEntity.class, "USER_KEY = ?", new Object[] { userKey });
                if (entities != null)
                {
                    for (CampaignEntity entity : entities)
                    {
                        ao.delete(entity);
                    }
                }
                return null;
            }
        });

    }

    @Override
    public boolean checkCampaignVisibilityAndMaintainProperty(ApplicationUser user)
    {
        // A user with no property has never hidden the survey, so it starts out visible.
        boolean isVisible = true;
        JExcelProperty prop = propertyService.getPropertyForOwner(JExcelPropertyKey.CAMPAIGN_VISIBILITY.toString(),
                user.getKey());
        if (prop != null)
        {
            // If the survey was hidden under the running plugin version, it stays hidden. If it
            // was hidden under another version, the property is deleted and the survey shows, and
            // later checks find no property until hideCampaign runs again.
            if (pluginVersion().equals(prop.getPropertyValue()))
            {
                isVisible = false;
            }
            else
            {
                propertyService.deleteProperty(prop);
            }
        }
        return isVisible;
    }

    @Override
    public void hideCampaign(ApplicationUser user)
    {
        // Records the running plugin version as the user's property value;
        // checkCampaignVisibilityAndMaintainProperty compares against exactly this value.
        propertyService.createOrUpdateUniqueOwnerProperty(JExcelPropertyKey.CAMPAIGN_VISIBILITY.toString(), pluginVersion(), user.getKey(), null);
    }

    private String pluginVersion()
    {
        // Reads the version from Jira's plugin accessor on each call, so hiding and checking both
        // use the version of the plugin that is running.
        return ComponentAccessor.getPluginAccessor().getPlugin("com.obsabex.jexcel").getPluginInformation().getVersion();
    }

    /**
     * Builds new info objects on each call, so getQuestionInfosForUser can fill them for one user
     * without touching another caller's list.
     */
    private List<CampaignQuestionInfo> getQuestionInfos()
    {
        List<CampaignQuestionInfo> questions = new ArrayList<CampaignQuestionInfo>();
        for (CampaignQuestionEnum question : CampaignQuestionEnum.values())
        {
            if (question.isActive())
            {
                CampaignQuestionInfo info = new CampaignQuestionInfo();
                info.setAnswerId(DEFAULT_ANSWER_ID);
                info.setQuestionContent(question.getContent());
                info.setQuestionId(question.getId());
                info.setPosition(question.getPosition());
                questions.add(info);
            }
        }

        Collections.sort(questions, new QuestionInfoComparator());
        return questions;
    }

    /**
     * Returns the first row that matches both user key and question id, or null when none does; if
     * several rows match, only the first one found is reused.
     */
    private CampaignEntity getAnsweredQuestionEntityIfExist(final CampaignQuestion question)
    {
        return ao.executeInTransaction(new TransactionCallback<CampaignEntity>()
        {

            @Override
            public CampaignEntity doInTransaction()
            {
                CampaignEntity[] entities = ao.find(CampaignEntity.class, "USER_KEY = ? AND QUESTION_ID = ?",
                        new Object[] { question.getUserKey(), question.getQuestionId() });

                return (entities != null && entities.length > 0) ? entities[0] : null;
            }
        });
    }

    /**
     * Orders infos by ascending position. Equal positions compare as 0, and Collections.sort is
     * stable, so such questions keep their enum declaration order.
     */
    public class QuestionInfoComparator implements Comparator<CampaignQuestionInfo>
    {
        @Override
        public int compare(CampaignQuestionInfo o1, CampaignQuestionInfo o2)
        {
            if (o1.getPosition() < o2.getPosition())
            {
                return -1;
            }
            else if (o1.getPosition() > o2.getPosition())
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }
}

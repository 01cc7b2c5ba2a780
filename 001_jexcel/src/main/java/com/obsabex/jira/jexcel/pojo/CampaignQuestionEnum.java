/*
 * Fixed catalogue of campaign questions, each with an id, a content key, a display position and an
 * active flag.
 */
package com.obsabex.jira.jexcel.pojo;

/**
 * Ids start at 1 (id is ordinal + 1), so look up by getById, not by ordinal.
 */
public enum CampaignQuestionEnum {
    // those 4 surveyTypes are inactive
    Q1(1, "jira-finance", 2, false),
    Q2(2, "jira-hr", 1, false),
    Q3(3, "jira-legal", 4, false),
    Q4(4, "jira-warehouse", 3, false),
    // those surveyTypes are used
    Q5(5, "access-restrictions", 1, true),
    Q6(6, "cell-commenting", 2, true),
    Q7(7, "change-history", 3, true),
    Q8(8, "sensitive-data", 4, true),
    Q9(9, "undo", 5, true),
    Q10(10, "collaboration", 6, true),
    Q11(11, "enhanced-export", 7, true),
    Q12(12, "ie-compatibility", 8, true),
    /**
     * Q13 and Q15 share position -1 and Q14 has 0, outside the range 1 to 8 that Q5 to Q12 use.
     */
    Q13(13, "idea", -1, true),
    Q14(14, "voterRole", 0, true),
    Q15(15, "emailMe", -1, true);

    private int id;
    private String content;
    private int position;
    private boolean active;

    CampaignQuestionEnum(int id, String content, int position, boolean active) {
        this.id = id;
        this.content = content;
        this.position = position;
        this.active = active;
    }

    /**
     * Scans values() in order and returns the first id match; an unknown id such as 0 or 16 throws
     * IllegalArgumentException rather than returning null.
     */
    public static CampaignQuestionEnum getById(int id) {
        for (CampaignQuestionEnum value : values()) {
            if (value.getId() == id)
                return value;
        }
        throw new IllegalArgumentException("No CampaignQuestionEnum found with id: " + id);
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public int getPosition() {
        return position;
    }

    public boolean isActive() {
        return active;
    }
}

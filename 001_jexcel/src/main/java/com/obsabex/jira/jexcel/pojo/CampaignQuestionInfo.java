/*
 * Carries one campaign question and the user's answer to the client as JSON. Field visibility ANY
 * makes Jackson read and write the fields directly, so questionContent, answerId and stringAnswer
 * are serialised even though they have no getters. The server fills everything through the
 * setters.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * One active campaign question with the user's answer, if any.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CampaignQuestionInfo implements Serializable {

	private static final long serialVersionUID = 2904518773316478851L;

	private int questionId;
	private String questionContent;
	private int position;
	private int answerId;
	/**
	 * Free-text answer; it stays null unless a setter fills it, since the field has no
	 * initialiser.
	 */
	private String stringAnswer;

	public int getQuestionId() {
		return questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	public void setQuestionContent(String questionContent) {
		this.questionContent = questionContent;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setAnswerId(int answerId) {
		this.answerId = answerId;
	}

	public void setStringAnswer(String stringAnswer) {
		this.stringAnswer = stringAnswer;
	}
}

/*
 * String constants for the question screens. Most are keys looked up as labels, and the rest are
 * fixed values the screens compare against or send.
 */
package com.melvovio.app.utils;

/**
 * Keys of the labels (string resources read through ThemeUtils) and fixed values of the question
 * screens.
 */
public class Constants {

    public static final String LABEL_NAME = "askaquestion_label_name";
    public static final String LABEL_COMPANY = "askaquestion_label_company";
    /**
     * The anonymous variants point at the "optional" label keys, not at separate anonymous texts.
     */
    public static final String LABEL_NAME_ANONYMOUS = "askaquestion_label_name_optional";
    public static final String LABEL_COMPANY_ANONYMOUS = "askaquestion_label_company_optional";
    public static final String LABEL_SPEAKER = "askaquestion_label_speaker";
    public static final String LABEL_POST_ANONYMOUSLY = "askaquestion_label_post_anonymously";
    public static final String HINT_QUESTION = "askaquestion_hint_question";
    public static final String SPEAKER_PLACEHOLDER = "askaquestion_label_any_speaker";
    public static final String TITLE_SELECT_SPEAKER = "askaquestion_title_select_speaker";
    /**
     * These keys name alert texts shown when a required input is empty.
     */
    public static final String ERROR_NAME_AND_COMPANY_REQUIRED = "askaquestion_alert_name_company_required";
    public static final String ERROR_NAME_AND_COMPANY_MISSING = "askaquestion_alert_name_company_missing";
    public static final String ERROR_NAME_REQUIRED = "askaquestion_alert_name_required";
    public static final String ERROR_COMPANY_REQUIRED = "askaquestion_alert_company_required";
    public static final String ERROR_QUESTION_REQUIRED = "askaquestion_alert_question_required";
    /**
     * This key comes from the general set, not the askaquestion set, so it is shared with other
     * modules.
     */
    public static final String ERROR_NO_CONNECTION = "general_alert_message_please_check_your_connection";
    public static final String ACTION_SUBMIT = "askaquestion_button_submit";
    public static final String ANSWER_HINT = "askaquestion_hint_answer";
    public static final String NO_ANSWER_HINT = "askaquestion_hint_no_answer";
    public static final String ANONYMOUS_LABEL = "askaquestion_label_anonymous";
    public static final String ANSWER_SENT_LABEL = "askaquestion_alert_answer_sent";

    /** The registrant_role of the screen's opener: may answer, or only look. */
    public static final String ROLE_ANSWERER = "answerer";
    /**
     * Compared against the registrant_role value to decide whether the opener may answer.
     */
    public static final String ROLE_VIEWER = "viewer";
    /** The viewtype the app gives when it fetches a question. */
    public static final String VIEW_TYPE = "android";
    /**
     * Unlike the constants above, this is the message text itself, not a label key, so it is shown
     * as written.
     */
    public static final String EMPTY_ANSWER_MESSAGE = "Please type an answer";
}

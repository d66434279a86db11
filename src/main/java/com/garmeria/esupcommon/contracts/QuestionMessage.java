package com.garmeria.esupcommon.contracts;

import java.util.List;

/**
 * A question the workflow asks before a task is sent on. The chosen answer is sent back with
 * BookmarkName.
 */
public class QuestionMessage {
    private List<AnswerList> AnswerList;
    private String BookmarkName;
    private String Question;

    public List<AnswerList> getAnswerList() {
        return AnswerList;
    }

    public String getBookmarkName() {
        return BookmarkName;
    }

    public String getQuestion() {
        return Question;
    }

    /**
     * One answer choice; BackingField is its text.
     */
    public static class AnswerList {
        private String BackingField;

        public String getBackingField() {
            return BackingField;
        }
    }
}

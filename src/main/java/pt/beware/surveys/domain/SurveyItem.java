/*
 * A survey as Gson reads it in SurveysManager: an id, a name and questions, each with an id, a
 * text and its option strings. There are no setters, and any field missing from the JSON stays
 * null.
 */
package pt.beware.surveys.domain;

import java.util.List;

/** A survey: its questions, each answered by picking one of its options. */
public class SurveyItem {

    private String id;
    private String name;
    private List<Question> questions;

    /**
     * Static, so Gson can build it without an enclosing SurveyItem.
     */
    public static class Question {
        private String id;
        private String text;
        private List<String> options;

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public List<String> getOptions() {
            return options;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Question> getQuestions() {
        return questions;
    }
}

/*
 * Shows one survey as a list of question texts, each followed by a radio group of its options, and
 * posts the chosen options. onCreate styles the toolbar from the intent and loads the survey on an
 * io thread. showSurvey then builds the views on the main thread and records each question's group
 * in answerGroups, which send reads later. A processing dialog covers both the load and the send,
 * and every callback dismisses it first. A failed load closes the screen, while a failed send
 * leaves it open so the user can try again.
 */
package pt.beware.surveys;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import pt.beware.buscore.BasicActivity;
import pt.beware.buscore.R;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.SurveysManager;

/**
 * Downloads the survey SURVEY_ITEM_ID, shows its questions with their options, sends the answers
 * (question id -> chosen option) for USER_ID (when logged in) and closes.
 */
public class SurveysActivity2 extends BasicActivity {

    public static final String SURVEY_ITEM_ID = "survey_item_id";
    public static final String NEED_DOWNLOAD = "need_download";
    public static final String APP_COLOUR = "app_colour";
    public static final String USER_ID = "user_id";

    /**
     * Stays null until the download finishes; send uses it as the sign that the questions are on
     * screen.
     */
    private SurveyItem survey;
    /**
     * Maps each question id to the RadioGroup built for it. It is filled once in showSurvey and
     * only read after that.
     */
    private final Map<String, RadioGroup> answerGroups = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        // Without the APP_COLOUR extra, the toolbar takes app_first_color.
        findViewById(R.id.toolbar).setBackgroundColor(getIntent().getIntExtra(APP_COLOUR, getResources().getColor(R.color.app_first_color)));
        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
        findViewById(R.id.survey_send).setOnClickListener(v -> send());

        showProcessingDialog(R.string.survey_loading);
        // subscribeOn moves the lookup, which may go to the server, off the main thread. observeOn
        // brings the result back so that views can be built from it.
        SurveysManager.getSurveyItem(getIntent().getStringExtra(SURVEY_ITEM_ID))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSurvey, e -> {
                    dismissProcessingDialog();
                    Toast.makeText(this, R.string.survey_error_loading, Toast.LENGTH_LONG).show();
                    finish();
                });
    }

    private void showSurvey(SurveyItem item) {
        dismissProcessingDialog();
        survey = item;
        ((TextView) findViewById(R.id.toolbar_title)).setText(item.getName());
        LinearLayout questions = (LinearLayout) findViewById(R.id.survey_questions);
        for (SurveyItem.Question question : item.getQuestions()) {
            TextView text = new TextView(this);
            text.setText(question.getText());
            text.setTextSize(18);
            text.setPadding(0, 32, 0, 8);
            questions.addView(text);

            // One group per question, so at most one option per question can be checked.
            RadioGroup group = new RadioGroup(this);
            for (String option : question.getOptions()) {
                RadioButton button = new RadioButton(this);
                button.setText(option);
                group.addView(button);
            }
            questions.addView(group);
            // A repeated question id replaces the earlier group in the map, so only the last
            // group's choice is sent for that id.
            answerGroups.put(question.getId(), group);
        }
    }

    private void send() {
        // Pressing send before the survey has loaded does nothing.
        if (survey == null)
            return;
        Map<String, String> answers = new HashMap<>();
        for (Map.Entry<String, RadioGroup> entry : answerGroups.entrySet()) {
            // getCheckedRadioButtonId returns -1 when no option is picked, and findViewById(-1)
            // gives null.
            RadioButton checked = (RadioButton) entry.getValue().findViewById(entry.getValue().getCheckedRadioButtonId());
            // Unanswered questions are left out of the map rather than sent empty. The value sent
            // is the option's text, not its position.
            if (checked != null)
                answers.put(entry.getKey(), checked.getText().toString());
        }
        showProcessingDialog(R.string.survey_sending);
        // Without the USER_ID extra, -1 is sent, which sendAnswers documents as no user.
        SurveysManager.sendAnswers(survey.getId(), getIntent().getIntExtra(USER_ID, -1), answers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    dismissProcessingDialog();
                    // Answered: it is not offered again.
                    SurveysManager.blockSurvey(survey, true);
                    Toast.makeText(this, R.string.survey_thanks, Toast.LENGTH_LONG).show();
                    finish();
                }, e -> {
                    // The screen stays open with the choices kept, so send can be pressed again.
                    dismissProcessingDialog();
                    Toast.makeText(this, R.string.survey_error_sending, Toast.LENGTH_LONG).show();
                });
    }
}

/*
 * Lets the user narrow the stops to one distrito, concelho and freguesia, picked in three linked
 * autocomplete fields, and returns the choice to the caller. The ids come in as intent extras, are
 * looked up in the shared maps in onCreate, and go back in the same extras, with -1 for an unset
 * level. Each field's text watcher resolves its text to a single entry and then fills, or empties
 * and disables, the field below it. Loading the lists and filtering the zones run as Completables
 * on an io thread, their results are applied on the main thread, and both are held in the work
 * container.
 */
package pt.beware.buscore;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.HRArrayAdapter;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class FilterODActivity extends BasicActivity {

    TextView clearDistritoTextView;
    TextView clearConcelhoTextView;
    TextView clearFreguesiaTextView;
    Button clearFilterButton;

    /**
     * The chosen levels, null when unset; an unset level is written as -1 in the result extras.
     */
    private Distrito currentDistrito;
    private Concelho currentConcelho;
    private Freguesia currentFreguesia;

    /**
     * The lists the watchers match typed text against. They start empty, so no text matches until
     * setFilterLists has run; allConcelhos and allFreguesias are replaced with a matched parent's
     * lists and set to null when the level above is emptied.
     */
    private List<Distrito> allDistritos;
    private List<Concelho> allConcelhos;
    private List<Freguesia> allFreguesias;
    private List<OperatorZone> allZones;

    AutoCompleteTextView distritoAutoComplete;
    AutoCompleteTextView concelhoAutoComplete;
    AutoCompleteTextView freguesiaAutoComplete;

    private RelativeLayout parentLayout;

    /** The loading and filtering under way, dropped when the screen is destroyed. */
    private final CompositeDisposable work = new CompositeDisposable();

    /**
     * Resolves the distrito text on every edit. Emptying it clears the selection and empties and
     * disables both lower fields, and the concelho watcher then runs on that empty text as well.
     * The clear-filter button takes clicks only while a distrito is matched.
     */
    TextWatcher distritoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            String str = distritoAutoComplete.getText().toString();

            if (str.equals("")) {

                clearDistritoTextView.setVisibility(View.GONE);
                currentDistrito = null;
                allConcelhos = null;
                allFreguesias = null;

                concelhoAutoComplete.setText("");
                concelhoAutoComplete.setEnabled(false);

                freguesiaAutoComplete.setText("");
                freguesiaAutoComplete.setEnabled(false);

            } else {

                clearDistritoTextView.setVisibility(View.VISIBLE);

                List<Distrito> acceptedDistritos = new ArrayList<>();

                for (Distrito distrito : allDistritos) {

                    // PRIMARY strength ignores accents as well as case, so typed "sao" matches a
                    // name "São". The text must still equal the whole name, so a prefix such as
                    // "sa" matches nothing.
                    Collator compareMode = Collator.getInstance();
                    compareMode.setStrength(Collator.PRIMARY);
                    if (compareMode.compare(distrito.getName().toLowerCase(), str.toLowerCase()) == 0) {

                        acceptedDistritos.add(distrito);
                    }
                }

                // A level is selected only on exactly one match. No match, or several names equal
                // at primary strength, leaves it unset and disables the next field. Another
                // distrito, or none, empties the concelho field, which clears the levels below.
                if (acceptedDistritos.size() == 1) {

                    // Only a change to another distrito empties the concelho field, so picking the
                    // same distrito again keeps the concelho and freguesia below it.
                    if (currentDistrito == null || currentDistrito.getId() != acceptedDistritos.get(0).getId())
                        concelhoAutoComplete.setText("");
                    currentDistrito = acceptedDistritos.get(0);
                    allConcelhos = currentDistrito.getConcelhos();
                    concelhoAutoComplete.setEnabled(true);
                    // The concelho suggestions are the matched distrito's own list, not a copy.
                    concelhoAutoComplete.setAdapter(new HRArrayAdapter<>(FilterODActivity.this, R.layout.item_autocomplete_simple, R.id.text, allConcelhos));

                    clearFilterButton.setClickable(true);

                } else {

                    currentDistrito = null;
                    concelhoAutoComplete.setText("");
                    concelhoAutoComplete.setEnabled(false);

                    clearFilterButton.setClickable(false);
                }
            }
        }
    };

    /**
     * Follows the distrito watcher one level down: one primary-strength match sets currentConcelho
     * and gives its freguesias to the freguesia field, only a change of concelho empties that
     * field, and no match or several disable it. Unlike the distrito watcher, it leaves the
     * clear-filter button alone.
     */
    TextWatcher concelhoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            String str = concelhoAutoComplete.getText().toString();

            if (str.equals("")) {

                clearConcelhoTextView.setVisibility(View.GONE);
                currentConcelho = null;
                allFreguesias = null;

                freguesiaAutoComplete.setText("");
                freguesiaAutoComplete.setEnabled(false);

            } else {

                clearConcelhoTextView.setVisibility(View.VISIBLE);

                List<Concelho> acceptedConcelhos = new ArrayList<>();

                // allConcelhos holds the matched distrito's concelhos. It is null after the
                // distrito field is emptied, and at that point this field is also emptied and
                // disabled.
                for (Concelho concelho : allConcelhos) {

                    Collator compareMode = Collator.getInstance();
                    compareMode.setStrength(Collator.PRIMARY);
                    if (compareMode.compare(concelho.getName().toLowerCase(), str.toLowerCase()) == 0) {

                        acceptedConcelhos.add(concelho);
                    }
                }

                if (acceptedConcelhos.size() == 1) {

                    if (currentConcelho == null || currentConcelho.getId() != acceptedConcelhos.get(0).getId())
                        freguesiaAutoComplete.setText("");
                    currentConcelho = acceptedConcelhos.get(0);
                    allFreguesias = currentConcelho.getFreguesias();
                    freguesiaAutoComplete.setEnabled(true);
                    freguesiaAutoComplete.setAdapter(new HRArrayAdapter<>(FilterODActivity.this, R.layout.item_autocomplete_simple, R.id.text, allFreguesias));
                } else {

                    currentConcelho = null;
                    freguesiaAutoComplete.setText("");
                    freguesiaAutoComplete.setEnabled(false);
                }
            }
        }
    };

    /**
     * The freguesia is the last level and has nothing below it, so a single match only sets
     * currentFreguesia and any other result unsets it.
     */
    TextWatcher freguesiaTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            String str = freguesiaAutoComplete.getText().toString();

            if (str.equals("")) {

                clearFreguesiaTextView.setVisibility(View.GONE);
                currentFreguesia = null;


            } else {

                clearFreguesiaTextView.setVisibility(View.VISIBLE);

                List<Freguesia> acceptedFreguesias = new ArrayList<>();

                for (Freguesia freguesia : allFreguesias) {

                    Collator compareMode = Collator.getInstance();
                    compareMode.setStrength(Collator.PRIMARY);
                    if (compareMode.compare(freguesia.getName().toLowerCase(), str.toLowerCase()) == 0) {

                        acceptedFreguesias.add(freguesia);
                    }
                }

                if (acceptedFreguesias.size() == 1) {

                    currentFreguesia = acceptedFreguesias.get(0);

                } else {

                    currentFreguesia = null;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_od_dialog);

        // The dialog stays up until the subscriber in onResume has loaded the lists and set the
        // adapters.
        showProcessingDialog(R.string.dialog_loading_filter);

        Intent activityInput = getIntent();

        allZones = new ArrayList<>(SharedObjects.getInstance().getAllZones());

        // Each level is looked up from its own extra, independently of the others; an extra
        // missing from the intent is read as -1.
        currentDistrito = SharedObjects.getInstance().getAllDistritosMap().get(activityInput.getIntExtra("distrito_id", -1));
        currentConcelho = SharedObjects.getInstance().getAllConcelhosMap().get(activityInput.getIntExtra("concelho_id", -1));
        currentFreguesia = SharedObjects.getInstance().getAllFreguesiasMap().get(activityInput.getIntExtra("freguesia_id", -1));

        // Empty until setFilterLists replaces them, so typed text matches nothing before the lists
        // load.
        allDistritos = new ArrayList<>();
        allConcelhos = new ArrayList<>();
        allFreguesias = new ArrayList<>();

        parentLayout = (RelativeLayout) findViewById(R.id.parent_relative_layout);

        ImageView close = (ImageView) findViewById(R.id.close_bt);
        clearFilterButton = (Button) findViewById(R.id.clear_filter_button);
        Button confirmFilterButton = (Button) findViewById(R.id.confirm_filter_button);

        close.setOnClickListener(v -> finish());
        confirmFilterButton.setOnClickListener(v -> confirmFilterAction());
        clearFilterButton.setOnClickListener(v -> clearFilterAction());

        // Takes clicks only when a distrito was restored; the distrito watcher updates this
        // afterwards.
        clearFilterButton.setClickable(!(currentDistrito == null));

        distritoAutoComplete = (AutoCompleteTextView) findViewById(R.id.distrito_ac_text_view);
        concelhoAutoComplete = (AutoCompleteTextView) findViewById(R.id.concelho_ac_text_view);
        freguesiaAutoComplete = (AutoCompleteTextView) findViewById(R.id.freguesia_ac_text_view);

        clearDistritoTextView = (TextView) findViewById(R.id.erase_distrito);
        clearConcelhoTextView = (TextView) findViewById(R.id.erase_concelho);
        clearFreguesiaTextView = (TextView) findViewById(R.id.erase_freguesia);

        if (currentDistrito != null) {

            distritoAutoComplete.setText(currentDistrito.getName());
            concelhoAutoComplete.setEnabled(true);
            clearDistritoTextView.setVisibility(View.VISIBLE);
        } else {

            concelhoAutoComplete.setEnabled(false);
        }

        if (currentConcelho != null) {

            concelhoAutoComplete.setText(currentConcelho.getName());
            freguesiaAutoComplete.setEnabled(true);
            clearConcelhoTextView.setVisibility(View.VISIBLE);

        } else {

            freguesiaAutoComplete.setEnabled(false);
        }

        if (currentFreguesia != null) {

            freguesiaAutoComplete.setText(currentFreguesia.getName());
            clearFreguesiaTextView.setVisibility(View.VISIBLE);
        }

        // Touching a field opens its suggestions at once, before anything is typed.
        distritoAutoComplete.setOnTouchListener((v, event) -> touchAction(v));
        concelhoAutoComplete.setOnTouchListener((v, event) -> touchAction(v));
        freguesiaAutoComplete.setOnTouchListener((v, event) -> touchAction(v));

        // The watchers are added only after the fields are filled above. Added earlier, restoring
        // the names would run them against the still-empty lists, find no match, and clear the
        // restored concelho and freguesia.
        distritoAutoComplete.addTextChangedListener(distritoTextWatcher);
        concelhoAutoComplete.addTextChangedListener(concelhoTextWatcher);
        freguesiaAutoComplete.addTextChangedListener(freguesiaTextWatcher);

        // Picking a suggestion puts its text in the field, which runs that field's watcher, and
        // then hides the keyboard.
        distritoAutoComplete.setOnItemClickListener((parent, view, position, id) -> hideKeyboard(view));
        concelhoAutoComplete.setOnItemClickListener((parent, view, position, id) -> hideKeyboard(view));
        freguesiaAutoComplete.setOnItemClickListener((parent, view, position, id) -> hideKeyboard(view));

        clearDistritoTextView.setOnClickListener(v -> clearDistritoAction());
        clearConcelhoTextView.setOnClickListener(v -> clearConcelhoAction());
        clearFreguesiaTextView.setOnClickListener(v -> clearFreguesiaAction());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first. subscribeOn moves setFilterLists onto an io
        // thread, and observeOn brings its completion back to the main thread, where the adapters
        // are set.
        work.add(setFilterLists()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {

                    distritoAutoComplete.setAdapter(new HRArrayAdapter<>(FilterODActivity.this, R.layout.item_autocomplete_simple, R.id.text, allDistritos));

                    // These adapters get the restored parents' own lists, while the watchers match
                    // against the copies made in setFilterLists.
                    if (currentDistrito != null) {
                        concelhoAutoComplete.setAdapter(new HRArrayAdapter<>(FilterODActivity.this, R.layout.item_autocomplete_simple, R.id.text, currentDistrito.getConcelhos()));
                    }

                    if (currentConcelho != null) {
                        freguesiaAutoComplete.setAdapter(new HRArrayAdapter<>(FilterODActivity.this, R.layout.item_autocomplete_simple, R.id.text, currentConcelho.getFreguesias()));
                    }

                    dismissProcessingDialog();
                }));
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy keeps a pending subscriber from setting adapters or a
        // result, or from finishing, after destruction.
        work.clear();
        super.onDestroy();
    }

    /**
     * Always completes without error once the lists are replaced. The concelho and freguesia lists
     * are refreshed only when their parent level is set; otherwise they keep their earlier value.
     */
    private Completable setFilterLists() {

        return new Completable() {

            @Override
            protected void subscribeActual(CompletableObserver observer) {

                // New lists on each resume, so no name is listed twice and the lists of the
                // distrito and concelho themselves are left as they are.
                allDistritos = new ArrayList<>(SharedObjects.getInstance().getAllDistritos());

                if (currentDistrito != null) {

                    allConcelhos = new ArrayList<>(currentDistrito.getConcelhos());

                    if (currentConcelho != null) {

                        allFreguesias = new ArrayList<>(currentConcelho.getFreguesias());
                    }
                }

                observer.onComplete();
            }
        };
    }

    //==============================================================================================
    //NOTE: Actions
    //==============================================================================================

    private boolean touchAction(View view) {

        ((AutoCompleteTextView) view).showDropDown();
        // Returning false leaves the touch unconsumed, so the field still handles it as usual
        // (focus, cursor, keyboard) after the drop-down opens.
        return false;
    }

    /**
     * Filters the zones first and only then writes the ids and finishes, so the caller gets
     * RESULT_OK after the filtered zones are stored in SharedObjects.
     */
    private void confirmFilterAction() {

        Utils.print("confirmFilterAction");

        showProcessingDialog(R.string.dialog_applying_filter);

        work.add(performFiltering()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {

                    // The launching intent is reused as the result, with its three extras
                    // overwritten; -1 is the same value onCreate reads as no choice.
                    Intent activityOutput = getIntent();

                    activityOutput.putExtra("distrito_id", (currentDistrito == null) ? -1 : currentDistrito.getId());
                    activityOutput.putExtra("concelho_id", (currentConcelho == null) ? -1 : currentConcelho.getId());
                    activityOutput.putExtra("freguesia_id", (currentFreguesia == null) ? -1 : currentFreguesia.getId());

                    setResult(RESULT_OK, activityOutput);

                    dismissProcessingDialog();

                    finish();
                }));
    }

    /**
     * Returns all three levels as -1 at once, without running performFiltering, so the stored
     * filtered zones are left as they were.
     */
    private void clearFilterAction() {

        Intent activityOutput = getIntent();

        activityOutput.putExtra("distrito_id", -1);
        activityOutput.putExtra("concelho_id", -1);
        activityOutput.putExtra("freguesia_id", -1);

        setResult(RESULT_OK, activityOutput);

        finish();
    }

    /**
     * Emptying the distrito text also runs the watchers in a chain: the distrito watcher empties
     * the concelho text, and the concelho watcher empties the freguesia text, so each lower level
     * is cleared twice.
     */
    private void clearDistritoAction() {

        currentDistrito = null;
        currentConcelho = null;
        currentFreguesia = null;

        distritoAutoComplete.setText("");
        concelhoAutoComplete.setText("");
        freguesiaAutoComplete.setText("");

        concelhoAutoComplete.setEnabled(false);
        freguesiaAutoComplete.setEnabled(false);

        clearDistritoTextView.setVisibility(View.GONE);
        clearConcelhoTextView.setVisibility(View.GONE);
        clearFreguesiaTextView.setVisibility(View.GONE);
    }

    /**
     * Resets only the concelho and freguesia levels; the distrito and the clear-filter button are
     * left as they are.
     */
    private void clearConcelhoAction() {

        currentConcelho = null;
        currentFreguesia = null;

        concelhoAutoComplete.setText("");
        freguesiaAutoComplete.setText("");

        freguesiaAutoComplete.setEnabled(false);

        clearConcelhoTextView.setVisibility(View.GONE);
        clearFreguesiaTextView.setVisibility(View.GONE);
    }

    private void clearFreguesiaAction() {

        currentFreguesia = null;

        freguesiaAutoComplete.setText("");

        clearFreguesiaTextView.setVisibility(View.GONE);
    }

    //==============================================================================================
    //NOTE: Other
    //==============================================================================================

    public void setBackgroundRes(int backgroundRes) {

        // parentLayout is found in onCreate, so this works only after onCreate has run.
        parentLayout.setBackgroundResource(backgroundRes);
    }

    /**
     * For each zone with at least one stop in the chosen area, builds a copy that holds only those
     * stops, and stores the list in SharedObjects. Zones with no passing stop are left out.
     */
    private Completable performFiltering() {

        return new Completable() {

            @Override
            protected void subscribeActual(CompletableObserver observer) {

                List<OperatorZone> filteredZones = new ArrayList<>();

                for (OperatorZone z : allZones) {

                    OperatorZone zone = new OperatorZone(z);

                    for (Stop stop : z.getStopCollection()) {

                        // A stop passes a level when that level is unset, or when the stop has
                        // that level with the same id; a stop lacking a level fails any filter set
                        // on it. Example: with distrito 11 set and no concelho or freguesia, a
                        // stop in distrito 11 passes, and one in 13 or with no distrito fails.
                        boolean isDistrito = !(currentDistrito != null && (stop.getDistrito() == null || stop.getDistrito().getId() != currentDistrito.getId()));
                        boolean isConcelho = !(currentConcelho != null && (stop.getConcelho() == null || stop.getConcelho().getId() != currentConcelho.getId()));
                        boolean isFreguesia = !(currentFreguesia != null && (stop.getFreguesia() == null || stop.getFreguesia().getId() != currentFreguesia.getId()));

                        if (isDistrito && isConcelho && isFreguesia) {

                            // The first passing stop clears the copy's stop list and adds the
                            // copy, so the copy ends with only the passing stops. For later stops,
                            // contains finds that same object because equals is reflexive, and the
                            // stop is appended. Example: stops in distritos 11, 11 and 13, with 11
                            // chosen, give a copy holding the first two.
                            if (filteredZones.contains(zone)) {

                                zone.addStop(stop);

                            } else {

                                zone.getStopList().clear();
                                zone.addStop(stop);
                                filteredZones.add(zone);
                            }
                        }
                    }
                }

                SharedObjects.getInstance().setFilterObjects(filteredZones);

                observer.onComplete();
            }
        };
    }
}

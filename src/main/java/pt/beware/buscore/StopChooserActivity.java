/*
 * A dialog-style screen where the user picks a stop or an operator zone from a list tab or a map
 * tab, and the choice is returned to whoever launched it. Other code hands in the TabHost, the
 * stops, the background and the instruction text through the public setters. The two header
 * buttons switch tabs and move the highlighted separator. Choosing an item puts its id on the
 * result, sets RESULT_OK and closes the screen.
 */
package pt.beware.buscore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;

public class StopChooserActivity extends BasicActivity {

    /**
     * Result extra keys: itemSelected writes a stop's id under STOP_ID and an operator zone's id
     * under OPERATOR_ZONE_ID.
     */
    public static String STOP_ID = "stop_id";
    public static String OPERATOR_ZONE_ID = "operator_zone_id";
    public static String STOP_LIST = "stop_list";

    /**
     * Not looked up in the layout; it stays null until setTabHost is called, and both tab buttons
     * and changeToList/changeToMap dereference it, so it must be set before the user can tap them.
     */
    private TabHost tabHost;
    private Button list_bt;
    private Button map_bt;
    private RelativeLayout separator_list;
    private RelativeLayout separator_map;
    private List<Stop> stops;
    private TextView instructionsText;

    RelativeLayout parentLayout;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.near_dialog);

        parentLayout = (RelativeLayout) findViewById(R.id.parent_relative_layout);
        ImageView close_bt = (ImageView) findViewById(R.id.close_bt);
        list_bt = (Button) findViewById(R.id.list_bt);
        map_bt = (Button) findViewById(R.id.map_bt);
        separator_list = (RelativeLayout) findViewById(R.id.sep_list);
        separator_map = (RelativeLayout) findViewById(R.id.sep_map);
        instructionsText = (TextView) findViewById(R.id.instructions_text);
        // Hidden from the start; only showTextView sets the text and makes it visible.
        instructionsText.setVisibility(View.GONE);

        close_bt.setOnClickListener(v -> finish());

        list_bt.setOnClickListener(v -> {
            // Does nothing when the list tab is already current, so tapping the active tab doesn't
            // redo the restyling.
            if (!tabHost.getCurrentTabTag().equals("list")) {
                StopChooserActivity.this.changeToList();
            }
        });

        map_bt.setOnClickListener(v -> {
            if (!tabHost.getCurrentTabTag().equals("map")) {
                StopChooserActivity.this.changeToMap();
            }
        });
    }

    public void setBackgroundRes(int id) {
        parentLayout.setBackgroundResource(id);
    }

    public void setTabHost(TabHost tabHost) {
        this.tabHost = tabHost;
    }

    public void setStops(List<Stop> list) {
        stops = list;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public void showTextView(String txt) {
        this.instructionsText.setText(txt);
        this.instructionsText.setVisibility(View.VISIBLE);
    }

    /**
     * The launching intent itself is reused as the result, so any extras it arrived with go back
     * with the chosen id. An object that is neither an OperatorZone nor a Stop adds no id but
     * still returns RESULT_OK.
     */
    public void itemSelected(Object obj) {
        Intent intent = getIntent();

        if (obj instanceof OperatorZone)
            intent.putExtra(OPERATOR_ZONE_ID, ((OperatorZone) obj).getId());

        else if (obj instanceof Stop)
            intent.putExtra(STOP_ID, ((Stop) obj).getId());

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The mirror of changeToMap: selects its tab by tag, swaps the on/off backgrounds of the two
     * buttons, puts the selected-separator background under its own side and clears the other
     * side's.
     */
    public void changeToList() {
        tabHost.setCurrentTabByTag("list");
        this.list_bt.setBackgroundResource(R.drawable.separador_lista_on);
        this.map_bt.setBackgroundResource(R.drawable.separador_mapa_off);
        this.separator_list.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
        this.separator_map.setBackground(null);
    }

    public void changeToMap() {
        tabHost.setCurrentTabByTag("map");
        this.list_bt.setBackgroundResource(R.drawable.separador_lista_off);
        this.map_bt.setBackgroundResource(R.drawable.separador_mapa_on);
        this.separator_map.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
        this.separator_list.setBackground(null);
    }


}

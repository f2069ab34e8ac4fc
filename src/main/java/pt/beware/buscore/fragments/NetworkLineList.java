/*
 * Lists the network's lines, variants left out, in a ListView and starts LineActivity for the row
 * tapped. onCreateView wires the list, publishes the fragment through the static weak reference
 * and fills it through refreshCICInfo, which other code can call again later. The click listener
 * reads the lines field by position, so that field and the adapter must always be replaced
 * together. openLine works out which directions exist from the shared stop-lines map before it
 * builds the intent.
 */
package pt.beware.buscore.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.LineActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.misc.SharedObjects;

/**
 * The network's lines (variants left out), under the current CIC's name on Transdev. A line opens
 * its line screen.
 */
public class NetworkLineList extends Fragment {

    /**
     * Lets code outside the fragment reach the live instance, for example to call refreshCICInfo,
     * without keeping it from being collected once it is gone.
     */
    public static WeakReference<NetworkLineList> instance;

    private TextView cicName;
    private ListView list;
    /**
     * Backs the adapter; row positions index into it, so it is only ever swapped together with the
     * adapter.
     */
    private List<Line> lines = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_line_list, container, false);
        cicName = (TextView) view.findViewById(R.id.cic_name);
        list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener((parent, row, position, id) -> openLine(lines.get(position)));
        instance = new WeakReference<>(this);
        refreshCICInfo();
        return view;
    }

    /**
     * Shows the current CIC (Transdev) and lists the lines again, after a CIC switch or an update.
     */
    public void refreshCICInfo() {
        // Guards calls that arrive through instance after the fragment has left its activity, when
        // getString and getActivity could not be used.
        if (!isAdded()) return;
        CIC cic = SPManger.getCurrentCIC();
        if (BusCore.isTransdev() && cic != null) {
            cicName.setText(getString(R.string.network_cic, cic.getName()));
            cicName.setVisibility(View.VISIBLE);
        } else {
            cicName.setVisibility(View.GONE);
        }
        // A fresh copy each time, so the rows shown do not follow later changes to the shared
        // collection until the next refresh.
        lines = new ArrayList<>(SharedObjects.getInstance().getAllLinesExceptVariants());
        list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_network_line, R.id.line_name, lines));
    }

    /**
     * Opens the line screen on its going path, or on the return path when the line has only that one.
     */
    private void openLine(Line line) {
        List<StopLine> going = SharedObjects.getInstance().getStopLinesByLineMap().get(line.getId() + "|false");
        List<StopLine> back = SharedObjects.getInstance().getStopLinesByLineMap().get(line.getId() + "|true");
        boolean hasGoing = going != null && !going.isEmpty();
        boolean hasBack = back != null && !back.isEmpty();

        Intent intent = new Intent(getActivity(), LineActivity.class);
        intent.putExtra(LineActivity.LINE, line.getId());
        intent.putExtra(LineActivity.IS_FROM_SEARCH, false);
        // Worked cases: both directions present gives single trip false and return false; only
        // return gives true and true; only going gives true and false; neither gives true and
        // true.
        intent.putExtra(LineActivity.IS_SINGLE_TRIP, !hasGoing || !hasBack);
        intent.putExtra(LineActivity.IS_RETURN, !hasGoing);
        startActivity(intent);
    }
}

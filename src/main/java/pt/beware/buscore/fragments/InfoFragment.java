/*
 * Builds the information screen as a vertical list of inflated buttons from the AppInformations
 * snapshot that refreshMenus takes from Data. onCreateView caches the inflater and container and
 * publishes the fragment through a static weak reference, so other code can call refreshMenus
 * later. It then fills the list. showMenus renders one flat list of every displayed second-level
 * entry. showFirstMenus and showSecondMenus give a two-level alternative, and canGoBack marks when
 * the second level is on screen. Clicking an entry stores it in SharedObjects before
 * InformationItemActivity starts.
 */
package pt.beware.buscore.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.InformationItemActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.TutorialActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.AppInformations;
import pt.beware.buscore.domain.InfoFirstMenu;
import pt.beware.buscore.domain.InfoSecondMenu;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class InfoFragment extends Fragment {

    /**
     * Container that every show method empties and refills; the tutorial button lives in a
     * separate container and is not touched by those methods.
     */
    private LinearLayout layout;
    /**
     * Kept from onCreateView; the show methods inflate with it, so they only work after
     * onCreateView has run.
     */
    private LayoutInflater inflater;
    /**
     * Snapshot replaced only by refreshMenus; when it is null the show methods log and leave the
     * list empty.
     */
    private AppInformations info;
    private ImageView icons_iv;

    /**
     * Replaced on every onCreateView, so it points at the newest view; being weak, it does not
     * keep a destroyed fragment in memory.
     */
    public static WeakReference<InfoFragment> instance;

    /**
     * True only while the showSecondMenus list is on screen; showMenus and showFirstMenus reset it
     * to false.
     */
    public boolean canGoBack = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        layout = (LinearLayout) view.findViewById(R.id.layout);
        icons_iv = (ImageView)view.findViewById(R.id.icons);
        // The logo image is shown only when BusCore's check returns true; otherwise GONE removes
        // it from the layout so it takes no space.
        if(BusCore.isTransdev()) {
            icons_iv.setVisibility(View.VISIBLE);
            icons_iv.setImageResource(R.drawable.logos);
        } else {
            icons_iv.setVisibility(View.GONE);
        }
        this.inflater = inflater;
        instance = new WeakReference<>(this);
        ((HomeTabsActivity) getActivity()).changeToNoMenu();

        // Runs after layout and inflater are assigned, because showMenus uses both.
        refreshMenus();

        // The tutorial button goes into its own layout_tutorial container, so later removeAllViews
        // calls on the menu list keep it.
        if(Config.getProfile().hasTutorial()) {
            LinearLayout layout_tutorial = (LinearLayout) view.findViewById(R.id.layout_tutorial);

            View button = inflater.inflate(R.layout.info_button, layout_tutorial, false);
            TextView buttonText = ((TextView) button.findViewById(R.id.text));
            buttonText.setText(R.string.tutorial_repeat_title);
            button.setOnClickListener(v -> startActivity(new Intent(getActivity(), TutorialActivity.class)));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            // The margin value is set in raw pixels, not dp, here and in every show method.
            params.topMargin = 10;
            button.setLayoutParams(params);
            layout_tutorial.addView(button);
            layout_tutorial.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void refreshMenus() {
        // External callers reaching the fragment through instance are ignored unless it is
        // attached, so they cannot touch a view that is gone.
        if (!isDetached() && isAdded()) {
            this.info = Data.getInstance().getInformations();
            showMenus();
        }
    }

    /**
     * Flat list with one button for each displayed second-level menu, labelled with that page's
     * title.
     */
    public void showMenus() {

        // Clearing first keeps repeated refreshes from stacking duplicate buttons.
        layout.removeAllViews();
        canGoBack = false;

        if (info == null) {
            Utils.print("INFORMATIONS ARE NULL!!!!!");
        } else {
            Utils.print("Got informations with " + info.getMenus().size() + " main categories");
            for (InfoFirstMenu first : info.getMenus()) {
                Utils.print("Got informations with " + first.getMenus().size() + " secondary categories");
                // Buttons come from getDisplayMenus, which can differ from the getMenus list
                // counted in the log line above.
                for (InfoSecondMenu second : first.getDisplayMenus()) {
                    View button = inflater.inflate(R.layout.info_button, layout, false);
                    TextView buttonText = ((TextView) button.findViewById(R.id.text));
                    buttonText.setText(second.getTitle());
                    // Each lambda captures its own entry, so a click hands exactly that page to
                    // SharedObjects before the activity starts.
                    button.setOnClickListener(v -> {
                        SharedObjects.getInstance().setInfoHTML(second);
                        startActivity(new Intent(getActivity(), InformationItemActivity.class));
                    });
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                    params.topMargin = 10;
                    button.setLayoutParams(params);
                    layout.addView(button);
                }
            }
        }
    }

    public void showFirstMenus() {
        layout.removeAllViews();
        canGoBack = false;

        if(info == null) {
            Utils.print("INFORMATIONS ARE NULL!!!!!");
        } else {
            Utils.print("Got informations with " + info.getMenus().size());
        }

        if(info != null) {
            int i = 0;
            for(InfoFirstMenu first : info.getMenus()) {
                View button = inflater.inflate(R.layout.info_button, layout, false);
                // The tag records the button's index in info.getMenus(); the click reads it back.
                // For example, the third button carries 2 and calls showSecondMenus(2).
                button.setTag(i);
                TextView buttonText = ((TextView)button.findViewById(R.id.text));
                buttonText.setText(first.getTitle());
                button.setOnClickListener(v -> showSecondMenus((int)button.getTag()));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                params.topMargin = 10;
                button.setLayoutParams(params);
                layout.addView(button);
                i++;
            }
        }
    }

    public void showSecondMenus(int index) {
        canGoBack = true;
        layout.removeAllViews();

        if(info == null) {
            Utils.print("INFORMATIONS ARE NULL!!!!!");
        }

        if(info != null) {
            // index must be a valid position in info.getMenus(); tags from showFirstMenus satisfy
            // this while info is unchanged between the two calls.
            for(InfoSecondMenu second : info.getMenus().get(index).getMenus()) {
                View button = inflater.inflate(R.layout.info_button, layout, false);
                TextView buttonText = ((TextView)button.findViewById(R.id.text));
                buttonText.setText(second.getTitle());
                button.setOnClickListener(v -> {
                    SharedObjects.getInstance().setInfoHTML(second);
                    startActivity(new Intent(getActivity(), InformationItemActivity.class));
                });
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                params.topMargin = 10;
                button.setLayoutParams(params);
                layout.addView(button);
            }
        }
    }
}

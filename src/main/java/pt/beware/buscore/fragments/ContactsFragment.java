/*
 * Builds the contacts tab. It reads every contact group from the shared Data singleton and draws
 * each group as a vertical block inside a TableLayout: a bold title, then one line per item.
 * onCreateView finds the table and the host activity, then calls refresh, which clears the rows
 * and rebuilds them. createRow places a group's items by type in a fixed order, and addSubLayout
 * draws each item, making coordinates, phones, emails and links tappable. A phone tap goes through
 * getCallDialog, which asks for the call permission first; onRequestPermissionsResult then resumes
 * with the number kept in phoneNumber.
 */
package pt.beware.buscore.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.MyINFOContact;
import pt.beware.buscore.domain.MyINFOContactItem;
import pt.beware.buscore.utils.Utils;

public class ContactsFragment extends Fragment {

    /**
     * Static handle that other code can use to reach the live fragment. Because it is weak, it
     * does not keep a destroyed fragment in memory. It is assigned after the first refresh in
     * onCreateView.
     */
    public static WeakReference<ContactsFragment> instance;
    public boolean detached = false;

    /**
     * Selects the item layout in addSubLayout. True puts an icon and the value on one row; false
     * puts a bold subtitle above the value. It is only assigned here.
     */
    private boolean useIcons = true;

    /**
     * Set in onAttach, which runs before onCreateView, and used for the call-permission check.
     */
    private Context context;

    /**
     * Host activity, cast to HomeTabsActivity so that refresh and getCallDialog can call its
     * removeMenu and dialog helpers.
     */
    private HomeTabsActivity activity;
    private TableLayout table;

    /**
     * Request code passed with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PHONE_CALL_PERMISSION = 11;
    /**
     * Number from the last tapped phone item, kept so the call dialog can be reopened with it once
     * the permission is granted.
     */
    private String phoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_contacts, container, false);
        table = (TableLayout) view.findViewById(R.id.table);

        // Read before refresh, because refresh ends by calling removeMenu on it.
        activity = (HomeTabsActivity) getActivity();

        refresh();

        instance = new WeakReference<>(this);

        // The inflated view is returned only when a host activity was found.
        return activity == null ? null : view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    public void refresh(){
        // Skips the rebuild when the fragment is not attached, since createRow needs getResources
        // and getActivity.
        if (isDetached() || !isAdded()) return;

        List<MyINFOContact> contactsList = Data.getInstance().getAllContacts();

        // Clears the old rows first so that repeated calls rebuild the table rather than append
        // duplicates. A null list leaves the table empty.
        if (table != null)
            table.removeAllViews();

        if (contactsList != null) {
            for (MyINFOContact contact : contactsList) {
                createRow(contact);
            }
        }

        activity.removeMenu();
    }


    private void createRow(MyINFOContact contact) {
        // getDimension returns pixels already scaled for density, which is why the text sizes
        // below are set with COMPLEX_UNIT_PX. The subtitle and value sizes are truncated to whole
        // pixels.
        float titleSize = getResources().getDimension(R.dimen.contact_title);
        int subtitleSize = (int) getResources().getDimension(R.dimen.contact_subtitle);
        int valueSize = (int) getResources().getDimension(R.dimen.contact_value);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts dp to pixels. At density 2.0, the 20dp gap above each group becomes 40px and
        // the 10dp gap above each item becomes 20px.
        int separatorSize = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        int subSeparatorSize = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setPadding(0, separatorSize, 0, 0);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);

        TextView title = new TextView(getActivity());
        title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(getResources().getColor(R.color.app_first_color));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

        title.setText(contact.getTitle());
        layout.addView(title);

        // Items are grouped by type in a HashMap, whose iteration order is undefined. Each type is
        // therefore fetched explicitly to fix the order: address, phone, email, coordinates, fax,
        // link, other. A type missing from the map is skipped.
        HashMap<MyINFOContactItem.CONTACT_TYPE, ArrayList<MyINFOContactItem>> theItems = contact.getContacts();

        ArrayList<MyINFOContactItem> addresses = theItems.get(MyINFOContactItem.CONTACT_TYPE.ADDRESS);
        if (addresses != null ){
            for (MyINFOContactItem item : addresses){
                addSubLayout(subSeparatorSize, subtitleSize, item, layout, valueSize);
            }
        }

        ArrayList<MyINFOContactItem> phones = theItems.get(MyINFOContactItem.CONTACT_TYPE.PHONE);
        if (phones != null ){
            for (MyINFOContactItem item : phones){
                addSubLayout(subSeparatorSize, subtitleSize, item, layout, valueSize);
            }
        }

        ArrayList<MyINFOContactItem> emails = theItems.get(MyINFOContactItem.CONTACT_TYPE.EMAIL);
        if (emails != null ) {
            for (MyINFOContactItem item : emails) {
                addSubLayout(subSeparatorSize, subtitleSize, item, layout, valueSize);
            }
        }

        ArrayList<MyINFOContactItem> locations = theItems.get(MyINFOContactItem.CONTACT_TYPE.COORDINATES);
        if (locations != null ) {
            for (MyINFOContactItem item : locations) {
                addSubLayout(subSeparatorSize, subtitleSize, item, layout, valueSize);
            }
        }

        ArrayList<MyINFOContactItem> faxes = theItems.get(MyINFOContactItem.CONTACT_TYPE.FAX);
        if (faxes != null ) {
            for (MyINFOContactItem item : faxes) {
                addSubLayout(subSeparatorSize, subtitleSize, item, layout, valueSize);
            }
        }

        ArrayList<MyINFOContactItem> links = theItems.get(MyINFOContactItem.CONTACT_TYPE.LINK);
        if (links != null ) {
            for (MyINFOContactItem item : links) {
                addSubLayout(subSeparatorSize, subtitleSize, item, layout, valueSize);
            }
        }

        ArrayList<MyINFOContactItem> others = theItems.get(MyINFOContactItem.CONTACT_TYPE.OTHER);
        if (others != null ) {
            for (MyINFOContactItem item : others) {
                addSubLayout(subSeparatorSize, subtitleSize, item, layout, valueSize);
            }
        }

        // Each contact becomes one child of the table.
        table.addView(layout);
    }



    private void addSubLayout(int marginSize, int subtitleSize, MyINFOContactItem item,
                              LinearLayout layout, int valueSize){
        // The icon is a 20dp square and the value text is indented 25dp; at density 2.0 these are
        // 40px and 50px.
        int iconSize = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int iconSideMarginSize = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

        TextView textView;

        // Both branches assign textView, so the switch below can restyle whichever value view was
        // built.
        if (!useIcons) {
            TextView subTitle = new TextView(getActivity());
            LinearLayout.LayoutParams subTitleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subTitleParam.topMargin = marginSize;
            subTitle.setLayoutParams(subTitleParam);
            subTitle.setTextColor(Color.BLACK);
            subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
            subTitle.setTypeface(null, Typeface.BOLD);
            subTitle.setText(item.getTitle());
            layout.addView(subTitle);

            textView = new TextView(getActivity());
            LinearLayout.LayoutParams Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(Param);
            textView.setText(item.getValue());
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize);
            layout.addView(textView);
        } else {
            LinearLayout subLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams subLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subLayout.setOrientation(LinearLayout.HORIZONTAL);
            subLayoutParam.topMargin = marginSize;
            subLayout.setLayoutParams(subLayoutParam);

            ImageView image = new ImageView(getActivity());
            image.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            subLayout.addView(image);

            // OTHER clears the image, so the icon slot stays blank but keeps its width and the
            // values stay aligned with the other rows.
            switch (item.getContactType()) {
                case COORDINATES:
                    image.setImageResource(R.drawable.location_icon);
                    break;
                case PHONE:
                    image.setImageResource(R.drawable.phone_icon);
                    break;
                case EMAIL:
                    image.setImageResource(R.drawable.email_icon);
                    break;
                case FAX:
                    image.setImageResource(R.drawable.fax_icon);
                    break;
                case ADDRESS:
                    image.setImageResource(R.drawable.address_icon);
                    break;
                case LINK:
                    image.setImageResource(R.drawable.link_icon);
                    break;
                case OTHER:
                    image.setImageDrawable(null);
                    break;
                default:
                    break;
            }

            textView = new TextView(getActivity());
            LinearLayout.LayoutParams Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Param.leftMargin = iconSideMarginSize;
            textView.setLayoutParams(Param);

            textView.setText(item.getValue());
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize);

            subLayout.addView(textView);

            layout.addView(subLayout);
        }


        // Coordinates, phones, emails and links are styled as links: dark blue text underlined
        // over the whole value, with a tap action. Fax, address and other items keep plain black
        // text and get no listener.
        switch (item.getContactType()) {
            case COORDINATES:
                textView.setTextColor(Color.parseColor("#0000aa"));

                SpannableString contentCoord = new SpannableString(item.getValue());
                contentCoord.setSpan(new UnderlineSpan(), 0, contentCoord.length(), 0);
                textView.setText(contentCoord);

                textView.setOnClickListener(v -> {
                    final PackageManager packageManager = getActivity().getPackageManager();

                    // Stays empty when Google Maps is not installed, because getPackageInfo then
                    // throws. In that case the intent is still sent, and startOrToast reports the
                    // failure.
                    String version = "";
                    try {
                        version = packageManager.getPackageInfo("com.google.android.apps.maps",0).versionName;
                    } catch (Exception e) {}

                    // A Maps versionName such as 7.x gets a toast asking the user to update the
                    // app instead of the intent. Any other version, for example 9.0, is sent a geo
                    // query.
                    if (version.startsWith("7.")){
                        Toast.makeText(getActivity(), "Actualize a aplica\u00e7\u00e3o Google Maps no seu telem\u00f3vel", Toast.LENGTH_SHORT).show();
                    } else {
                        // geo:0,0 with a q parameter makes the map search for the item value
                        // rather than centre on fixed coordinates.
                        String uri = "geo:0,0?q=" + item.getValue();
                        final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        // Targets the Maps activity directly, so no other map app is offered.
                        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startOrToast(mapIntent);
                    }
                });
                break;
            case PHONE:
                textView.setTextColor(Color.parseColor("#0000aa"));

                SpannableString contentPhone = new SpannableString(item.getValue());
                contentPhone.setSpan(new UnderlineSpan(), 0, contentPhone.length(), 0);
                textView.setText(contentPhone);

                textView.setOnClickListener(v -> {
                    // Goes through the permission check before any call is placed.
                    getCallDialog(item.getValue());
                });
                break;
            case EMAIL:
                textView.setTextColor(Color.parseColor("#0000aa"));

                SpannableString contentEmail = new SpannableString(item.getValue());
                contentEmail.setSpan(new UnderlineSpan(), 0, contentEmail.length(), 0);
                textView.setText(contentEmail);

                textView.setOnClickListener(v -> {
                    // ACTION_SEND with EXTRA_EMAIL as a one-element array fills in the recipient,
                    // and the text/plain type lets mail and other text apps handle it.
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/plain");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{item.getValue()});
                    startOrToast(email);
                });
                break;
            case LINK:
                textView.setTextColor(Color.parseColor("#0000aa"));

                SpannableString contentLink = new SpannableString(item.getValue());
                contentLink.setSpan(new UnderlineSpan(), 0, contentLink.length(), 0);
                textView.setText(contentLink);

                textView.setOnClickListener(v -> {
                    String url = item.getValue();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        // Same handling as startOrToast, plus a logged stack trace.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.toast_error_opening_link, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }


    /** Starts the intent, or shows the link's error toast when no app takes it (as the link does). */
    private void startOrToast(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.toast_error_opening_link, Toast.LENGTH_SHORT).show();
        }
    }

    private void getCallDialog(final String number){
        // Stored before the permission check so that onRequestPermissionsResult can reopen the
        // dialog for this number.
        this.phoneNumber = number;

        if (Utils.hasCallPhonePermission(context)) {
            // Asks for confirmation and shows the number in the question. Only the yes action
            // places the call; the no action is null.
            activity.showYesNoDialog(getResources().getString(R.string.contacs_calling_title),
                    getResources().getString(R.string.contacs_calling_string) + " " + number + "?",
                    getResources().getString(R.string.contacs_calling_yes),
                    getResources().getString(R.string.contacs_calling_no),
                    () -> {
                        // ACTION_CALL dials at once with a tel URI, which is why the call
                        // permission is checked first.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + number));
                        startOrToast(intent);
                    }, null);
        } else if (!Utils.hasCallPhonePermission(context)) {
            // Requests the permission. The outcome arrives in onRequestPermissionsResult with this
            // fragment's request code.
            Utils.requestCallPhonePermission(this, REQUEST_CODE_PHONE_CALL_PERMISSION);
        } else {
            activity.showErrorDialog(getString(R.string.no_location_permission_string), true);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the call request code is handled. If the permission is granted, the dialog reopens
        // with the stored number; a denial does nothing.
        switch (requestCode) {
            case REQUEST_CODE_PHONE_CALL_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCallDialog(phoneNumber);
                }
            }
        }
    }
}

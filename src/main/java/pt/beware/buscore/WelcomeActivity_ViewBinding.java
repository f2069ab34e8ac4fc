/*
 * Butter Knife binding for WelcomeActivity. The constructor looks up six views by id in the source
 * view and writes them into the activity's fields, and unbind sets the same fields back to null.
 * target is held only until unbind, and a second unbind is refused.
 */
package pt.beware.buscore;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Assigns WelcomeActivity's @BindView fields by view id and clears them again in unbind.
 */
public class WelcomeActivity_ViewBinding implements Unbinder {
    private WelcomeActivity target;

    public WelcomeActivity_ViewBinding(WelcomeActivity target) {
        // The one-argument form searches the window's decor view, so the activity's content view
        // must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public WelcomeActivity_ViewBinding(WelcomeActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // quoted field name appears only in that error.
        target.searchButton = Utils.findRequiredViewAsType(source, R.id.search_button, "field 'searchButton'", ConstraintLayout.class);
        target.nearMeButton = Utils.findRequiredViewAsType(source, R.id.nearme_button, "field 'nearMeButton'", ConstraintLayout.class);
        target.favoritesButton = Utils.findRequiredViewAsType(source, R.id.favorite_button, "field 'favoritesButton'", ConstraintLayout.class);
        target.tvSearchButton = Utils.findRequiredViewAsType(source, R.id.tv_search_button, "field 'tvSearchButton'", TextView.class);
        target.tvNearMeButton = Utils.findRequiredViewAsType(source, R.id.tv_nearme_button, "field 'tvNearMeButton'", TextView.class);
        target.tvFavoritesButton = Utils.findRequiredViewAsType(source, R.id.tv_favorites_button, "field 'tvFavoritesButton'", TextView.class);
    }

    @Override
    public void unbind() {
        WelcomeActivity target = this.target;
        // A second unbind throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields are, so the binding no longer refers to the activity.
        this.target = null;

        target.searchButton = null;
        target.nearMeButton = null;
        target.favoritesButton = null;
        target.tvSearchButton = null;
        target.tvNearMeButton = null;
        target.tvFavoritesButton = null;
    }
}

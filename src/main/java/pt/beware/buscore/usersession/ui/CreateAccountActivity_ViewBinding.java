/*
 * Binds CreateAccountActivity's ten TextView fields. Each constructor looks up every view by id in
 * a source view and assigns it to the matching package-private field. unbind clears all of them
 * and can run only once per binding.
 */
package pt.beware.buscore.usersession.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import pt.beware.buscore.R;

public class CreateAccountActivity_ViewBinding implements Unbinder {
    private CreateAccountActivity target;

    /**
     * Uses the window's decor view as the source, so the activity's layout must already be set.
     */
    public CreateAccountActivity_ViewBinding(CreateAccountActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public CreateAccountActivity_ViewBinding(CreateAccountActivity target, View source) {
        this.target = target;

        // Throws if the id is missing or the view is not a TextView; the quoted field name is used
        // in that error message.
        target.emailText = Utils.findRequiredViewAsType(source, R.id.text_email, "field 'emailText'", TextView.class);
        target.confirmEmailText = Utils.findRequiredViewAsType(source, R.id.text_confirm_email, "field 'confirmEmailText'", TextView.class);
        target.passwordText = Utils.findRequiredViewAsType(source, R.id.text_password, "field 'passwordText'", TextView.class);
        target.confirmPasswordText = Utils.findRequiredViewAsType(source, R.id.text_confirm_password, "field 'confirmPasswordText'", TextView.class);
        target.nameText = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'nameText'", TextView.class);
        target.birthdateText = Utils.findRequiredViewAsType(source, R.id.text_birthdate, "field 'birthdateText'", TextView.class);
        target.addressText = Utils.findRequiredViewAsType(source, R.id.text_address, "field 'addressText'", TextView.class);
        target.phoneText = Utils.findRequiredViewAsType(source, R.id.text_phonenumber, "field 'phoneText'", TextView.class);
        target.fiscalText = Utils.findRequiredViewAsType(source, R.id.text_fiscalnumber, "field 'fiscalText'", TextView.class);
        target.cardText = Utils.findRequiredViewAsType(source, R.id.text_cardnumber, "field 'cardText'", TextView.class);
    }

    @Override
    public void unbind() {
        CreateAccountActivity target = this.target;
        // target is nulled first, so a second unbind reaches this check and throws instead of
        // clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping the view references leaves the activity's fields null; reading them after
        // unbind gives a NullPointerException.
        target.emailText = null;
        target.confirmEmailText = null;
        target.passwordText = null;
        target.confirmPasswordText = null;
        target.nameText = null;
        target.birthdateText = null;
        target.addressText = null;
        target.phoneText = null;
        target.fiscalText = null;
        target.cardText = null;
    }
}

package pt.beware.buscore.usersession.services;

import android.content.Context;

import io.reactivex.Completable;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.usersession.User;

import static pt.beware.buscore.services.BusServices.GSON;

/** The user's account on the operator's server; the logged-in user is kept with SPManger. */
public class UserServices {

    public UserServices(Context context) {
    }

    /** Logs in and stores the user; a wrong username or password is an error. */
    public Completable login(String username, String password) {
        return Completable.fromAction(() -> SPManger.setUserData(GSON.fromJson(
                BusServices.send("POST", "users/login", "username", username, "password", password), User.class)));
    }

    /** Registers the phone's push registration id for the logged-in user. */
    public Completable registerNotificationToken(String registrationId) {
        return Completable.fromAction(() -> BusServices.send("POST", "users/" + SPManger.getUserData().getUserId() + "/token",
                "registrationId", registrationId));
    }

    public Completable createAccount(String email, String password, String name, String birthdate, String address, int phone,
                                     String fiscalNumber, String cardNumber) {
        return Completable.fromAction(() -> BusServices.send("POST", "users", "username", email, "password", password, "name", name,
                "birthdate", birthdate, "address", address, "phone", phone, "fiscalNumber", fiscalNumber, "cardNumber", cardNumber));
    }

    /** Updates the logged-in user's account and stores the user as the server now has it. */
    public Completable updateAccount(String name, String birthdate, String address, int phone, String fiscalNumber, String cardNumber) {
        return Completable.fromAction(() -> SPManger.setUserData(GSON.fromJson(BusServices.send("PUT", "users/" + SPManger.getUserData().getUserId(),
                "name", name, "birthdate", birthdate, "address", address, "phone", phone, "fiscalNumber", fiscalNumber,
                "cardNumber", cardNumber), User.class)));
    }
}

package pt.beware.buscore.usersession;

/** The logged-in account, as the server sends it. */
public class User {

    private int userId;
    private String username;
    private String name;
    private String birthdate;
    private String address;
    private int phone;
    private String fiscalNumber;
    private String cardNumber;

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getAddress() {
        return address;
    }

    public int getPhone() {
        return phone;
    }

    public String getFiscalNumber() {
        return fiscalNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}

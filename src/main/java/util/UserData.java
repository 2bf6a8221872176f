package util;

/**
 * The signed-in user as the web services name him: the account id and its type ("1" Facebook,
 * "2" Google).
 */
public class UserData {
    public String UserId;
    public String UserTypeId;

    public UserData(String userId, String userTypeId) {
        this.UserId = userId;
        this.UserTypeId = userTypeId;
    }
}

package nielsen.metersdk.utilities;

/**
 * Maintain all firebase data.
 */
public class FirebaseData {
    private static final FirebaseData instance = new FirebaseData();
    public final String ID = "id";
    public final String FIREBASE = "firebase";
    /**
     * Built from FIREBASE and ID, giving "FDL_SEND_VISITOR_firebase_id". Both fields are declared
     * above, so they are set before this one.
     */
    public final String EXTRA_NAME = new StringBuilder()
            .append("FDL_SEND_VISITOR_")
            .append(FIREBASE)
            .append("_")
            .append(ID).toString();
    /**
     * Null until setToken is called. The value is held on the shared instance, so every caller
     * sees the last token set.
     */
    private String token;

    public FirebaseData() {
        // Do nothing
    }

    /**
     * Get instance.
     * @return Firebase data
     */
    public static FirebaseData getInstance() {
        return instance;
    }

    /**
     * Set token.
     * @param token Token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Get token.
     * @return Token
     */
    public String getToken() {
        return this.token;
    }
}

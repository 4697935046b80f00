package io.adrenaline;

import android.util.Pair;

import io.adrenaline.crypto.ChallengeResponse;
import io.adrenaline.crypto.EncryptedMessage;
import io.adrenaline.crypto.PrivateKey;
import io.adrenaline.crypto.PublicKey;
import io.adrenaline.crypto.Signature;
import io.adrenaline.crypto.SymmetricKey;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This user class is how apps using AdrenalineIO get authenticated to the servers.
 */
public class User {
    /**
     * Null means no user is logged in.
     */
    private static UserObject currentUser = null;
    private static UserChangeHandler handler = null;
    /**
     * Users are cached by id. Entries are added only after fetchUser verified the public key, or
     * at login.
     */
    private static HashMap<String, UserObject> userMap =
        new HashMap<String, UserObject>();

    /**
     * Public key used to verify signatures over user public keys returned by the server.
     */
    static final PublicKey keyAuth = new PublicKey(AdrenalineIo.KEY_AUTH_PUB_QX, AdrenalineIo.KEY_AUTH_PUB_QY);

    interface UserChangeHandler {
        void onUserChanged(boolean loggedIn);
    }

    static void setUserChangeHandler(UserChangeHandler h) {
        handler = h;
    }

    private User() { }

    /**
     * The current user is one of the cached entries, so clearing the cache also logs out.
     */
    static synchronized void clearUserCache() {
        userMap.clear();
        logOutCurrentUser();
    }

    public static synchronized UserObject getUser(String userId) {
        return userMap.get(userId);
    }

    /**
     * Gets a User object for a given user id
     * @return a User object
     */
    static synchronized UserObject getRemoteUser(String userId) {
        // Returns null if the fetch failed.
        fetchUser(userId);
        return getUser(userId);
    }

    /**
     * Fetches a given user
     * @return a ApiResponse object indicating success or failure
     */
    public static synchronized ApiResponse fetchUser(String userId) {
        // Cached users are returned without fetching or verifying again.
        if(userMap.containsKey(userId)) {
            return new ApiResponse(AdrenalineIo.RETURN_OK);
        }
        UserObject user = new UserObject(userId);
        ApiResponse response = user.fetchPublicKey();
        if(response.ok()) {
            userMap.put(userId, user);
        }
        return response;
    }

    /**
     * An existing instance is reused, so references already held to that user also receive the new
     * secrets.
     */
    private static synchronized UserObject getUser(String userId, String token, PrivateKey priv, SymmetricKey master, Comms.Certificate certificate, String userContainer) {
        UserObject user = null;
        if(!userMap.containsKey(userId)) {
            user = new UserObject(userId);
            userMap.put(userId, user);
        }
        else {
            user = userMap.get(userId);
        }
        user.setSecrets(token, priv, master, certificate, userContainer);
        return user;
    }

    private static void setCurrentUser(String userId, String token, PrivateKey priv, SymmetricKey master, Comms.Certificate certificate, String userContainer) {
        UserObject user = getUser(userId, token, priv, master, certificate, userContainer);
        // The handler runs after currentUser is set, so it sees the new user.
        currentUser = user;
        if(handler!=null) {
            handler.onUserChanged(true);
        }
    }

    public static UserObject getCurrentUser() {
        return currentUser;
    }

    /**
     * Sign up a new user for your app.
     * @return an ApiResponse indicating success or failure of the sign up and login
     */
    public static ApiResponse signUp(String userId, String password) {
        // Signing up as the user who is already logged in returns ok and does nothing.
        if(currentUser!=null && userId!=null && userId.equals(currentUser.getUserId())) {
            return new ApiResponse(AdrenalineIo.RETURN_OK);
        }
        // The previous user's cached users and containers are dropped before the new identity is
        // built.
        clearUserCache();
        Storage.clearCache();

        // Create the public/private key pair for the user
        // We will hold on to this until the end of this signup process
        PrivateKey newUserPriv = new PrivateKey(userId);
        PublicKey newUserPub = newUserPriv.getPublicKey();

        // Keypair authenticate the signup request
        String msg = newUserPub.getM_qxBase64() + newUserPub.getM_qyBase64() + userId + AdrenalineIo.APP_ID;
        Signature signature = newUserPriv.signMessage(msg);

        // Create a new symmetric key for this user
        final SymmetricKey masterKey = new SymmetricKey();

        // Request a certificate from the directory service
        JSONObject request = new JSONObject();
        try {
            request.put(Protocol.PUB_KEY_QX, newUserPub.getM_qxBase64());
            request.put(Protocol.PUB_KEY_QY, newUserPub.getM_qyBase64());
            request.put(Protocol.USER_ID, userId);
            request.put(Protocol.SIGNATURE_CIPHER, signature.getCipher());
            request.put(Protocol.SIGNATURE_R, signature.getR());
            request.put(Protocol.SIGNATURE_S, signature.getS());
        } catch (JSONException e) {
           return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
        }
        // This object is both the lock and the holder for the certificate, which the reply handler
        // fills on another thread.
        final JSONObject cert = new JSONObject();
        ApiResponse response = ServiceApp.makeApiCall(ServiceApp.DIRECTORY_SERVICE, ServiceApp.REQUEST_NEW_USER_API, request, false, new MessageHandler() {
            @Override
            public void onMessage(JSONObject msg) {
                synchronized(cert) {
                    JSONObject certObject = msg.optJSONObject(Protocol.MSG_DATA);
                    if(certObject==null) {
                        certObject = new JSONObject();
                    }
                    try {
                        // An empty object is stored when msg_data is missing, so the waiter below
                        // still sees a reply and stops waiting.
                        cert.put(Protocol.CERTIFICATE, certObject);
                    } catch (JSONException e) {
                        // Won't happen
                    }
                    cert.notify();
                }
            }
        });
        if(!response.ok()) {
            return response;
        }

        // Request a new user account request from the Adrenaline API service
        response = AdrenalineIo.post(API.REQUEST_NEW_USER, request, true);
        if(!response.ok()) {
            return response;
        }
        synchronized(cert) {
            // Waits only if the reply has not arrived yet, for at most 30 s. If it times out, the
            // certificate is null and the login response supplies one.
            if(cert.length() == 0) {
                try {
                    cert.wait(Protocol.TIME_OUT);
                } catch (InterruptedException e) {
                    return new ApiResponse(AdrenalineIo.ERROR_GENERAL_NETWORK_ERROR);
                }
            }
        }
        long curTime = System.currentTimeMillis();
        try {
            // The password protects the new private and master keys stored remotely. logIn gets
            // them back with retrieve.
            response = RemoteCredentialStorage.enroll(userId, password, newUserPriv, newUserPub, masterKey);
            if(!response.ok()) {
                return response;
            }
        } catch (NoSuchAlgorithmException e) {
            return new ApiResponse(e.getMessage());
        } catch (JSONException e) {
            return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
        }
        System.out.println(System.currentTimeMillis() - curTime);

        // At this point we have acquired a certificate from the directory AdrenalineIO service
        return apiServerLogin(userId, newUserPriv, masterKey, cert.optJSONObject(Protocol.CERTIFICATE), true);
    }

    private static ApiResponse apiServerLogin(String userId, PrivateKey priv, SymmetricKey master, JSONObject cert) {
        return apiServerLogin(userId, priv, master, cert, false);
    }

    private static ApiResponse apiServerLogin(String userId, PrivateKey priv, SymmetricKey master, JSONObject cert, boolean createUserContainer) {
        // Request a challenge
        ApiResponse ret = AdrenalineIo.post(API.LOGIN_CHALLENGE, new JSONObject(), true);
        if(!ret.ok()) {
            return ret;
        }

        //get challenge string
        String challenge = ret.getString(Protocol.CHALLENGE);
        // An empty challenge is treated as failure before anything is signed.
        if(challenge.length()==0) {
            return new ApiResponse(AdrenalineIo.ERROR_COULD_NOT_SIGN_UP);
        }
        ChallengeResponse resp = priv.createChalResp(challenge);

        JSONObject postData = new JSONObject();
        try {
            postData.put(Protocol.USER_ID, userId);
            postData.put(Protocol.CHALLENGE, resp.getChallenge());
            postData.put(Protocol.SIGNATURE_R, resp.getSignature().getR());
            postData.put(Protocol.SIGNATURE_S, resp.getSignature().getS());

            // Left out on plain login. The server then returns the certificate in the login
            // response.
            if(cert!=null) {
                postData.put(Protocol.CERTIFICATE, cert);
            }
            if(createUserContainer) {
                // Create a new symmetric key to handle this Container
                SymmetricKey symKey = new SymmetricKey();

                // Encrypt it using the public key of the user
                EncryptedMessage encMsg = priv.encryptMessage(symKey.base64Key(), priv.getPublicKey(), userId);
                JSONObject encryptedSymKey = Protocol.encryptedMessageToJson(encMsg);
                postData.put(Protocol.USER_ENC_CONTAINER_KEY, encryptedSymKey);
            }

            // Log in with the signed challenge
            ret = AdrenalineIo.post(API.LOGIN, postData, true);
            if(!ret.ok()) {
                return ret;
            }

            // At this point we should have a user token
            if(ret.getString(Protocol.USER_TOKEN).equals("")) {
                return new ApiResponse(AdrenalineIo.ERROR_COULD_NOT_LOGIN);
            }

            //get our user token
            String userToken = ret.getString(Protocol.USER_TOKEN);
            String userContainer = ret.getString(Protocol.USER_CONTAINER);
            // This is the login path: the certificate comes from the server response.
            if(cert==null) {
                cert = ret.getObject(Protocol.CERTIFICATE);
            }

            // At this point, we are officially logged in, lets update the system state
            setCurrentUser(userId, userToken, priv, master, new Comms.Certificate(cert), userContainer);
        } catch (JSONException e) {
            return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
        }

        return ret;
    }

    /**
     * Logs into the Adrenaline network as a particular user
     *
     * This assumes that the APP_ID and associated functionality has already been setup and initialized
     *
     */
    static public ApiResponse logIn(String userId, String password) {
        // This fetches and verifies the user's public key before any credentials are requested.
        ApiResponse response = fetchUser(userId);
        if(!response.ok()) {
            return response;
        }

        UserObject tempUser = getRemoteUser(userId);
        if(tempUser==null) {
            return new ApiResponse(AdrenalineIo.ERROR_COULD_NOT_LOGIN);
        }

        // Attempt to retrieve credentials
        Pair<PrivateKey, SymmetricKey> keys = null;
        try {
            keys = RemoteCredentialStorage.retrieve(userId, password, tempUser.pubKey());
        } catch (NoSuchAlgorithmException e) {
            return new ApiResponse(e.getMessage());
        } catch (JSONException e) {
            return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
        }
        // A null result is split into a wrong password and any other failure.
        if(keys==null) {
            if(RemoteCredentialStorage.isPasswordError()) {
                return new ApiResponse(AdrenalineIo.ERROR_INCORRECT_PASSWORD);
            } else {
                return new ApiResponse(AdrenalineIo.ERROR_SERVER_ERROR);
            }
        }

        return apiServerLogin(userId, keys.first, keys.second, null);
    }
    static void logOutCurrentUser() {
        currentUser = null;
        if(handler!=null) {
            handler.onUserChanged(false);
        }
    }

}

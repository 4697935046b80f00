/*
 * Holds one user's identity: for other users only a public key that has been fetched and
 * signature-checked, and after login also the private key, master key, token, certificate and
 * container ID. User keeps these objects in its map and calls setSecrets at login, while logOut
 * wipes them and empties the Storage cache. Encryption and decryption use this object's private
 * key together with the peer's public key. sendMessage wraps a type and data in JSON, encrypts it
 * from the current user to this user, and sends it on this user's channel.
 */
package io.adrenaline;

import android.util.Log;

import io.adrenaline.crypto.ChallengeResponse;
import io.adrenaline.crypto.EncryptedMessage;
import io.adrenaline.crypto.PrivateKey;
import io.adrenaline.crypto.PublicKey;
import io.adrenaline.crypto.Signature;
import io.adrenaline.crypto.SymmetricKey;

import org.json.JSONException;
import org.json.JSONObject;

public class UserObject {

    private static final String TAG = "UserObject";
    
    private final String userId;
    private PrivateKey priv = null;
    private PublicKey pub = null;
    private SymmetricKey master = null;
    private String token = null;
    private Comms.Certificate cert = null;
    /**
     * Set only by setSecrets at login and cleared at logout, so it is null for any user who is not
     * logged in here.
     */
    private String userContainer = null; 
    
    UserObject(String userId) {
        this.userId = userId;
    }
    
    public String getUserId() {
        return this.userId;
    }

    /**
     * Goes through Storage.getContainer, so repeated calls return the one cached Container for
     * this ID until the cache is cleared.
     */
    public Storage.Container getContainer() {
        if(this.userContainer==null) {
            Log.e(TAG, "You can't get the container for a user that isn't logged in");
            return null;
        }
        return Storage.getContainer(this.userContainer);
    }
    
    PublicKey pubKey() {
        return pub;
    }

    /**
     * Calls on any object other than the current user do nothing. The secrets are nulled before
     * the handler is notified and the containers are dropped, so afterwards getContainer returns
     * null and encryptMessage cannot be used. pub stays set and can still be used as a target.
     */
    public void logOut() {
        if(this!=User.getCurrentUser()) {
            return;
        }
        priv = null;
        token = null;
        master = null;
        cert = null;
        userContainer = null;
        User.logOutCurrentUser();
        Storage.clearCache();
    }

    /**
     * pub is derived from priv instead of being passed in, so priv must be non-null or this throws
     * a NullPointerException.
     */
    void setSecrets(String token, PrivateKey priv, SymmetricKey master, Comms.Certificate certificate, String userContainer) {
        this.token = token;
        this.priv = priv;
        this.master = master;
        this.pub = priv.getPublicKey();
        this.cert = certificate;
        this.userContainer = userContainer;
    }
    
    /**
     * The signature must come from the built-in keyAuth key, not from this user. It covers the qx
     * and qy strings, the user ID and the app ID, concatenated in that order, so the order must
     * match the message the signer produced.
     */
    private boolean verifyPublicKey(ApiResponse response) {
        //get pub key.
        String pubKeyQx = response.getString(Protocol.PUB_KEY_QX);
        String pubKeyQy = response.getString(Protocol.PUB_KEY_QY);

        //create signature
        Signature signature = new Signature();
        signature.setCipher("ecdsa-p384-sha256");
        signature.setUserId(this.userId);
        signature.setR(response.getString(Protocol.SIGNATURE_R));
        signature.setS(response.getString(Protocol.SIGNATURE_S));

        //construct message based on signature
        String msg = pubKeyQx + pubKeyQy + userId + AdrenalineIo.APP_ID;

        return User.keyAuth.verifySignature(msg, signature);     
    }
    
    boolean hasPublicKey() {
        return (pub!=null);
    }

    String getToken() {
        return this.token;
    }

    Comms.Certificate getCert() {
        return this.cert;
    }
    
    /**
     * Once pub is set, this returns OK without a request. pub is stored only after verification
     * passes, so a rejected key leaves pub null and a later call tries again.
     */
    ApiResponse fetchPublicKey() {
        if (pub != null) {
            return new ApiResponse(AdrenalineIo.RETURN_OK);
        }

        //construct the post data object
        JSONObject postData = new JSONObject();
        try {
            postData.put(Protocol.USER_ID, userId);
        } catch (JSONException e) {
            return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
        }

        //send post request to API server
        ApiResponse response = AdrenalineIo.post(API.GET_PUB_KEY, postData, true);
        if(!response.ok()) {
            return response;
        }
        //verify responses signature
        if (!verifyPublicKey(response)) {
           return new ApiResponse(AdrenalineIo.ERROR_INVALID_PUBLIC_KEY);
        }

        pub = new PublicKey(response.getString(Protocol.PUB_KEY_QX), response.getString(Protocol.PUB_KEY_QY));
        
        return new ApiResponse(AdrenalineIo.RETURN_OK);
    }
    
    /**
     * Needs this object's priv, which is set only while it is logged in. It also needs target.pub,
     * set by fetchPublicKey or setSecrets.
     */
    EncryptedMessage encryptMessage(String msg, UserObject target) {
        return this.priv.encryptMessage(msg, target.pub, target.userId);
    }

    /**
     * The sender is found by the user ID inside the session signature. Their public key is fetched
     * and cached if needed, and null is returned when that fetch fails.
     */
    String decryptMessage(EncryptedMessage encMsg) {
        //get the public key for the sender
        UserObject sender = User.getRemoteUser(
                encMsg.getSessionSignature().getUserId());
        if (sender == null) {
            return null;
        }
    
        return this.priv.decryptMessage(encMsg, sender.pub);
    }
    
    public ApiResponse sendMessage(String msgType, JSONObject msg) {
        return this.sendMessage(msgType, msg, null);
    }

    /**
     * Checks for a logged-in current user and for this user's public key before encrypting. The
     * message always travels on the ENCRYPTED_MESSAGE channel; msgType is readable only inside the
     * ciphertext.
     */
    public ApiResponse sendMessage(String msgType, JSONObject msg, MessageHandler replyFunction) {
        if (User.getCurrentUser() == null) {
            return new ApiResponse(AdrenalineIo.ERROR_NOT_LOGGED_IN);
        }

        if (this.pub == null) {
            return new ApiResponse(AdrenalineIo.ERROR_PUBLIC_KEY_NOT_FOUND);
        }

        // Create the message data
        JSONObject plainText = new JSONObject();
        JSONObject encMsg = null;
        try {
            plainText.put(Protocol.MSG_TYPE, msgType);
            plainText.put(Protocol.MSG_DATA, msg);

            // Encrypted the data for the user
            UserObject sender = User.getCurrentUser();
            encMsg = Protocol.encryptedMessageToJson(sender
                    .encryptMessage(plainText.toString(), this));
        }
        catch(JSONException e) {
            return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
        }

        //construct the message object
        Channel channel = this.getChannel(Protocol.ENCRYPTED_MESSAGE);
        Comms.Message message = new Comms.Message(encMsg);

        return Comms.sendMessage(channel, message, replyFunction);
    }
    
    public Channel getChannel(String msgType) {
        return Channel.getChannel("user", this.userId, msgType);
    }

    ChallengeResponse createChalResp(String challenge) {
        return this.priv.createChalResp(challenge);
    } 
    
    /**
     * Compares the ID, private key, both public-key coordinates and master key. Both objects must
     * have priv, pub and master set, otherwise it throws a NullPointerException.
     */
    boolean sameUser(UserObject user) {
        return userId.equals(user.userId) &&
                priv.base64Key().equals(user.priv.base64Key()) &&
                this.pubKey().getM_qxBase64().equals(
                        user.pubKey().getM_qxBase64()) && 
                this.pubKey().getM_qyBase64().equals(
                        user.pubKey().getM_qyBase64()) && 
                master.base64Key().equals(user.master.base64Key());
    }
    
}

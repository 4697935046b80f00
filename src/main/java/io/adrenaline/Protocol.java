/*
 * Holds the JSON key names and the reply timeout used in this package, and converts encrypted
 * payloads to and from JSON. The EncryptedObject converters map its four fields onto the iv,
 * cipher_text, mac and cipher keys. The EncryptedMessage converters nest that object under
 * encrypted_object and write the session key, session signature and recipient id as top-level
 * string keys. Each writer emits exactly the keys its reader expects, so a value written by one
 * reads back through the other.
 */
package io.adrenaline;

import io.adrenaline.crypto.EncryptedMessage;
import io.adrenaline.crypto.EncryptedObject;

import org.json.JSONException;
import org.json.JSONObject;

class Protocol {
    /**
     * Key names as they appear in JSON messages; changing a value changes the message format, not
     * just the Java name.
     */
    static final String IDS = "ids";
    static final String USER_ID = "user_id";
    static final String USER_IDS = "user_ids";
    static final String MSG_TYPE = "msg_type";
    static final String MSG_DATA = "msg_data";
    static final String API_CALL = "api_call";
    static final String SIGNATURE_R = "signature_r";
    static final String SIGNATURE_S = "signature_s";
    static final String PUB_KEY_QX = "pub_key_qx";
    static final String PUB_KEY_QY = "pub_key_qy";
    static final String APP_ID = "app_id";
    static final String APP_TOKEN = "app_token";
    static final String BASE_URL = "base_url";
    static final String USER_TOKEN = "user_token";
    static final String USER_CONTAINER = "user_container";
    static final String CONTAINER_ID = "container_id";
    static final String TIMESTAMP = "timestamp";
    static final String OLD_TIMESTAMP = "old_timestamp";
    static final String CONTAINER_VALUES = "container_values";
    static final String ENC_CONTAINER_KEY = "enc_container_key";
    static final String USER_ENC_CONTAINER_KEY = "user_enc_container_key";
    static final String MESSAGES = "messages";
    static final String MESSAGE = "message";
    static final String REPLY_ID = "rid";
    static final String IV = "iv";
    static final String CIPHER_TEXT = "cipher_text";
    static final String CIPHER = "cipher";
    static final String MAC = "mac";
    static final String SESSION_PUB_QX = "session_pub_qx";
    static final String SESSION_PUB_QY = "session_pub_qy";
    static final String SESSION_PUB_CIPHER = "session_pub_cipher";
    static final String SESSION_SIG_R = "session_sig_r";
    static final String SESSION_SIG_S = "session_sig_s";
    static final String SESSION_SIG_USER_ID = "session_sig_user_id";
    static final String SESSION_SIG_CIPHER = "session_sig_cipher";
    static final String RECIP_ID = "recip_id";
    static final String ENCRYPTED_OBJECT = "encrypted_object";
    static final String SIGNATURE_CIPHER = "signature_cipher";
    static final String CHALLENGE = "challenge";
    static final String ENCRYPTED_MESSAGE = "encrypted_message";
    static final String USER = "user";
    static final String REPLY_REQUESTED = "reply_requested";
    static final String COMMS_TYPE_REPLY = "reply";
    static final String SRC_APP_ID = "src_app_id";
    static final String CERTIFICATE = "certificate";
    /**
     * Milliseconds, since callers pass it to Object.wait: 30 * 1000 gives a 30-second budget for
     * all replies to a request, not for each reply.
     */
    static final long TIME_OUT = 30 * 1000;

    /**
     * Reads all four fields with getString, so a missing key aborts the whole parse with
     * JSONException rather than leaving a field unset.
     */
    static EncryptedObject jsonToEncryptedObject(JSONObject jo) throws JSONException {
        EncryptedObject eo = new EncryptedObject();
        eo.setIv(jo.getString(Protocol.IV));
        eo.setCipherText(jo.getString(Protocol.CIPHER_TEXT));
        eo.setMac(jo.getString(Protocol.MAC));
        eo.setCipher(jo.getString(Protocol.CIPHER));
        return eo;
    }

    /**
     * Inverse of jsonToEncryptedObject. org.json's put drops a key whose value is null, so an
     * object with an unset field produces JSON that jsonToEncryptedObject then rejects.
     */
    static JSONObject encryptedObjectToJson(EncryptedObject eo) throws JSONException {
        JSONObject encObj = new JSONObject();
        encObj.put(Protocol.IV, eo.getIv());
        encObj.put(Protocol.CIPHER_TEXT, eo.getCipherText());
        encObj.put(Protocol.MAC, eo.getMac());
        encObj.put(Protocol.CIPHER, eo.getCipher());
        return encObj;
    }

    /**
     * Expects the layout written by encryptedMessageToJson: the encrypted payload as a nested
     * object and everything else as top-level strings. Any missing key throws JSONException.
     */
    static EncryptedMessage jsonToEncryptedMessage(JSONObject jo) throws JSONException {
        EncryptedMessage em = new EncryptedMessage();

        JSONObject encObj = jo.getJSONObject(Protocol.ENCRYPTED_OBJECT);
        em.setEncryptedObject(jsonToEncryptedObject(encObj));
        em.setSessionPubQx(jo.getString(Protocol.SESSION_PUB_QX));
        em.setSessionPubQy(jo.getString(Protocol.SESSION_PUB_QY));
        // The session cipher is stored under session_pub_cipher, not under a key named after the
        // setter.
        em.setSessionCipher(jo.getString(Protocol.SESSION_PUB_CIPHER));
        // The signature parts are written into the object returned by getSessionSignature, so
        // EncryptedMessage must already supply that object.
        em.getSessionSignature().setR(jo.getString(Protocol.SESSION_SIG_R));
        em.getSessionSignature().setS(jo.getString(Protocol.SESSION_SIG_S));
        em.getSessionSignature().setCipher(jo.getString(Protocol.SESSION_SIG_CIPHER));
        em.getSessionSignature().setUserId(jo.getString(Protocol.SESSION_SIG_USER_ID));
        em.setRecipId(jo.getString(Protocol.RECIP_ID));

        return em;
    }

    /**
     * Writes the same nine keys that jsonToEncryptedMessage reads, with the EncryptedObject nested
     * through encryptedObjectToJson.
     */
    static JSONObject encryptedMessageToJson(EncryptedMessage em) throws JSONException {
        JSONObject encMsg = new JSONObject();
        encMsg.put(Protocol.ENCRYPTED_OBJECT, encryptedObjectToJson(em.getEncryptedObject()));
        encMsg.put(Protocol.SESSION_PUB_QX, em.getSessionPubQx());
        encMsg.put(Protocol.SESSION_PUB_QY, em.getSessionPubQy());
        encMsg.put(Protocol.SESSION_PUB_CIPHER, em.getSessionCipher());
        encMsg.put(Protocol.SESSION_SIG_R, em.getSessionSignature().getR());
        encMsg.put(Protocol.SESSION_SIG_S, em.getSessionSignature().getS());
        encMsg.put(Protocol.SESSION_SIG_CIPHER, em.getSessionSignature().getCipher());
        encMsg.put(Protocol.SESSION_SIG_USER_ID, em.getSessionSignature().getUserId());
        encMsg.put(Protocol.RECIP_ID, em.getRecipId());
        return encMsg;
    }
}

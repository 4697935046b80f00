package io.adrenaline;

import io.adrenaline.crypto.EncryptedMessage;
import io.adrenaline.crypto.SymmetricKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage provides access to the Adrenaline Storage Service
 *
 * One container has many key-value pairs.
 * At any one time only one cached instance of a container per ID exists.
 * Containers can be shared amongst clients individually using addUser.
 * Protection against multiple-clients writing to the same container
 * is optional using the cas option of save.
 */
public class Storage {
    private Storage() { }
    /**
     * Shared formatter for the timestamps sent on save. It is UTC with millisecond precision and a
     * literal 'Z', so clients in different time zones produce comparable strings.
     */
    static private final DateFormat dateFormat;
    static {
        // We use a UTC timezone when strings for consistency across timezones
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Locale.US keeps the digits and separators the same whatever the device locale is.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
        dateFormat.setTimeZone(tz);
    }
    /**
     * The value returned here is sent as the new timestamp on save. After a successful save it is
     * kept and later sent as old_timestamp for a cas save.
     */
    static String getCurrentTimestamp() {
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    /**
     * Gets a container given the ID
     */
    static public Container getContainer(String id) {
        // A null id gives a fresh container that is not cached. Saving it creates it on the server
        // and caches it under the id the server returns.
        if(id==null) {
            return createContainer();
        }
        // Lookup and insert happen under one lock, so concurrent callers asking for the same id
        // all get the same instance.
        synchronized (Container.containers) {
            if (Container.containers.containsKey(id)) {
                return Container.containers.get(id);
            } else {
                Container ctn = new Container(id);
                Container.containers.put(id, ctn);
                return ctn;
            }
        }
    }

    /**
     * Create a container that another client can get the ID of
     * in order for them to read/write out of.
     */
    static public Container createContainer() {
        return new Container();
    }

    /**
     * Callers that still hold Container objects can keep using them. A later getContainer for the
     * same id returns a new instance with no key and no data until it is fetched.
     */
    static public void clearCache() {
        synchronized (Container.containers) {
            Container.containers.clear();
        }
    }

    /**
     * Encrypted set of key-value pairs
     * Create with createContainer or getContainer
     */
    static public class Container {
        /**
         * Cache of containers by id. Every access synchronizes on this map.
         */
        final private static HashMap<String,Container> containers = new HashMap<String,Container>();

        private String id;
        private JSONObject kv;
        private String timestamp;
        /**
         * Null until fetch decrypts the key from the server or doCreate generates one. save and
         * addUser cannot work without it.
         */
        private SymmetricKey containerKey;

        // Private constructors to prevent anyone from creating them directly
        private Container() {
            this(null);
        }
        private Container(String id) {
            this.id = id;
            this.kv = new JSONObject();
        }

        public String getId() {
            return id;
        }

        /**
         * Gets the internal JSONObject containing the raw data stored in this container.
         * Cannot assume this retrieved information is correct to a specific time unless
         * fetch has been explicitly called first.
         *
         * Note this call is threadsafe on the internal state of this Container object.
         */
        synchronized public JSONObject get(String key) {
            // The opt getters never throw on a missing key. They return null, an empty string, 0,
            // false or NaN.
            return this.kv.optJSONObject(key);
        }

        synchronized public String getString(String key) {
            return this.kv.optString(key);
        }

        synchronized public JSONArray getJSONArray(String key) {
            return this.kv.optJSONArray(key);
        }

        synchronized public int getInt(String key) {
            return this.kv.optInt(key);
        }

        synchronized public boolean getBoolean(String key) {
            return this.kv.optBoolean(key);
        }

        synchronized public double getDouble(String key) {
            return this.kv.optDouble(key);
        }

        synchronized public void set(String key, Object value) throws JSONException {
            // With org.json, putting a null value removes the key.
            this.kv.put(key, value);
        }

        synchronized public void remove(String key) {
            this.kv.remove(key);
        }

        /**
         * Retrieves the up-to-date contents of this container synchronously from
         * the server. Note this requires a connection to the remote server to succeed so
         * this will block until this request has gone through.
         * Overwrites the current contents of this container.
         */
        public ApiResponse fetch() {
            // doFetch decrypts the container key with the current user's private key, so a user
            // must be logged in.
            if(User.getCurrentUser()==null) {
                return new ApiResponse(AdrenalineIo.ERROR_NOT_LOGGED_IN);
            }
            try {
                return doFetch().copyStatus();
            } catch (JSONException e) {
                return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
            }
        }
        private ApiResponse doFetch() throws JSONException {
            if (this.id == null) {
                return new ApiResponse(AdrenalineIo.ERROR_CONTAINER_ID_NOT_SET);
            }
            JSONObject postData = new JSONObject();
            postData.put(Protocol.CONTAINER_ID, this.id);

            ApiResponse response =
                AdrenalineIo.post(API.STORAGE_GET_CONTAINER,
                                  postData);

            if(response.ok()) {
                // Get both the enc sym key as well as the enc container
                JSONObject encContainerSymKey =
                    response.getObject(Protocol.ENC_CONTAINER_KEY);
                // The timestamp is updated even if decrypting the key below fails. A later cas
                // save compares against this value.
                this.timestamp = response.getString(Protocol.TIMESTAMP);
                // The key is decrypted only once per instance. Later fetches reuse it and ignore
                // enc_container_key.
                if(containerKey==null) {
                    EncryptedMessage symKeyMsg =
                        Protocol.jsonToEncryptedMessage(encContainerSymKey);
                    String keyData =
                        User.getCurrentUser().decryptMessage(symKeyMsg);
                    // The key could not be decrypted, so kv and containerKey are left unchanged.
                    if(keyData==null) {
                        return new ApiResponse(AdrenalineIo.ERROR_GENERAL_NETWORK_ERROR);
                    }
                    this.containerKey = new SymmetricKey(keyData);
                }

                // Now lets decrypt the container itself
                JSONObject encContainerValues =
                    response.getObject(Protocol.CONTAINER_VALUES);
                // Empty values mean nothing has been saved yet, so the local contents are cleared
                // instead of decrypted.
                if(encContainerValues.length()==0) {
                    synchronized (this) {
                        this.kv = new JSONObject();
                    }
                }
                else {
                    String plainText =
                        this.containerKey.decrypt(Protocol.jsonToEncryptedObject(encContainerValues));
                    // This replaces the whole local map. Local sets not yet saved are lost.
                    synchronized (this) {
                        this.kv = new JSONObject(plainText);
                    }
                }
            }

            // On a non-ok response the local state is left as it was.
            return response;
        }

        /**
         * Saves the current contents of this container synchronously to
         * the server. Note this requires a connection to the remote server to succeed so
         * this will block until this request has gone through.
         */
        public ApiResponse save() {
            return save(false);
        }

        /**
         * Saves the current contents of this container synchronously to the server. With cas set,
         * the save only succeeds if the remote timestamp still matches the one last fetched or saved
         * here; otherwise the server produces an error.
         * Note this requires a connection to the remote server to succeed so this will block
         * until this request has gone through.
         */
        public ApiResponse save(boolean cas) {
            if(User.getCurrentUser()==null) {
                return new ApiResponse(AdrenalineIo.ERROR_NOT_LOGGED_IN);
            }
            try {
                // A container without an id does not exist on the server yet, so it has to be
                // created first.
                if(this.id==null || this.id.length()==0) {
                    return doCreate().copyStatus();
                } else {
                    return doSave(cas).copyStatus();
                }
            }
            catch(JSONException e) {
                return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
            }
        }

        private ApiResponse doSave(boolean cas) throws JSONException {
            // A container obtained by id has no key until fetch has run.
            if(this.containerKey==null) {
                return new ApiResponse(AdrenalineIo.ERROR_CONTAINER_KEY_NOT_FOUND);
            }
            // First lets convert the data JSONObject into sendable form
            String plainText;
            synchronized (this) {
                plainText = this.kv.toString();
            }
            JSONObject encKV =
                Protocol.encryptedObjectToJson(this.containerKey.encrypt(plainText));
            // Next, lets create the POST data to send
            JSONObject postData = new JSONObject();
            // The client picks the new timestamp itself. It is stored only on success, so a
            // rejected cas save keeps the old value for a retry after fetch.
            String timestamp = Storage.getCurrentTimestamp();
            postData.put(Protocol.TIMESTAMP, timestamp);
            postData.put(Protocol.CONTAINER_ID, this.id);
            postData.put(Protocol.CONTAINER_VALUES, encKV);
            ApiResponse response = null;
            if(cas) {
                postData.put(Protocol.OLD_TIMESTAMP, this.timestamp);
                response =
                    AdrenalineIo.post(API.STORAGE_CAS_CONTAINER,
                                      postData);
            } else {
                response =
                    AdrenalineIo.post(API.STORAGE_SET_CONTAINER,
                                      postData);
            }
            if(response.ok()) {
                this.timestamp = timestamp;
            }
            return response;
        }

        /**
         * Steps: generate a key, wrap it for the current user, create the container on the server,
         * adopt the returned id and key, cache the container, then upload its contents.
         */
        private ApiResponse doCreate() throws JSONException {
            // Create a new symmetric key to handle this Container
            SymmetricKey symKey = new SymmetricKey();

            // Encrypt it using the public key of the user
            UserObject user = User.getCurrentUser();

            // The key is wrapped for the creating user's own public key, so a later fetch can
            // decrypt it.
            EncryptedMessage encMsg = user.encryptMessage(symKey.base64Key(), user);
            JSONObject encryptedSymKey =
                Protocol.encryptedMessageToJson(encMsg);

            // Create the JSONObject for this request
            JSONObject postData = new JSONObject();
            postData.put(Protocol.ENC_CONTAINER_KEY, encryptedSymKey);
            ApiResponse response =
                AdrenalineIo.post(API.STORAGE_CREATE_CONTAINER,
                                  postData);

            if(!response.ok()) {
                return response;
            }

            // Parse the container ID out of the returned object
            this.id = response.getString(Protocol.CONTAINER_ID);
            // The id and key are set only after the server accepts the create, so a failed create
            // leaves the container in its unsaved state.
            this.containerKey = symKey;

            // Add it to the map now
            synchronized (Container.containers) {
                // This replaces any instance already cached under the same id.
                Container.containers.put(this.id, this);
            }

            // Save the current data to the container
            return doSave(false);
        }

        /**
         * Add a user to a container
         */
        public ApiResponse addUser(UserObject target) {
            if(User.getCurrentUser()==null) {
                return new ApiResponse(AdrenalineIo.ERROR_NOT_LOGGED_IN);
            }
            else if(this.id==null) {
                return new ApiResponse(AdrenalineIo.ERROR_CONTAINER_ID_NOT_SET);
            }
            else if(this.containerKey==null) {
                return new ApiResponse(AdrenalineIo.ERROR_CONTAINER_KEY_NOT_FOUND);
            }
            try {
                return doAddUser(target).copyStatus();
            }
            catch(JSONException e) {
                return new ApiResponse(AdrenalineIo.ERROR_JSON_EXCEPTION);
            }
        }

        private ApiResponse doAddUser(UserObject target) throws JSONException {
            // Now encrypt with the public key of the target
            EncryptedMessage encMsg =
                User.getCurrentUser().encryptMessage(
                    this.containerKey.base64Key(), target);
            JSONObject encryptedSymKey =
                Protocol.encryptedMessageToJson(encMsg);

            // Create the JSONObject for this request
            JSONObject postData = new JSONObject();
            postData.put(Protocol.CONTAINER_ID, this.id);
            postData.put(Protocol.ENC_CONTAINER_KEY, encryptedSymKey);
            // The server stores this wrapped key for the target. The target gets it as
            // enc_container_key when fetching the container.
            postData.put(Protocol.USER_ID, target.getUserId());

            return AdrenalineIo.post(API.ADD_USER_CONTAINER,
                                     postData);
        }

    }
}

/*
 * Constant request paths for the server's comms, storage, user and app endpoints, plus one channel
 * type. AdrenalineIo.post builds its URL as BASE_URL followed by such a path, as getAppDetails
 * does with GET_APP_DETAILS.
 */
package io.adrenaline;

class API {

	// Comms
	static final String COMMS_SEND = "apis/comms/{}/send";
	static final String COMMS_POLL = "apis/comms/{}/poll";
	/**
	 * Also used as the destination type of per-request reply channels: Comms.Message.emit
	 * registers the reply handler on a channel named like "reply-<random id>-default".
	 */
	static final String COMMS_TYPE_REPLY = "reply";
	
	// Storage
	static final String STORAGE_GET_CONTAINER = "apis/storage/container/get";
	static final String STORAGE_SET_CONTAINER = "apis/storage/container/set";
	static final String STORAGE_CREATE_CONTAINER = "apis/storage/container/create";
	static final String STORAGE_CAS_CONTAINER = "apis/storage/container/cas";
	static final String ADD_USER_CONTAINER = "apis/storage/container/add_user";
	
	// Users
	static final String LOGIN_CHALLENGE = "apis/users/login_challenge";
	static final String LOGIN = "apis/users/login";
	static final String REQUEST_NEW_USER = "apis/users/request_new_user";
	static final String GET_PUB_KEY = "apis/users/get_pub_key";
	
	// App
	static final String GET_APP_DETAILS = "apis/app/get_details";
	
}

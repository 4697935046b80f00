/*
 * Stores a user's private key and master key on login servers so they can be recovered from the
 * password. Enrollment picks a secret exponent per server and raises a hash of the password to
 * each exponent modulo P. It hashes the results into a symmetric key, uploads both keys encrypted
 * under it as public data, and sends each exponent as that server's private data. Retrieval sends
 * the password hash raised to a random odd x, collects one reply per server plus the public data,
 * raises each reply to x's inverse modulo P-1 and rebuilds the symmetric key to decrypt. Replies
 * arrive on handler callbacks and are counted in a Monitor that the calling thread waits on for up
 * to Protocol.TIME_OUT.
 */
package io.adrenaline;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import io.adrenaline.crypto.EncryptedObject;
import io.adrenaline.crypto.PrivateKey;
import io.adrenaline.crypto.PublicKey;
import io.adrenaline.crypto.SymmetricKey;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RemoteCredentialStorage {
    /**
     * Order matters: shares are hashed in this order at both enroll and retrieve, and reply keys
     * exponent0, exponent1 and so on follow the index. It holds one entry, so SERVER_IDS.length *
     * 2 comes to 2.
     */
    private static final String[] SERVER_IDS = { AdrenalineIo.getKeyAuthorityId() };
    private static final BigInteger P = new BigInteger(
            "725582650438255167596610439634016965215943279017256244002896594063172703560526548122246657823059883272736576088149439510535629396418895911799995222109526459942610175312238535898762210393868842659238628716137869690183204410933621178511000929539513435732263738956604424786737253961751304444572574725324169789075715129665081172688359462663751795767501512205661770023845623511630180257001584565036137001944368570135726931628484946017230898689515517058504298243844746385825926856592910347168984401647102116954601485995238737821641343629787713510456424793299529541757629614900384272324265338139040779122265766223610696176764704531505626566587830696060369502546211467966734392237416177134146283259450044657754765933448016066786917237712715734363258664652226824201253822977686007720307006010258714567621708999493756606874458358605572021154181698369215038838045056825167670095516444550946065999317650000897931766157741904690072901657686318905731449461602110667962319889151882646661900610418547696745169079968759745456795893438838121464049887404454114215544281520501607901489426195286422601383734364468726950724569490132909126999789737418195291989822243452302597399023812680016717057292058531147798298807195518610985792651903021188195446266587", 10);
    private static final BigInteger Q = new BigInteger(
            "3740690754287516432789476180986253129333815462142336587105930377273118506156551"
           +"644470822522858783458801628650792695699312136441398443593690419408700471850393"
           +"868656491171766308889371133089253101", 10);
    private static final BigInteger R = new BigInteger(
            "96985115597514257744502376388300860936865059230938616346007312067904299733426336620360720334266758325681480735282009872328665841023733916829323462913920590897303328011230444268141475958709028215330571700582772699327199923093896809831479117575131061993542088596064454410909905054532976577842758107405124933694026351493794078103442104992595834102347933422456239102859821152357525147910994966673700641014279548002170249906932496236789615270142588310237806167965285706744765607580314929659813988730762745996589727817756643995221662482893560616081907127301576088521221821869627096457324576850631857287228935022001506196120144068034525072977214584138340529810376114059286767810089647871399155574829101862205507176317320507007012146092673515393081980879156103095504649397903485722211593406029683777300072752455392221330408099266970915430405267285204042915360945539885102769582793294448356942074056232350545397286471826099285048667087643815383525855587501812040793959506478517110448834684085414637551279161921881077995047014590470543538291642404993", 10);

    // Server fields
    private static final String PUBLIC_KEY = "publicKey";
    private static final String ENC_PRIVATE_KEY = "encPrivateKey";
    private static final String VERIFICATION_PROOF = "verificationProof";
    private static final String EXPONENT = "exponent";
    private static final String BLINDED_PASS = "blindedPass";

    private static final String DATA = "data";

    /**
     * Static and unsynchronized, so it reflects the most recent retrieve across all callers. Only
     * a failed decryption sets it, so timeouts and send failures leave it false.
     */
    private static boolean mPasswordError = false;

    public static boolean isPasswordError() {
        return mPasswordError;
    }

    /**
     * The same password always gives the same value. The SHA-512 digest is read as a signed number
     * and can be negative, yet modPow still returns a value in [0, P). getBytes uses the platform
     * default charset, so enroll and retrieve must encode alike.
     */
    private static BigInteger passToHash(String password) throws NoSuchAlgorithmException {
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update(password.getBytes());
        BigInteger digestValue = new BigInteger(sha512.digest());
        BigInteger exponent = R.multiply(new BigInteger("2"));
        return digestValue.modPow(exponent, P);
    }

    // Uniform random value in [0, input), by rejection sampling
    private static BigInteger randomIntBelow(BigInteger input) {
        // Example: input 10 has bitLength 4, so draws range over 0..15 and 10..15 are redrawn;
        // since input is at least 2^(len-1), each draw succeeds with probability above one half.
        int len = input.bitLength();
        BigInteger output;
        do {
            output = new BigInteger(len, new SecureRandom());
        } while (output.compareTo(input) >= 0);
        return output;
    }
    /**
     * Counts outstanding replies and collects their data, and callers must hold its lock. From n,
     * each reply counts down to 0 (done), while a reply beyond n drives it to -1 (failed) and
     * later countDowns do nothing. Example: Monitor(2) goes 1, 0, then -1.
     */
    private static class Monitor {
        private int count;
        private final JSONObject msgs = new JSONObject();

        public Monitor(int count) {
            this.count = count;
        }

        public boolean hasFailed() {
            return count < 0;
        }

        public boolean isDone() {
            return count == 0;
        }

        public JSONObject getMsgs() {
            return msgs;
        }

        public void countDown() {
            if (hasFailed()) {
                return;
            }
            count--;
        }
    }

    /**
     * Returns the first failed call's response unchanged, ERROR_GENERAL_NETWORK_ERROR on an extra
     * reply or interruption, ERROR_SERVER_ERROR on timeout, else RETURN_OK. Reply contents are
     * never inspected; any reply counts.
     */
    static ApiResponse enroll(String userId, String password, PrivateKey privKey, PublicKey pubKey,
            SymmetricKey masterKey) throws NoSuchAlgorithmException, JSONException {
        String privKeyStr = privKey.base64Key();
        String pubKeyStr = pubKey.getM_qxBase64() + "|" + pubKey.getM_qyBase64();
        String masterKeyStr = masterKey.base64Key();

        BigInteger[] serverExps = new BigInteger[SERVER_IDS.length];
        for (int i = 0; i < SERVER_IDS.length; i++) {
            serverExps[i] = randomIntBelow(Q);
         }

        BigInteger gp = passToHash(password);
        BigInteger[] serverShares = new BigInteger[SERVER_IDS.length];
        for (int i = 0; i < SERVER_IDS.length; i++) {
            serverShares[i] = gp.modPow(serverExps[i], P);
        }

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < SERVER_IDS.length; i++) {
            // Hex strings of the shares feed one SHA-256 in SERVER_IDS order; rebuildKeys must
            // reproduce the same strings in the same order or the key differs.
            sha256.update(serverShares[i].toString(16).getBytes());
        }
        String lskBase64 = Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
        SymmetricKey lsk = new SymmetricKey(lskBase64);

        String encPrivKeyStr = Protocol.encryptedObjectToJson(lsk.encrypt(privKeyStr)).toString();
        String encMasterKeyStr = Protocol.encryptedObjectToJson(lsk.encrypt(masterKeyStr)).toString();

        // Index 0 is the encrypted private key and index 1 the master key, each as a JSON string;
        // retrieve reads them back by these indices.
        JSONArray encKeys = new JSONArray();
        encKeys.put(encPrivKeyStr);
        encKeys.put(encMasterKeyStr);

        // Two replies per server, one for the public-data call and one for the private-data call.
        // Both calls share enrollHandler.
        final Monitor monitor = new Monitor(SERVER_IDS.length * 2);
        // Only the calling thread waits on this monitor, so a single notify after each count is
        // enough.
        MessageHandler enrollHandler = new MessageHandler() {
            @Override
            public void onMessage(JSONObject msg) {
                synchronized (monitor) {
                    monitor.countDown();
                    monitor.notify();
                }
            }
        };
        for (int i = 0; i < SERVER_IDS.length; i++) {
            JSONObject data = new JSONObject();
            data.put(PUBLIC_KEY, pubKeyStr);
            data.put(ENC_PRIVATE_KEY, encKeys);
            data.put(VERIFICATION_PROOF, "There is no proof");
            ApiResponse response = ServiceApp.makeApiCall(ServiceApp.LOGIN_SERVICE,
                    ServiceApp.ENROLL_PUBLIC_DATA_API, SERVER_IDS[i], data, false, enrollHandler);
            if (!response.ok()) {
                return response;
            }
        }
        for (int i = 0; i < SERVER_IDS.length; i++) {
            JSONObject data = new JSONObject();
            data.put(PUBLIC_KEY, pubKeyStr);
            data.put(EXPONENT, serverExps[i].toString(16));
            ApiResponse response = ServiceApp.makeApiCall(ServiceApp.LOGIN_SERVICE,
                    ServiceApp.ENROLL_PRIVATE_DATA_API, SERVER_IDS[i], data, false, enrollHandler);
            if (!response.ok()) {
                return response;
            }
        }

        long waitTime = Protocol.TIME_OUT;
        synchronized (monitor) {
            // The condition is checked before each wait, so replies that arrived earlier are
            // already counted and a missed notify cannot stall the loop. waitTime shrinks by the
            // time actually slept, so spurious wakeups do not extend the budget.
            while (!monitor.isDone() && waitTime > 0) {
                if (monitor.hasFailed()) {
                    return new ApiResponse(AdrenalineIo.ERROR_GENERAL_NETWORK_ERROR);
                }
                try {
                    long curTime = System.currentTimeMillis();
                    monitor.wait(waitTime);
                    waitTime -= System.currentTimeMillis() - curTime;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return new ApiResponse(AdrenalineIo.ERROR_GENERAL_NETWORK_ERROR);
                }
            }
        }
        // Not done here means the budget ran out, including when an extra reply arrived during the
        // final wait.
        if (!monitor.isDone()) {
            return new ApiResponse(AdrenalineIo.ERROR_SERVER_ERROR);
        }

        return new ApiResponse(AdrenalineIo.RETURN_OK);
    }

    /**
     * Returns null on any failure, but only a decryption failure sets isPasswordError, so callers
     * can tell a wrong password from a timeout or send error. A reply with an unexpected layout
     * throws JSONException instead.
     */
    static Pair<PrivateKey, SymmetricKey> retrieve(String userId, String password, PublicKey pubKey)
            throws NoSuchAlgorithmException, JSONException {
        mPasswordError = false;
        String pubKeyStr = pubKey.getM_qxBase64() + "|" + pubKey.getM_qyBase64();
        BigInteger gp = passToHash(password);
        BigInteger x = randomIntBelow(Q);
        // modInverse below needs x coprime to P-1, and P ends in 7, so P-1 is even and an even x
        // can never qualify. Odd is not enough: if x still shares a factor with P-1, modInverse
        // throws ArithmeticException.
        if (!x.testBit(0)) {
            x = x.subtract(BigInteger.ONE);
        }

        BigInteger blindedPass = gp.modPow(x, P);

        final Monitor monitor = new Monitor(SERVER_IDS.length + 1);
        JSONObject extra = new JSONObject();
        extra.put(PUBLIC_KEY, pubKeyStr);
        // Stores each reply's parsed msg_data under its own key, so arrival order does not matter.
        // A reply whose msg_data is missing or not JSON is still counted, so the later lookup of
        // its key throws JSONException.
        class RetrieveHandler implements MessageHandler {
            private final String key;

            public RetrieveHandler(String key) {
                this.key = key;
            }

            @Override
            public void onMessage(JSONObject msg) {
                synchronized (monitor) {
                    try {
                        monitor.getMsgs().put(key, new JSONObject(msg.getString(Protocol.MSG_DATA)));
                    } catch (JSONException e) {}
                    monitor.countDown();
                    monitor.notify();
                }
            }
        }
        // This overload targets AdrenalineIo.getKeyAuthorityId(), the same id held in SERVER_IDS.
        ApiResponse response = ServiceApp.makeApiCall(ServiceApp.LOGIN_SERVICE,
                ServiceApp.RETRIEVE_PUBLIC_DATA_API, extra, false, new RetrieveHandler(
                        ENC_PRIVATE_KEY));
        if (!response.ok()) {
            return null;
        }
        for (int i = 0; i < SERVER_IDS.length; i++) {
            JSONObject data = new JSONObject();
            data.put(PUBLIC_KEY, pubKeyStr);
            data.put(BLINDED_PASS, blindedPass.toString(16));
            response = ServiceApp.makeApiCall(ServiceApp.LOGIN_SERVICE,
                    ServiceApp.LOGIN_API, SERVER_IDS[i], data, false,
                    new RetrieveHandler(EXPONENT + i));
            if (!response.ok()) {
                return null;
            }
        }

        // If a reply is the blinded value raised to a server exponent e, raising it to this
        // inverse of x modulo P-1 gives gp^e when P is prime, the share enroll hashed.
        BigInteger mmi = x.modInverse(P.subtract(BigInteger.ONE));

        long waitTime = Protocol.TIME_OUT;
        synchronized (monitor) {
            while (!monitor.isDone() && waitTime > 0) {
                if (monitor.hasFailed()) {
                    return null;
                }
                try {
                    long curTime = System.currentTimeMillis();
                    monitor.wait(waitTime);
                    waitTime -= System.currentTimeMillis() - curTime;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        if (!monitor.isDone()) {
            return null;
        }

        // Index 1 of the public-data reply's data array is read as the two-element key array that
        // enroll uploaded.
        JSONArray keys = monitor.getMsgs().getJSONObject(ENC_PRIVATE_KEY).getJSONArray(DATA)
                .getJSONArray(1);
        EncryptedObject encPrivKey = Protocol.jsonToEncryptedObject(new JSONObject(keys.getString(0)));
        EncryptedObject encMasterKey = Protocol.jsonToEncryptedObject(new JSONObject(keys.getString(1)));

        BigInteger[] serverReplies = new BigInteger[SERVER_IDS.length];
        for (int i = 0; i < SERVER_IDS.length; i++) {
            serverReplies[i] = new BigInteger(monitor.getMsgs().getJSONObject(EXPONENT + i).getString(DATA), 16);
        }
        return rebuildKeys(serverReplies, encPrivKey, userId, encMasterKey, mmi);
    }

    /**
     * Mirrors enroll's derivation: each reply is raised to mmi, hex-encoded and hashed in server
     * order, so the key matches only if the password and stored exponents do. A null or empty
     * decryption of either key sets mPasswordError and returns null.
     */
    private static Pair<PrivateKey, SymmetricKey> rebuildKeys(BigInteger[] serverReplies,
            EncryptedObject encPrivKey, String userId, EncryptedObject encMasterKey, BigInteger mmi)
            throws NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < serverReplies.length; i++) {
            BigInteger share = serverReplies[i].modPow(mmi, P);
            sha256.update(share.toString(16).getBytes());
        }
        String lskBase64 = Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
        SymmetricKey lsk = new SymmetricKey(lskBase64);
        String privKeyStr = lsk.decrypt(encPrivKey);
        String masterKeyStr = lsk.decrypt(encMasterKey);

        if (TextUtils.isEmpty(privKeyStr) || TextUtils.isEmpty(masterKeyStr)) {
            mPasswordError = true;
            return null;
        }

        return new Pair<PrivateKey, SymmetricKey>(new PrivateKey(
                userId, privKeyStr), new SymmetricKey(masterKeyStr));
    }
}

/*
 * adrenaline-crypto: the native half of io.adrenaline.crypto.CryptoJNI, on OpenSSL's libcrypto.
 * P-384 keys, ECDSA over SHA-256, ECDH (SHA-256 of the shared x) and AES-256-GCM. Every value
 * crosses as standard padded base64; the coordinates, scalars and R/S are 48 bytes big-endian.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/ec.h>
#include <openssl/ecdh.h>
#include <openssl/ecdsa.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include "io_adrenaline_crypto_CryptoJNI.h"

#define J(name) JNICALL Java_io_adrenaline_crypto_CryptoJNI_##name
#define PTR(T, p) ((T *)(intptr_t)(p))
#define HANDLE(p) ((jlong)(intptr_t)(p))

#define NUM_BYTES 48
#define KEY_BYTES 32
#define IV_BYTES 12
#define TAG_BYTES 16
static const char SYM_CIPHER[] = "aes-256-gcm";
static const char ECDSA_CIPHER[] = "ecdsa-p384-sha256";
static const char ECDH_CIPHER[] = "ecdh-p384-sha256-aes-256-gcm";

typedef struct { char *R, *S, *cipher, *userId; } Signature;
typedef struct { char *iv, *cipherText, *mac, *cipher; } EncryptedObject;
typedef struct {
    char *sessionPubQx, *sessionPubQy, *sessionCipher, *recipId;
    Signature sessionSignature;
    EncryptedObject encryptedObject;
} EncryptedMessage;
typedef struct { Signature signature; char *challenge; } ChallengeResponse;
typedef struct { char *qx, *qy; } PublicKey;
typedef struct { char *userId; EC_KEY *key; } PrivateKey;
typedef struct { unsigned char key[KEY_BYTES]; } SymmetricKey;

/* ---- strings and base64 ---- */

static char *sdup(const char *s) {
    return s ? strdup(s) : NULL;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = sdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring newstr(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* Java string of a malloc'd C string, which it frees. */
static jstring takestr(JNIEnv *env, char *s) {
    jstring r = newstr(env, s);
    free(s);
    return r;
}

static void setstr(JNIEnv *env, char **field, jstring s) {
    free(*field);
    *field = jstr(env, s);
}

static char *concat3(const char *a, const char *b, const char *c) {
    a = a ? a : "";
    b = b ? b : "";
    c = c ? c : "";
    char *r = malloc(strlen(a) + strlen(b) + strlen(c) + 1);
    strcpy(r, a);
    strcat(r, b);
    strcat(r, c);
    return r;
}

static char *b64enc(const unsigned char *d, int n) {
    char *r = malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)r, d, n);
    return r;
}

/* Decoded bytes, NUL-terminated, or NULL when s is not padded base64. */
static unsigned char *b64dec(const char *s, int *n) {
    size_t len = s ? strlen(s) : 0;
    if (len % 4 != 0)
        return NULL;
    unsigned char *r = malloc(len / 4 * 3 + 1);
    int m = EVP_DecodeBlock(r, (const unsigned char *)s, (int)len);
    if (m < 0) {
        free(r);
        return NULL;
    }
    if (len > 0 && s[len - 1] == '=')
        m--;
    if (len > 1 && s[len - 2] == '=')
        m--;
    r[m] = 0;
    *n = m;
    return r;
}

/* BIGNUM from base64 of exactly NUM_BYTES bytes, else NULL. */
static BIGNUM *b64bn(const char *s) {
    int n = 0;
    unsigned char *d = b64dec(s, &n);
    BIGNUM *bn = (d && n == NUM_BYTES) ? BN_bin2bn(d, n, NULL) : NULL;
    free(d);
    return bn;
}

static char *bnb64(const BIGNUM *bn) {
    unsigned char buf[NUM_BYTES];
    BN_bn2binpad(bn, buf, NUM_BYTES);
    return b64enc(buf, NUM_BYTES);
}

/* ---- structures ---- */

static void clear_sig(Signature *s) {
    free(s->R);
    free(s->S);
    free(s->cipher);
    free(s->userId);
    memset(s, 0, sizeof *s);
}

static void copy_sig(Signature *dst, const Signature *src) {
    clear_sig(dst);
    if (src) {
        dst->R = sdup(src->R);
        dst->S = sdup(src->S);
        dst->cipher = sdup(src->cipher);
        dst->userId = sdup(src->userId);
    }
}

static void clear_eo(EncryptedObject *e) {
    free(e->iv);
    free(e->cipherText);
    free(e->mac);
    free(e->cipher);
    memset(e, 0, sizeof *e);
}

static void copy_eo(EncryptedObject *dst, const EncryptedObject *src) {
    clear_eo(dst);
    if (src) {
        dst->iv = sdup(src->iv);
        dst->cipherText = sdup(src->cipherText);
        dst->mac = sdup(src->mac);
        dst->cipher = sdup(src->cipher);
    }
}

static void clear_em(EncryptedMessage *m) {
    free(m->sessionPubQx);
    free(m->sessionPubQy);
    free(m->sessionCipher);
    free(m->recipId);
    clear_sig(&m->sessionSignature);
    clear_eo(&m->encryptedObject);
}

/* ---- elliptic curve ---- */

static EC_KEY *pubkey_from(const char *qx, const char *qy) {
    BIGNUM *x = b64bn(qx), *y = b64bn(qy);
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_secp384r1);
    if (!x || !y || EC_KEY_set_public_key_affine_coordinates(k, x, y) != 1) {
        EC_KEY_free(k);
        k = NULL;
    }
    BN_free(x);
    BN_free(y);
    return k;
}

static void coords(const EC_KEY *k, char **qx, char **qy) {
    BIGNUM *x = BN_new(), *y = BN_new();
    EC_POINT_get_affine_coordinates(EC_KEY_get0_group(k), EC_KEY_get0_public_key(k), x, y, NULL);
    *qx = bnb64(x);
    *qy = bnb64(y);
    BN_free(x);
    BN_free(y);
}

static int sign(const PrivateKey *pk, const unsigned char *msg, size_t n, Signature *out) {
    unsigned char dig[SHA256_DIGEST_LENGTH];
    SHA256(msg, n, dig);
    ECDSA_SIG *sig = ECDSA_do_sign(dig, sizeof dig, pk->key);
    if (!sig)
        return 0;
    const BIGNUM *r, *s;
    ECDSA_SIG_get0(sig, &r, &s);
    clear_sig(out);
    out->R = bnb64(r);
    out->S = bnb64(s);
    out->cipher = sdup(ECDSA_CIPHER);
    out->userId = sdup(pk->userId);
    ECDSA_SIG_free(sig);
    return 1;
}

/* False on anything malformed. */
static int verify(const PublicKey *pub, const unsigned char *msg, size_t n, const Signature *sig) {
    if (!pub || !msg || !sig)
        return 0;
    EC_KEY *k = pubkey_from(pub->qx, pub->qy);
    BIGNUM *r = b64bn(sig->R), *s = b64bn(sig->S);
    int ok = 0;
    if (k && r && s) {
        unsigned char dig[SHA256_DIGEST_LENGTH];
        SHA256(msg, n, dig);
        ECDSA_SIG *es = ECDSA_SIG_new();
        ECDSA_SIG_set0(es, r, s);
        r = s = NULL;
        ok = ECDSA_do_verify(dig, sizeof dig, es, k) == 1;
        ECDSA_SIG_free(es);
    }
    BN_free(r);
    BN_free(s);
    EC_KEY_free(k);
    return ok;
}

/* SHA-256 of the ECDH shared x coordinate. */
static int ecdh_key(const EC_KEY *priv, const EC_KEY *pub, unsigned char out[KEY_BYTES]) {
    unsigned char shared[NUM_BYTES];
    if (ECDH_compute_key(shared, sizeof shared, EC_KEY_get0_public_key(pub), priv, NULL) != NUM_BYTES)
        return 0;
    SHA256(shared, sizeof shared, out);
    return 1;
}

/* ---- AES-256-GCM ---- */

static int gcm_encrypt(const unsigned char *key, const unsigned char *iv, const char *plain,
                       EncryptedObject *out) {
    int n = (int)strlen(plain), len = 0, fin = 0;
    unsigned char *ct = malloc(n + 1), tag[TAG_BYTES];
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, iv) == 1
        && EVP_EncryptUpdate(ctx, ct, &len, (const unsigned char *)plain, n) == 1
        && EVP_EncryptFinal_ex(ctx, ct + len, &fin) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_BYTES, tag) == 1;
    if (ok) {
        clear_eo(out);
        out->iv = b64enc(iv, IV_BYTES);
        out->cipherText = b64enc(ct, len + fin);
        out->mac = b64enc(tag, TAG_BYTES);
        out->cipher = sdup(SYM_CIPHER);
    }
    EVP_CIPHER_CTX_free(ctx);
    free(ct);
    return ok;
}

/* The plain text, or NULL when the tag does not verify or a field is malformed. */
static char *gcm_decrypt(const unsigned char *key, const EncryptedObject *eo) {
    int ivn = 0, ctn = 0, tagn = 0, len = 0, fin = 0;
    unsigned char *iv = b64dec(eo->iv, &ivn), *ct = b64dec(eo->cipherText, &ctn),
                  *tag = b64dec(eo->mac, &tagn);
    char *plain = NULL;
    if (iv && ct && tag && ivn == IV_BYTES && tagn == TAG_BYTES) {
        plain = malloc(ctn + 1);
        EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
        int ok = EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, iv) == 1
            && EVP_DecryptUpdate(ctx, (unsigned char *)plain, &len, ct, ctn) == 1
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_BYTES, tag) == 1
            && EVP_DecryptFinal_ex(ctx, (unsigned char *)plain + len, &fin) == 1;
        EVP_CIPHER_CTX_free(ctx);
        if (ok) {
            plain[len + fin] = 0;
        } else {
            free(plain);
            plain = NULL;
        }
    }
    free(iv);
    free(ct);
    free(tag);
    return plain;
}

/* ---- constants ---- */

JNIEXPORT jstring J(kSymCipher_1get)(JNIEnv *env, jclass c) { return newstr(env, SYM_CIPHER); }
JNIEXPORT jstring J(kEcdsaCipher_1get)(JNIEnv *env, jclass c) { return newstr(env, ECDSA_CIPHER); }
JNIEXPORT jstring J(kEcdhCipher_1get)(JNIEnv *env, jclass c) { return newstr(env, ECDH_CIPHER); }
JNIEXPORT jint J(k384NumBytes_1get)(JNIEnv *env, jclass c) { return NUM_BYTES; }
JNIEXPORT jint J(SymmetricKey_1kKeyLenBits_1get)(JNIEnv *env, jclass c) { return KEY_BYTES * 8; }
JNIEXPORT jint J(SymmetricKey_1kKeyLenBytes_1get)(JNIEnv *env, jclass c) { return KEY_BYTES; }
JNIEXPORT jint J(SymmetricKey_1kIvLenBits_1get)(JNIEnv *env, jclass c) { return IV_BYTES * 8; }
JNIEXPORT jint J(SymmetricKey_1kIvLenBytes_1get)(JNIEnv *env, jclass c) { return IV_BYTES; }
JNIEXPORT jint J(SymmetricKey_1kTagLenBits_1get)(JNIEnv *env, jclass c) { return TAG_BYTES * 8; }
JNIEXPORT jint J(SymmetricKey_1kTagLenBytes_1get)(JNIEnv *env, jclass c) { return TAG_BYTES; }

/* ---- field accessors: string setters copy; object getters point into the owner ---- */

#define STR_FIELD(T, field, jname)                                                               \
    JNIEXPORT void J(jname##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jstring v) {       \
        if (p)                                                                                   \
            setstr(env, &PTR(T, p)->field, v);                                                   \
    }                                                                                            \
    JNIEXPORT jstring J(jname##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {               \
        return p ? newstr(env, PTR(T, p)->field) : NULL;                                         \
    }

#define OBJ_FIELD(T, field, jname, V, copy)                                                      \
    JNIEXPORT void J(jname##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jlong v, jobject vo) { \
        if (p)                                                                                   \
            copy(&PTR(T, p)->field, PTR(V, v));                                                  \
    }                                                                                            \
    JNIEXPORT jlong J(jname##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {                 \
        return p ? HANDLE(&PTR(T, p)->field) : 0;                                                \
    }

STR_FIELD(EncryptedObject, iv, EncryptedObject_1iv)
STR_FIELD(EncryptedObject, cipherText, EncryptedObject_1cipherText)
STR_FIELD(EncryptedObject, mac, EncryptedObject_1mac)
STR_FIELD(EncryptedObject, cipher, EncryptedObject_1cipher)
STR_FIELD(Signature, R, Signature_1R)
STR_FIELD(Signature, S, Signature_1S)
STR_FIELD(Signature, cipher, Signature_1cipher)
STR_FIELD(Signature, userId, Signature_1userId)
STR_FIELD(EncryptedMessage, sessionPubQx, EncryptedMessage_1sessionPubQx)
STR_FIELD(EncryptedMessage, sessionPubQy, EncryptedMessage_1sessionPubQy)
STR_FIELD(EncryptedMessage, sessionCipher, EncryptedMessage_1sessionCipher)
STR_FIELD(EncryptedMessage, recipId, EncryptedMessage_1recipId)
STR_FIELD(ChallengeResponse, challenge, ChallengeResponse_1challenge)
STR_FIELD(PublicKey, qx, PublicKey_1m_1qxBase64)
STR_FIELD(PublicKey, qy, PublicKey_1m_1qyBase64)
OBJ_FIELD(EncryptedMessage, sessionSignature, EncryptedMessage_1sessionSignature, Signature, copy_sig)
OBJ_FIELD(EncryptedMessage, encryptedObject, EncryptedMessage_1encryptedObject, EncryptedObject, copy_eo)
OBJ_FIELD(ChallengeResponse, signature, ChallengeResponse_1signature, Signature, copy_sig)

/* ---- plain objects ---- */

JNIEXPORT jlong J(new_1EncryptedObject)(JNIEnv *env, jclass c) {
    return HANDLE(calloc(1, sizeof(EncryptedObject)));
}

JNIEXPORT void J(delete_1EncryptedObject)(JNIEnv *env, jclass c, jlong p) {
    if (p)
        clear_eo(PTR(EncryptedObject, p));
    free(PTR(EncryptedObject, p));
}

JNIEXPORT jlong J(new_1Signature_1_1SWIG_10)(JNIEnv *env, jclass c) {
    return HANDLE(calloc(1, sizeof(Signature)));
}

JNIEXPORT jlong J(new_1Signature_1_1SWIG_11)(JNIEnv *env, jclass c, jstring r, jstring s, jstring userId) {
    Signature *sig = calloc(1, sizeof *sig);
    sig->R = jstr(env, r);
    sig->S = jstr(env, s);
    sig->userId = jstr(env, userId);
    return HANDLE(sig);
}

JNIEXPORT void J(delete_1Signature)(JNIEnv *env, jclass c, jlong p) {
    if (p)
        clear_sig(PTR(Signature, p));
    free(PTR(Signature, p));
}

JNIEXPORT jlong J(new_1EncryptedMessage)(JNIEnv *env, jclass c) {
    return HANDLE(calloc(1, sizeof(EncryptedMessage)));
}

JNIEXPORT void J(delete_1EncryptedMessage)(JNIEnv *env, jclass c, jlong p) {
    if (p)
        clear_em(PTR(EncryptedMessage, p));
    free(PTR(EncryptedMessage, p));
}

JNIEXPORT jlong J(new_1ChallengeResponse)(JNIEnv *env, jclass c) {
    return HANDLE(calloc(1, sizeof(ChallengeResponse)));
}

JNIEXPORT void J(delete_1ChallengeResponse)(JNIEnv *env, jclass c, jlong p) {
    ChallengeResponse *cr = PTR(ChallengeResponse, p);
    if (cr) {
        clear_sig(&cr->signature);
        free(cr->challenge);
    }
    free(cr);
}

/* ---- symmetric key ---- */

JNIEXPORT jlong J(new_1SymmetricKey_1_1SWIG_10)(JNIEnv *env, jclass c) {
    SymmetricKey *k = malloc(sizeof *k);
    RAND_bytes(k->key, KEY_BYTES);
    return HANDLE(k);
}

/* Zero (no key) unless the text is base64 of exactly 32 bytes. */
JNIEXPORT jlong J(new_1SymmetricKey_1_1SWIG_11)(JNIEnv *env, jclass c, jstring b64) {
    char *s = jstr(env, b64);
    int n = 0;
    unsigned char *d = b64dec(s, &n);
    SymmetricKey *k = NULL;
    if (d && n == KEY_BYTES) {
        k = malloc(sizeof *k);
        memcpy(k->key, d, KEY_BYTES);
    }
    free(d);
    free(s);
    return HANDLE(k);
}

JNIEXPORT void J(delete_1SymmetricKey)(JNIEnv *env, jclass c, jlong p) {
    free(PTR(SymmetricKey, p));
}

JNIEXPORT jstring J(SymmetricKey_1base64Key)(JNIEnv *env, jclass c, jlong p, jobject o) {
    if (!p)
        return NULL;
    return takestr(env, b64enc(PTR(SymmetricKey, p)->key, KEY_BYTES));
}

static jlong sym_encrypt(JNIEnv *env, jlong p, jstring plain, const unsigned char *iv) {
    if (!p || !plain)
        return 0;
    char *text = jstr(env, plain);
    EncryptedObject *eo = calloc(1, sizeof *eo);
    if (!gcm_encrypt(PTR(SymmetricKey, p)->key, iv, text, eo)) {
        free(eo);
        eo = NULL;
    }
    free(text);
    return HANDLE(eo);
}

JNIEXPORT jlong J(SymmetricKey_1encrypt)(JNIEnv *env, jclass c, jlong p, jobject o, jstring plain) {
    unsigned char iv[IV_BYTES];
    RAND_bytes(iv, IV_BYTES);
    return sym_encrypt(env, p, plain, iv);
}

JNIEXPORT jlong J(SymmetricKey_1_1encrypt)(JNIEnv *env, jclass c, jlong p, jobject o, jstring plain, jstring ivB64) {
    char *s = jstr(env, ivB64);
    int n = 0;
    unsigned char *iv = b64dec(s, &n);
    jlong r = (iv && n == IV_BYTES) ? sym_encrypt(env, p, plain, iv) : 0;
    free(iv);
    free(s);
    return r;
}

/* "" when the tag does not verify. */
JNIEXPORT jstring J(SymmetricKey_1decrypt)(JNIEnv *env, jclass c, jlong p, jobject o, jlong e, jobject eo) {
    char *plain = (p && e) ? gcm_decrypt(PTR(SymmetricKey, p)->key, PTR(EncryptedObject, e)) : NULL;
    return takestr(env, plain ? plain : sdup(""));
}

/* ---- public key ---- */

JNIEXPORT jlong J(new_1PublicKey)(JNIEnv *env, jclass c, jstring qx, jstring qy) {
    PublicKey *k = calloc(1, sizeof *k);
    k->qx = jstr(env, qx);
    k->qy = jstr(env, qy);
    return HANDLE(k);
}

JNIEXPORT void J(delete_1PublicKey)(JNIEnv *env, jclass c, jlong p) {
    PublicKey *k = PTR(PublicKey, p);
    if (k) {
        free(k->qx);
        free(k->qy);
    }
    free(k);
}

JNIEXPORT jboolean J(PublicKey_1verifySignature_1_1SWIG_10)(JNIEnv *env, jclass c, jlong p, jobject o,
        jlong msg, jint len, jlong s, jobject so) {
    return verify(PTR(PublicKey, p), PTR(unsigned char, msg), len, PTR(Signature, s));
}

JNIEXPORT jboolean J(PublicKey_1verifySignature_1_1SWIG_11)(JNIEnv *env, jclass c, jlong p, jobject o,
        jstring msg, jlong s, jobject so) {
    char *text = jstr(env, msg);
    jboolean ok = text && verify(PTR(PublicKey, p), (unsigned char *)text, strlen(text), PTR(Signature, s));
    free(text);
    return ok;
}

/* ---- private key ---- */

static PrivateKey *new_private(JNIEnv *env, jstring userId, EC_KEY *k) {
    PrivateKey *pk = calloc(1, sizeof *pk);
    pk->userId = jstr(env, userId);
    pk->key = k;
    return pk;
}

JNIEXPORT jlong J(new_1PrivateKey_1_1SWIG_10)(JNIEnv *env, jclass c, jstring userId) {
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_secp384r1);
    EC_KEY_generate_key(k);
    return HANDLE(new_private(env, userId, k));
}

/* Zero (no key) unless d is base64 of a valid 48-byte scalar. */
JNIEXPORT jlong J(new_1PrivateKey_1_1SWIG_11)(JNIEnv *env, jclass c, jstring userId, jstring d) {
    char *s = jstr(env, d);
    BIGNUM *bn = b64bn(s);
    free(s);
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_secp384r1);
    const EC_GROUP *g = EC_KEY_get0_group(k);
    EC_POINT *pub = EC_POINT_new(g);
    int ok = bn && EC_POINT_mul(g, pub, bn, NULL, NULL, NULL) == 1
        && EC_KEY_set_private_key(k, bn) == 1 && EC_KEY_set_public_key(k, pub) == 1
        && EC_KEY_check_key(k) == 1;
    EC_POINT_free(pub);
    BN_free(bn);
    if (!ok) {
        EC_KEY_free(k);
        return 0;
    }
    return HANDLE(new_private(env, userId, k));
}

JNIEXPORT void J(delete_1PrivateKey)(JNIEnv *env, jclass c, jlong p) {
    PrivateKey *pk = PTR(PrivateKey, p);
    if (pk) {
        free(pk->userId);
        EC_KEY_free(pk->key);
    }
    free(pk);
}

JNIEXPORT jstring J(PrivateKey_1base64Key)(JNIEnv *env, jclass c, jlong p, jobject o) {
    if (!p)
        return NULL;
    return takestr(env, bnb64(EC_KEY_get0_private_key(PTR(PrivateKey, p)->key)));
}

JNIEXPORT jstring J(PrivateKey_1userId)(JNIEnv *env, jclass c, jlong p, jobject o) {
    return p ? newstr(env, PTR(PrivateKey, p)->userId) : NULL;
}

/* A new key of its own, so it outlives the private key it came from. */
JNIEXPORT jlong J(PrivateKey_1getPublicKey)(JNIEnv *env, jclass c, jlong p, jobject o) {
    if (!p)
        return 0;
    PublicKey *k = calloc(1, sizeof *k);
    coords(PTR(PrivateKey, p)->key, &k->qx, &k->qy);
    return HANDLE(k);
}

static jlong sign_handle(const PrivateKey *pk, const unsigned char *msg, size_t n) {
    Signature *sig = calloc(1, sizeof *sig);
    if (!pk || !msg || !sign(pk, msg, n, sig)) {
        free(sig);
        return 0;
    }
    return HANDLE(sig);
}

JNIEXPORT jlong J(PrivateKey_1signMessage_1_1SWIG_10)(JNIEnv *env, jclass c, jlong p, jobject o, jlong msg, jint len) {
    return sign_handle(PTR(PrivateKey, p), PTR(unsigned char, msg), len);
}

JNIEXPORT jlong J(PrivateKey_1signMessage_1_1SWIG_11)(JNIEnv *env, jclass c, jlong p, jobject o, jstring msg) {
    char *text = jstr(env, msg);
    jlong r = sign_handle(PTR(PrivateKey, p), (unsigned char *)text, text ? strlen(text) : 0);
    free(text);
    return r;
}

JNIEXPORT jstring J(PrivateKey_1deriveSymmetricKey)(JNIEnv *env, jclass c, jlong p, jobject o, jlong q, jobject qo) {
    PublicKey *other = PTR(PublicKey, q);
    EC_KEY *k = other ? pubkey_from(other->qx, other->qy) : NULL;
    unsigned char key[KEY_BYTES];
    int ok = p && k && ecdh_key(PTR(PrivateKey, p)->key, k, key);
    EC_KEY_free(k);
    return ok ? takestr(env, b64enc(key, KEY_BYTES)) : NULL;
}

JNIEXPORT jlong J(PrivateKey_1createChalResp)(JNIEnv *env, jclass c, jlong p, jobject o, jstring chal) {
    if (!p || !chal)
        return 0;
    ChallengeResponse *cr = calloc(1, sizeof *cr);
    cr->challenge = jstr(env, chal);
    sign(PTR(PrivateKey, p), (unsigned char *)cr->challenge, strlen(cr->challenge), &cr->signature);
    return HANDLE(cr);
}

/*
 * A fresh session key pair: the AES key comes from ECDH of its private half with destPub, and the
 * sender signs sessionPubQx + sessionPubQy + destId.
 */
JNIEXPORT jlong J(PrivateKey_1encryptMessage)(JNIEnv *env, jclass c, jlong p, jobject o, jstring msg,
        jlong d, jobject dobj, jstring destId) {
    PublicKey *dest = PTR(PublicKey, d);
    EC_KEY *destKey = dest ? pubkey_from(dest->qx, dest->qy) : NULL;
    if (!p || !msg || !destKey) {
        EC_KEY_free(destKey);
        return 0;
    }
    EC_KEY *session = EC_KEY_new_by_curve_name(NID_secp384r1);
    EC_KEY_generate_key(session);
    unsigned char key[KEY_BYTES], iv[IV_BYTES];
    RAND_bytes(iv, IV_BYTES);
    EncryptedMessage *em = calloc(1, sizeof *em);
    coords(session, &em->sessionPubQx, &em->sessionPubQy);
    em->sessionCipher = sdup(ECDH_CIPHER);
    em->recipId = jstr(env, destId);
    char *signed_text = concat3(em->sessionPubQx, em->sessionPubQy, em->recipId);
    char *plain = jstr(env, msg);
    int ok = ecdh_key(session, destKey, key)
        && sign(PTR(PrivateKey, p), (unsigned char *)signed_text, strlen(signed_text), &em->sessionSignature)
        && gcm_encrypt(key, iv, plain, &em->encryptedObject);
    free(plain);
    free(signed_text);
    EC_KEY_free(session);
    EC_KEY_free(destKey);
    if (!ok) {
        clear_em(em);
        free(em);
        return 0;
    }
    return HANDLE(em);
}

/* Null unless the sender's signature verifies and the text decrypts. */
JNIEXPORT jstring J(PrivateKey_1decryptMessage)(JNIEnv *env, jclass c, jlong p, jobject o, jlong e,
        jobject eobj, jlong s, jobject sobj) {
    EncryptedMessage *em = PTR(EncryptedMessage, e);
    if (!p || !em)
        return NULL;
    char *signed_text = concat3(em->sessionPubQx, em->sessionPubQy, em->recipId);
    int ok = verify(PTR(PublicKey, s), (unsigned char *)signed_text, strlen(signed_text), &em->sessionSignature);
    free(signed_text);
    EC_KEY *session = ok ? pubkey_from(em->sessionPubQx, em->sessionPubQy) : NULL;
    unsigned char key[KEY_BYTES];
    char *plain = (session && ecdh_key(PTR(PrivateKey, p)->key, session, key))
        ? gcm_decrypt(key, &em->encryptedObject) : NULL;
    EC_KEY_free(session);
    return takestr(env, plain);
}

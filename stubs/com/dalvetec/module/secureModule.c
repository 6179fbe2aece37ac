/*
 * Stand-in for libsecureModule, the terminal's built-in secure module behind
 * com.dalvetec.module.TransactionProcess (the device is not rebuilt). It implements the natives
 * the jobs reach: the card check, the L2 (EMV) process, key loading and encryption, the
 * terminal's identity and abort; the APK-signature check (a licence check) always refuses. The
 * other natives are not provided. The card is the one com.dalvetec.standin.SecureModuleCard
 * holds; triple DES is handed to the SDK's own com.dalvetec.mposlib.TripleDes.
 *
 * The module's side of the L2 dialogue is chosen here, in the layouts TransactionProcess reads:
 * a message is its code and data (GET_ALLAID 0xAC; GET_TAG 0xA6 00 00 len AID; OFFLINE_PIN 0xA2;
 * TRANS_END 0xFF status ...), a reply is 0x55, a status (0x00 done, 0x01 refused) and data.
 * TRANS_END of a transaction is 0xFF, status (0x00 go online, 0x01 declined, 0x0C no common
 * application), a 2-byte length and the transaction's data objects.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define RECEIVE_TIMEOUT (-2)
#define PROCESS_ABORT (-4)
#define PARAM_ERROR (-10)

#define CARD_CLASS "com/dalvetec/standin/SecureModuleCard"
#define SWIPED 0xA0
#define INSERTED 0xA1

enum { IDLE, PREPARE_AIDS, TRANSACT_TAGS, TRANSACT_PIN };

static int state = IDLE;
static unsigned char amount[9]; /* DFA0: transaction type, total, other (big-endian) */
static unsigned char date[7];   /* DFA1: year (2 bytes), month, day, hour, minute, second */
static unsigned char aids[1024]; /* per application: length, AID, ESEC */
static int aidsLength;
static unsigned char terminal[384]; /* the terminal's tags and the selected AID's parameters */
static int terminalLength;

static struct { int indexLength; unsigned char index[4]; unsigned char key[24]; int keyLength; } keys[16];
static int keyCount;

static jclass cardClass(JNIEnv *env) {
    return (*env)->FindClass(env, CARD_CLASS);
}

static int cardPresented(JNIEnv *env) {
    jclass c = cardClass(env);
    return (*env)->GetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, "presented", "I"));
}

static jobject cardField(JNIEnv *env, const char *name, const char *signature) {
    jclass c = cardClass(env);
    return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, signature));
}

/* Copies the card's chip data into out (at most size bytes); returns its length. */
static int chipData(JNIEnv *env, unsigned char *out, int size) {
    jbyteArray chip = (jbyteArray) cardField(env, "chip", "[B");
    int length = chip == NULL ? 0 : (*env)->GetArrayLength(env, chip);
    if (length > size) {
        length = size;
    }
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, chip, 0, length, (jbyte *) out);
    }
    return length;
}

/* Appends a data object with a one- or two-byte tag and a value under 128 bytes. */
static int put(unsigned char *out, int at, int tag, const void *value, int length) {
    if (tag > 0xFF) {
        out[at++] = (unsigned char) (tag >> 8);
    }
    out[at++] = (unsigned char) tag;
    out[at++] = (unsigned char) length;
    memcpy(out + at, value, length);
    return at + length;
}

/* Finds a data object in data; returns its value's offset and sets *length, or -1. */
static int find(const unsigned char *data, int size, int tag, int *length) {
    int at = 0;
    while (at + 2 <= size) {
        int t = data[at++];
        if ((t & 0x1F) == 0x1F) {
            t = (t << 8) | data[at++];
        }
        int n = data[at++];
        if (n == 0x81) {
            n = data[at++];
        }
        if (t == tag && at + n <= size) {
            *length = n;
            return at;
        }
        at += n;
    }
    return -1;
}

static unsigned char bcd(int value) {
    return (unsigned char) (((value / 10 % 10) << 4) | (value % 10));
}

/* A big-endian 4-byte amount as the 6-byte BCD of EMV's amount tags. */
static void amountBcd(const unsigned char *binary, unsigned char *out) {
    unsigned long value = ((unsigned long) binary[0] << 24) | (binary[1] << 16) | (binary[2] << 8) | binary[3];
    for (int i = 5; i >= 0; i--) {
        out[i] = bcd((int) (value % 100));
        value /= 100;
    }
}

/* Triple DES (ECB) of length bytes under a 16- or 24-byte key; returns length or PARAM_ERROR. */
static int des3(JNIEnv *env, const unsigned char *key, int keyLength, const unsigned char *in, int length, unsigned char *out) {
    unsigned char full[24];
    memcpy(full, key, 16);
    memcpy(full + 16, keyLength == 24 ? key + 16 : key, 8);
    jbyteArray keyBytes = (*env)->NewByteArray(env, 24);
    (*env)->SetByteArrayRegion(env, keyBytes, 0, 24, (jbyte *) full);
    jbyteArray data = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, data, 0, length, (const jbyte *) in);
    jclass tripleDes = (*env)->FindClass(env, "com/dalvetec/mposlib/TripleDes");
    jbyteArray result = (jbyteArray) (*env)->CallStaticObjectMethod(env, tripleDes,
            (*env)->GetStaticMethodID(env, tripleDes, "Des3EncodeECB", "([B[B)[B"), keyBytes, data);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return PARAM_ERROR;
    }
    (*env)->GetByteArrayRegion(env, result, 0, length, (jbyte *) out);
    return length;
}

static int findKey(const unsigned char *index, int indexLength) {
    for (int i = 0; i < keyCount; i++) {
        if (keys[i].indexLength == indexLength && memcmp(keys[i].index, index, indexLength) == 0) {
            return i;
        }
    }
    return -1;
}

/* Waits up to timeout seconds for a card of the kinds in the cardType mask (1 magnetic, 2 chip). */
JNIEXPORT jint JNICALL Java_com_dalvetec_module_TransactionProcess_checkAllCard(JNIEnv *env, jobject self,
        jint cardType, jbyteArray deviceType, jint deviceTypeLength, jbyteArray retData, jint timeout) {
    jmethodID abortFlag = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getAbortFlag", "()I");
    int presented;
    for (int waited = 0;; waited += 100) {
        presented = cardPresented(env);
        if ((presented == SWIPED && (cardType & 1)) || (presented == INSERTED && (cardType & 2))) {
            break;
        }
        if ((*env)->CallIntMethod(env, self, abortFlag)) {
            return PROCESS_ABORT;
        }
        if (waited >= timeout * 1000) {
            return RECEIVE_TIMEOUT;
        }
        usleep(100000);
    }
    unsigned char out[256], kind = (unsigned char) presented, ok = 0;
    int n = put(out, 0, 0x9F01, &kind, 1);
    n = put(out, n, 0x9F0A, &ok, 1);
    if (presented == SWIPED) {
        jstring track = (jstring) cardField(env, "track2", "Ljava/lang/String;");
        const char *t2 = (*env)->GetStringUTFChars(env, track, NULL);
        int length = (int) strlen(t2) > 100 ? 100 : (int) strlen(t2);
        int panLength = (int) strcspn(t2, "=");
        n = put(out, n, 0x9F08, t2, panLength);
        n = put(out, n, 0x9F03, t2, length);
        if (panLength + 5 <= length) {
            n = put(out, n, 0x9F05, t2 + panLength + 1, 4);
        }
        (*env)->ReleaseStringUTFChars(env, track, t2);
    }
    (*env)->SetByteArrayRegion(env, retData, 0, n, (jbyte *) out);
    return n;
}

JNIEXPORT void JNICALL Java_com_dalvetec_module_TransactionProcess_abortProcess(JNIEnv *env, jobject self) {
    state = IDLE;
}

/* The end of a transaction: the chip's data, the terminal's and the verification's results. */
static int transactionEnd(JNIEnv *env, unsigned char *out, int pinVerified) {
    unsigned char *t = out + 4, value[6], tvr[5] = {0};
    int n = chipData(env, t, 512);
    amountBcd(amount + 1, value);
    n = put(t, n, 0x9F02, value, 6);
    amountBcd(amount + 5, value);
    n = put(t, n, 0x9F03, value, 6);
    int year = (date[0] << 8) | date[1];
    value[0] = bcd(year % 100);
    value[1] = bcd(date[2]);
    value[2] = bcd(date[3]);
    n = put(t, n, 0x9A, value, 3);
    n = put(t, n, 0x9C, amount, 1);
    for (int i = 0; i < 4; i++) {
        value[i] = (unsigned char) rand();
    }
    n = put(t, n, 0x9F37, value, 4);
    if (pinVerified < 0) {
        tvr[2] = 0x80; /* cardholder verification was not successful */
    }
    n = put(t, n, 0x95, tvr, 5);
    if (pinVerified != 0) {
        /* plaintext PIN verified by the chip: 02 successful, 01 failed */
        unsigned char cvm[3] = {0x01, 0x00, (unsigned char) (pinVerified > 0 ? 0x02 : 0x01)};
        n = put(t, n, 0x9F34, cvm, 3);
    }
    memcpy(t + n, terminal, terminalLength);
    n += terminalLength;
    out[0] = 0xFF;
    out[1] = pinVerified < 0 ? 0x01 : 0x00;
    out[2] = (unsigned char) (n >> 8);
    out[3] = (unsigned char) n;
    state = IDLE;
    return n + 4;
}

/* Selects the chip's application (4F) if the terminal's list holds it, and asks for its tags. */
static int selectApplication(JNIEnv *env, unsigned char *out) {
    unsigned char chip[512];
    int length, n = cardPresented(env) == INSERTED ? chipData(env, chip, sizeof chip) : 0;
    int at = find(chip, n, 0x4F, &length);
    for (int i = 0; at >= 0 && i < aidsLength; i += aids[i] + 2) {
        if (aids[i] == length && memcmp(aids + i + 1, chip + at, length) == 0) {
            out[0] = 0xA6;
            out[1] = 0;
            out[2] = 0;
            out[3] = (unsigned char) length;
            memcpy(out + 4, chip + at, length);
            state = TRANSACT_TAGS;
            return 4 + length;
        }
    }
    out[0] = 0xFF;
    out[1] = 0x0C;
    out[2] = 0;
    out[3] = 0;
    state = IDLE;
    return 4;
}

JNIEXPORT jint JNICALL Java_com_dalvetec_module_TransactionProcess_L2MainProcess(JNIEnv *env, jobject self,
        jbyteArray cardInfo, jint cardInfoLength, jbyteArray tlvData) {
    unsigned char in[1024], out[1024];
    int n, length = cardInfoLength > 1024 ? 1024 : cardInfoLength;
    (*env)->GetByteArrayRegion(env, cardInfo, 0, length, (jbyte *) in);
    switch (in[0]) {
        case 1: /* prepareTransaction: DFA0 amount, DFA1 date, DFA2 device configuration */
            for (int i = 1; i + 3 <= length && i + 3 + in[i + 2] <= length; i += 3 + in[i + 2]) {
                int tag = (in[i] << 8) | in[i + 1];
                if (tag == 0xDFA0) {
                    memcpy(amount, in + i + 3, in[i + 2] < 9 ? in[i + 2] : 9);
                } else if (tag == 0xDFA1) {
                    memcpy(date, in + i + 3, in[i + 2] < 7 ? in[i + 2] : 7);
                }
            }
            out[0] = 0xAC;
            n = 1;
            state = PREPARE_AIDS;
            break;
        case 3: /* transactProcess */
            n = selectApplication(env, out);
            break;
        default:
            return PARAM_ERROR;
    }
    (*env)->SetByteArrayRegion(env, tlvData, 0, n, (jbyte *) out);
    return n;
}

JNIEXPORT jint JNICALL Java_com_dalvetec_module_TransactionProcess_L2ExchangeProcess(JNIEnv *env, jobject self,
        jbyteArray requestData, jint requestDataLength, jbyteArray tlvData) {
    unsigned char in[1024], out[1024];
    int n, length = requestDataLength > 1024 ? 1024 : requestDataLength;
    (*env)->GetByteArrayRegion(env, requestData, 0, length, (jbyte *) in);
    int refused = length < 2 || in[1] != 0;
    switch (state) {
        case PREPARE_AIDS:
            aidsLength = refused ? 0 : length - 2;
            memcpy(aids, in + 2, aidsLength);
            out[0] = 0xFF;
            out[1] = refused ? 0x01 : 0x00;
            n = 2;
            state = IDLE;
            break;
        case TRANSACT_TAGS:
            terminalLength = refused ? 0 : (length - 2 > (int) sizeof terminal ? (int) sizeof terminal : length - 2);
            memcpy(terminal, in + 2, terminalLength);
            if (cardField(env, "pin", "Ljava/lang/String;") != NULL) {
                out[0] = 0xA2;
                n = 1;
                state = TRANSACT_PIN;
            } else {
                n = transactionEnd(env, out, 0);
            }
            break;
        case TRANSACT_PIN: {
            jstring pin = (jstring) cardField(env, "pin", "Ljava/lang/String;");
            int match = 0;
            if (pin != NULL) {
                const char *digits = (*env)->GetStringUTFChars(env, pin, NULL);
                match = !refused && length - 2 == (int) strlen(digits) && memcmp(in + 2, digits, length - 2) == 0;
                (*env)->ReleaseStringUTFChars(env, pin, digits);
            }
            n = transactionEnd(env, out, match ? 1 : -1);
            break;
        }
        default:
            return PARAM_ERROR;
    }
    (*env)->SetByteArrayRegion(env, tlvData, 0, n, (jbyte *) out);
    return n;
}

/* Stores a key under its index; the key follows the caller's 4-byte app id and is taken as given. */
JNIEXPORT jint JNICALL Java_com_dalvetec_module_TransactionProcess_loadKey(JNIEnv *env, jobject self,
        jbyteArray keyIndex, jbyte encryptType, jbyteArray updateKey, jint updateKeyLength) {
    int indexLength = (*env)->GetArrayLength(env, keyIndex), keyLength = updateKeyLength - 4;
    if (indexLength > 4 || (keyLength != 16 && keyLength != 24)) {
        return PARAM_ERROR;
    }
    unsigned char index[4];
    (*env)->GetByteArrayRegion(env, keyIndex, 0, indexLength, (jbyte *) index);
    int slot = findKey(index, indexLength);
    if (slot < 0) {
        if (keyCount == 16) {
            return PARAM_ERROR;
        }
        slot = keyCount++;
    }
    keys[slot].indexLength = indexLength;
    memcpy(keys[slot].index, index, indexLength);
    keys[slot].keyLength = keyLength;
    (*env)->GetByteArrayRegion(env, updateKey, 4, keyLength, (jbyte *) keys[slot].key);
    return 0;
}

/* Enciphers the data after the caller's 4-byte app id with the indexed key (triple DES, ECB). */
JNIEXPORT jint JNICALL Java_com_dalvetec_module_TransactionProcess_encrypt(JNIEnv *env, jobject self,
        jbyteArray keyIndex, jbyte encryptType, jbyteArray plainData, jint plainDataLength, jbyteArray encryptData) {
    unsigned char index[4], in[1024], out[1024];
    int indexLength = (*env)->GetArrayLength(env, keyIndex), length = plainDataLength - 4;
    if (indexLength > 4 || length <= 0 || length > 1024 || length % 8 != 0) {
        return PARAM_ERROR;
    }
    (*env)->GetByteArrayRegion(env, keyIndex, 0, indexLength, (jbyte *) index);
    int slot = findKey(index, indexLength);
    if (slot < 0) {
        return PARAM_ERROR;
    }
    (*env)->GetByteArrayRegion(env, plainData, 4, length, (jbyte *) in);
    int n = des3(env, keys[slot].key, keys[slot].keyLength, in, length, out);
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, encryptData, 0, n, (jbyte *) out);
    }
    return n;
}

/* The terminal's information: 9F20 hardware, 9F21 firmware, 9F22 CPU id. */
JNIEXPORT jint JNICALL Java_com_dalvetec_module_TransactionProcess_getTerminalID(JNIEnv *env, jobject self,
        jbyteArray terminalID, jint l) {
    static const char hardware[] = "DV-SM01", firmware[] = "Dalvetec SM 1.0", cpu[] = "0001";
    unsigned char out[64];
    int n = put(out, 0, 0x9F20, hardware, sizeof hardware - 1);
    n = put(out, n, 0x9F21, firmware, sizeof firmware - 1);
    n = put(out, n, 0x9F22, cpu, sizeof cpu - 1);
    (*env)->SetByteArrayRegion(env, terminalID, 0, n, (jbyte *) out);
    return n;
}

/* The licence check on the host APK's signature: this stand-in refuses every APK. */
JNIEXPORT jint JNICALL Java_com_dalvetec_module_TransactionProcess_verifyAPKM(JNIEnv *env, jobject self,
        jbyteArray apkName, jbyteArray signature) {
    return 1;
}

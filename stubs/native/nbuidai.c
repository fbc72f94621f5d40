/*
 * Stand-in for libNBUidai, the fingerprint sensor's native library (device access, the
 * management-server protocol, PID block encryption), which cannot be had here. It keeps the
 * library's interface as com.jalvarel.uidai.NBUidaiLibrary binds it and works from its inputs:
 *  - the sensor is present while the file device_serial.txt in the service's public key folder
 *    names its serial number; the file is read at initialize and at each keep-alive;
 *  - the management server is reached through the sendReceive callback, at the host that the
 *    NBUIDAI_HOST variable names ("localhost" when unset), POST /rdm/register, /rdm/keepalive and
 *    /rdm/rotatekeys; request bodies are "key=value" lines; a reply is "status=OK" or
 *    "error=<text>", with optional "upgrade=<version> <url>", "destroy=true" and "syncTime=true"
 *    (check the device clock) lines;
 *  - registration asks the SafetyNet-check callback for an attestation of a fresh token;
 *  - a capture gives PidData XML built from the capture info. The PID block is Base64 encoded
 *    XML and is NOT encrypted; Skey and Hmac only have the right shape.
 * Callbacks run on the calling thread; no lock on library state is held while one runs.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* values of the Java enums in com.jalvarel.uidai */
enum { ST_NOT_INITIALIZED, ST_NOT_READY, ST_READY, ST_USED };
enum { LOG_UNKNOWN, LOG_DEBUG, LOG_INFORMATION, LOG_WARNING, LOG_ERROR };
enum { EV_UNKNOWN, EV_DEVICE_ADDED, EV_DEVICE_REMOVED, EV_REGISTRATION_START, EV_REGISTRATION_FINISH,
       EV_REGISTRATION_ERROR, EV_ROTATION_KEYS_START, EV_ROTATION_KEYS_FINISH, EV_ROTATION_KEYS_ERROR,
       EV_VALIDATION_ERROR, EV_SYNC_TIME, EV_DESTROY, EV_UPGRADE, EV_STATUS_CHANGED };
static const char *POSITIONS[] = { "UNKNOWN", "LEFT_INDEX", "LEFT_LITTLE", "LEFT_MIDDLE", "LEFT_RING", "LEFT_THUMB",
    "RIGHT_INDEX", "RIGHT_LITTLE", "RIGHT_MIDDLE", "RIGHT_RING", "RIGHT_THUMB", "FACE" };
static const char *FORMATS[] = { "FMR", "FIR", "FID" };
static const char *ENVIRONMENTS[] = { "S", "PP", "P" };
static const char *PI_NAMES[] = { "ms", "name", "mv", "lname", "lmv", "gender", "dob", "dobt", "age", "phone", "email" };
static const char *PA_NAMES[] = { "ms", "co", "house", "street", "lm", "loc", "vtc", "po", "subdist", "dist", "state", "pc", "country" };
static const char *PFA_NAMES[] = { "ms", "av", "mv", "lav", "lmv" };
#define DEVICE_NOT_CONNECTED "Device not connected"

typedef struct {
    int eEnvironment;
    const char *szPlatformId, *szPlatformName, *szPlatformVersion, *szDpId, *szRdsId, *szRdsVer;
    const char *szPublicKeyFolder, *szPrivateKeyFolder;
    const unsigned char *pLicenseData;
    size_t stLicenseDataSize;
    int bEnableSafetyNet, bHasSpi;
    const char *szDeviceSpiName;
    int iDeviceSpiAwakePin, iDeviceSpiResetPin, iDeviceSpiChipSelectPin;
    unsigned int uiDeviceSpiFlags;
    int bEnableAntilatent, bEnableAntispoofing, iAntispoofingThreshold;
} ServiceInfo;

/* what a callback answers through NBUidaiSetReplyA */
typedef struct {
    int code;
    char *text, *contentType;
    unsigned char *data;
    size_t size;
} Reply;

typedef struct {
    void (*log)(size_t, int, const char *);                 size_t logParam;
    void (*event)(size_t, int, const char *);               size_t eventParam;
    int (*sendReceive)(size_t, int, int, const char *, const char *, const char *, const char *,
                       const void *, size_t, Reply *);     size_t sendReceiveParam;
    void (*preview)(size_t, const char *);                  size_t previewParam;
    int (*checkSafetyNet)(size_t, const char *, Reply *);   size_t checkSafetyNetParam;
    int (*captureFace)(size_t, Reply *);                    size_t captureFaceParam;
} Callbacks;

typedef struct {
    int eEnvironment;
    const char *szPidVersion;
    int iTimeout, iFingerCount, aeFingerPositions[10], eFingerTemplateFormat;
    int iFaceCount, eFaceTemplateFormat, ePidFormat;
    const char *szWadh, *szOtp, *szLang;
    const char **aszPi, **aszPa, **aszPfa;
} CaptureInfo;

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER; /* the fields below */
static pthread_mutex_t op_lock = PTHREAD_MUTEX_INITIALIZER;    /* one operation at a time */
static int status = ST_NOT_INITIALIZED;
static Callbacks cb;
static ServiceInfo info;
static char serial[64];          /* "" while no sensor is present */
static int registered, key_id;
static time_t last_keep_alive;
static __thread char last_error[512];

/* ---------- small helpers ---------- */

typedef struct { char *s; size_t len, cap; } Buf;

static void buf_add(Buf *b, const char *fmt, ...)
{
    va_list ap;
    for (;;) {
        va_start(ap, fmt);
        int n = vsnprintf(b->s ? b->s + b->len : NULL, b->s ? b->cap - b->len : 0, fmt, ap);
        va_end(ap);
        if (b->s && b->len + n < b->cap) { b->len += n; return; }
        b->cap = (b->cap + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
}

/* appends s escaped for an XML attribute (xml != 0) or a JSON string */
static void buf_escaped(Buf *b, const char *s, int xml)
{
    for (; s && *s; s++) {
        if (xml && *s == '&') buf_add(b, "&amp;");
        else if (xml && *s == '<') buf_add(b, "&lt;");
        else if (xml && *s == '"') buf_add(b, "&quot;");
        else if (!xml && (*s == '"' || *s == '\\')) buf_add(b, "\\%c", *s);
        else if ((unsigned char) *s < 0x20) buf_add(b, xml ? "&#%d;" : "\\u%04x", *s);
        else buf_add(b, "%c", *s);
    }
}

static void buf_base64(Buf *b, const unsigned char *d, size_t n)
{
    static const char T[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = d[i] << 16 | (i + 1 < n ? d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
        buf_add(b, "%c%c%c%c", T[v >> 18], T[v >> 12 & 63], i + 1 < n ? T[v >> 6 & 63] : '=', i + 2 < n ? T[v & 63] : '=');
    }
}

static uint64_t fnv(uint64_t h, const void *data, size_t n)
{
    for (size_t i = 0; i < n; i++) h = (h ^ ((const unsigned char *) data)[i]) * 1099511628211ULL;
    return h;
}

static uint64_t fnv_str(uint64_t h, const char *s) { return fnv(h, s ? s : "", s ? strlen(s) : 0); }

static void fill_bytes(unsigned char *out, size_t n, uint64_t seed)
{
    for (size_t i = 0; i < n; i++) {
        seed = seed * 6364136223846793005ULL + 1442695040888963407ULL;
        out[i] = (unsigned char) (seed >> 56);
    }
}

static int fail(const char *message)
{
    snprintf(last_error, sizeof last_error, "%s", message);
    return -1;
}

static void log_line(int type, const char *fmt, ...)
{
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    if (cb.log) cb.log(cb.logParam, type, line);
}

static void fire(int type, const char *details)
{
    if (cb.event) cb.event(cb.eventParam, type, details ? details : "{}");
}

static void fire_device(int type, const char *device, const char *error)
{
    Buf b = { 0 };
    buf_add(&b, "{\"serialNumber\":\"");
    buf_escaped(&b, device, 0);
    buf_add(&b, "\",\"error\":\"");
    buf_escaped(&b, error, 0);
    buf_add(&b, "\"}");
    fire(type, b.s);
    free(b.s);
}

static void set_status(int value)
{
    pthread_mutex_lock(&state_lock);
    int changed = status != value;
    status = value;
    pthread_mutex_unlock(&state_lock);
    if (changed) fire(EV_STATUS_CHANGED, NULL);
}

static void clear_reply(Reply *r)
{
    free(r->text);
    free(r->contentType);
    free(r->data);
    memset(r, 0, sizeof *r);
}

static char *path_in(const char *folder, const char *name)
{
    Buf b = { 0 };
    buf_add(&b, "%s/%s", folder ? folder : ".", name);
    return b.s;
}

static void save_registration(void)
{
    char *path = path_in(info.szPrivateKeyFolder, "nbuidai_registration.txt");
    if (registered) {
        FILE *f = fopen(path, "w");
        if (f) { fprintf(f, "%s %d\n", serial, key_id); fclose(f); }
    } else {
        remove(path);
    }
    free(path);
}

static void load_registration(void)
{
    char *path = path_in(info.szPrivateKeyFolder, "nbuidai_registration.txt");
    char saved[64] = "";
    int id = 0;
    FILE *f = fopen(path, "r");
    if (f) { if (fscanf(f, "%63s %d", saved, &id) != 2) saved[0] = 0; fclose(f); }
    free(path);
    registered = serial[0] && strcmp(saved, serial) == 0;
    key_id = registered ? id : 0;
}

/* reads the sensor file and reports a sensor that came or went; returns 1 while one is present */
static int check_device(void)
{
    char now[64] = "", before[64];
    char *path = path_in(info.szPublicKeyFolder, "device_serial.txt");
    FILE *f = fopen(path, "r");
    if (f) { if (fscanf(f, "%63s", now) != 1) now[0] = 0; fclose(f); }
    free(path);

    pthread_mutex_lock(&state_lock);
    snprintf(before, sizeof before, "%s", serial);
    snprintf(serial, sizeof serial, "%s", now);
    pthread_mutex_unlock(&state_lock);

    if (strcmp(before, now) != 0) {
        if (before[0]) {
            log_line(LOG_INFORMATION, "Sensor %s removed", before);
            set_status(ST_NOT_READY);
            fire_device(EV_DEVICE_REMOVED, before, NULL);
        }
        if (now[0]) {
            log_line(LOG_INFORMATION, "Sensor %s found", now);
            load_registration();
            set_status(ST_READY);
            fire_device(EV_DEVICE_ADDED, now, NULL);
        }
    }
    return now[0] != 0;
}

static const char *reply_value(const Reply *r, const char *key, char *out, size_t n)
{
    size_t klen = strlen(key);
    const char *p = (const char *) r->data, *end = p + r->size;
    while (p && p < end) {
        const char *eol = memchr(p, '\n', end - p);
        if (!eol) eol = end;
        if ((size_t) (eol - p) > klen && strncmp(p, key, klen) == 0 && p[klen] == '=') {
            size_t len = eol - p - klen - 1;
            if (len > 0 && p[klen + len] == '\r') len--;
            snprintf(out, n, "%.*s", (int) len, p + klen + 1);
            return out;
        }
        p = eol + 1;
    }
    return NULL;
}

/* POSTs body to the management server; returns 1 on "status=OK", else 0 with the reason in error */
static int call_server(const char *path, const char *body, Reply *r, char *error, size_t n)
{
    const char *host = getenv("NBUIDAI_HOST");
    char headers[160], value[256];
    snprintf(headers, sizeof headers, "Accept: text/plain\r\nX-Device-Serial: %s", serial);
    memset(r, 0, sizeof *r);
    log_line(LOG_DEBUG, "POST %s", path);
    int rc = cb.sendReceive(cb.sendReceiveParam, 0, 1, host && *host ? host : "localhost", path, headers,
                            "text/plain", body, strlen(body), r);
    if (rc != 0) snprintf(error, n, "%s", r->text ? r->text : "no reply");
    else if (r->code != 200) snprintf(error, n, "HTTP %d %s", r->code, r->text ? r->text : "");
    else if (reply_value(r, "error", value, sizeof value)) snprintf(error, n, "%s", value);
    else if (!reply_value(r, "status", value, sizeof value) || strcmp(value, "OK") != 0) snprintf(error, n, "Invalid server reply");
    else return 1;
    log_line(LOG_ERROR, "%s failed: %s", path, error);
    return 0;
}

/* acts on what the server asks for in a successful reply */
static void follow_reply(const Reply *r)
{
    char value[256];
    if (reply_value(r, "upgrade", value, sizeof value)) {
        char *url = strchr(value, ' ');
        Buf b = { 0 };
        if (url) *url++ = 0;
        buf_add(&b, "{\"upgradeVersion\":\"");
        buf_escaped(&b, value, 0);
        buf_add(&b, "\",\"downloadUrl\":\"");
        buf_escaped(&b, url, 0);
        buf_add(&b, "\"}");
        fire(EV_UPGRADE, b.s);
        free(b.s);
    }
    if (reply_value(r, "destroy", value, sizeof value) && strcmp(value, "true") == 0) fire(EV_DESTROY, NULL);
    if (reply_value(r, "syncTime", value, sizeof value) && strcmp(value, "true") == 0) fire(EV_SYNC_TIME, NULL);
}

static void request_body(Buf *b)
{
    buf_add(b, "serialNo=%s\ndpId=%s\nrdsId=%s\nrdsVer=%s\nenv=%s\nplatformId=%s\nplatform=%s %s\nkeyId=%d\n",
            serial, info.szDpId, info.szRdsId, info.szRdsVer, ENVIRONMENTS[info.eEnvironment % 3],
            info.szPlatformId, info.szPlatformName, info.szPlatformVersion, key_id);
}

static void do_register(void)
{
    Reply r;
    char error[512];
    Buf body = { 0 };

    fire_device(EV_REGISTRATION_START, serial, NULL);
    request_body(&body);
    if (info.bEnableSafetyNet) {
        unsigned char nonce[24];
        struct timespec ts;
        Buf token = { 0 };
        clock_gettime(CLOCK_REALTIME, &ts);
        fill_bytes(nonce, sizeof nonce, fnv_str(fnv(14695981039346656037ULL, &ts, sizeof ts), serial));
        buf_base64(&token, nonce, sizeof nonce);
        memset(&r, 0, sizeof r);
        int rc = cb.checkSafetyNet(cb.checkSafetyNetParam, token.s, &r);
        free(token.s);
        if (rc != 0 || !r.text) {
            snprintf(error, sizeof error, "SafetyNet: %s", r.text ? r.text : "no attestation");
            clear_reply(&r);
            free(body.s);
            fire_device(EV_REGISTRATION_ERROR, serial, error);
            return;
        }
        buf_add(&body, "attestation=%s\n", r.text);
        clear_reply(&r);
    }

    if (call_server("/rdm/register", body.s, &r, error, sizeof error)) {
        registered = 1;
        key_id = 1;
        save_registration();
        last_keep_alive = time(NULL);
        fire_device(EV_REGISTRATION_FINISH, serial, NULL);
        follow_reply(&r);
    } else {
        fire_device(EV_REGISTRATION_ERROR, serial, error);
    }
    clear_reply(&r);
    free(body.s);
}

static void do_keep_alive(void)
{
    Reply r;
    char error[512];
    Buf body = { 0 };
    request_body(&body);
    if (call_server("/rdm/keepalive", body.s, &r, error, sizeof error)) {
        last_keep_alive = time(NULL);
        follow_reply(&r);
    } else {
        fire_device(EV_VALIDATION_ERROR, serial, error);
    }
    clear_reply(&r);
    free(body.s);
}

/* the present sensor's serial, "" when none */
static void current_serial(char device[64])
{
    pthread_mutex_lock(&state_lock);
    snprintf(device, 64, "%s", serial);
    pthread_mutex_unlock(&state_lock);
}

/* ---------- the library's interface ---------- */

const char *NBUidaiGetVersionA(void) { return "1.0.0-standin"; }

const char *NBUidaiGetLastErrorA(void) { return last_error; }

void NBUidaiFreeA(void *value) { free(value); }

void NBUidaiSetReplyA(Reply *reply, int code, const char *text, const char *contentType, const void *data, size_t size)
{
    clear_reply(reply);
    reply->code = code;
    reply->text = text ? strdup(text) : NULL;
    reply->contentType = contentType ? strdup(contentType) : NULL;
    if (data && size) {
        reply->data = malloc(size);
        memcpy(reply->data, data, size);
        reply->size = size;
    }
}

int NBUidaiGetStatus(void)
{
    pthread_mutex_lock(&state_lock);
    int result = status;
    pthread_mutex_unlock(&state_lock);
    return result;
}

static int initialized(void) { return NBUidaiGetStatus() != ST_NOT_INITIALIZED; }

int NBUidaiInitializeA(const ServiceInfo *serviceInfo, const Callbacks *callbacks)
{
    if (!serviceInfo || !callbacks) return fail("Invalid argument");
    pthread_mutex_lock(&op_lock);
    if (initialized()) {
        pthread_mutex_unlock(&op_lock);
        return fail("Already initialized");
    }

    /* Java keeps both structures alive until terminate, so their strings can be kept as given */
    info = *serviceInfo;
    cb = *callbacks;
    serial[0] = 0;
    registered = key_id = 0;
    last_keep_alive = 0;

    log_line(LOG_INFORMATION, "NBUidai %s: %s %s, environment %s, license %zu bytes, SPI %s", NBUidaiGetVersionA(),
             info.szDpId, info.szRdsId, ENVIRONMENTS[info.eEnvironment % 3], info.stLicenseDataSize,
             info.bHasSpi ? info.szDeviceSpiName : "off");
    set_status(ST_NOT_READY);
    check_device();
    pthread_mutex_unlock(&op_lock);
    return 0;
}

int NBUidaiTerminate(void)
{
    pthread_mutex_lock(&op_lock);
    pthread_mutex_lock(&state_lock);
    status = ST_NOT_INITIALIZED;
    serial[0] = 0;
    memset(&cb, 0, sizeof cb);
    pthread_mutex_unlock(&state_lock);
    pthread_mutex_unlock(&op_lock);
    return 0;
}

int NBUidaiKeepAlive(int force)
{
    int result = 0;
    if (!initialized()) return fail("Not initialized");
    pthread_mutex_lock(&op_lock);
    if (!check_device()) result = fail(DEVICE_NOT_CONNECTED);
    else if (!registered) do_register();
    else if (force || time(NULL) - last_keep_alive >= 60) do_keep_alive();
    pthread_mutex_unlock(&op_lock);
    return result;
}

int NBUidaiReset(void)
{
    if (!initialized()) return fail("Not initialized");
    pthread_mutex_lock(&op_lock);
    log_line(LOG_INFORMATION, "Registration of %s reset", serial[0] ? serial : "(no sensor)");
    registered = key_id = 0;
    save_registration();
    pthread_mutex_unlock(&op_lock);
    return 0;
}

int NBUidaiRotateKeys(void)
{
    Reply r = { 0 };
    char error[512] = "";
    int result = 0;
    if (!initialized()) return fail("Not initialized");
    pthread_mutex_lock(&op_lock);
    if (!check_device()) {
        result = fail(DEVICE_NOT_CONNECTED);
    } else {
        fire_device(EV_ROTATION_KEYS_START, serial, NULL);
        if (!registered) {
            fire_device(EV_ROTATION_KEYS_ERROR, serial, "Device not registered");
        } else {
            Buf body = { 0 };
            request_body(&body);
            if (call_server("/rdm/rotatekeys", body.s, &r, error, sizeof error)) {
                key_id++;
                save_registration();
                fire_device(EV_ROTATION_KEYS_FINISH, serial, NULL);
                follow_reply(&r);
            } else {
                fire_device(EV_ROTATION_KEYS_ERROR, serial, error);
            }
            clear_reply(&r);
            free(body.s);
        }
    }
    pthread_mutex_unlock(&op_lock);
    return result;
}

static void device_info_xml(Buf *b, const char *device)
{
    buf_add(b, "<DeviceInfo dpId=\"%s\" rdsId=\"%s\" rdsVer=\"%s\"", info.szDpId, info.szRdsId, info.szRdsVer);
    if (!device[0]) {
        buf_add(b, " error=\"%s\"/>", DEVICE_NOT_CONNECTED);
        return;
    }
    uint64_t h = fnv_str(fnv_str(14695981039346656037ULL, device), info.szDpId);
    Buf mc = { 0 };
    char certificate[256];
    snprintf(certificate, sizeof certificate, "CN=%s,O=%s,keyId=%d", device, info.szDpId, key_id);
    buf_base64(&mc, (const unsigned char *) certificate, strlen(certificate));
    buf_add(b, " dc=\"%08x-%04x-%04x-%04x-%012llx\" mi=\"L0-STANDIN\" mc=\"%s\"><additional_info>"
               "<Param name=\"serialNo\" value=\"%s\"/></additional_info></DeviceInfo>",
            (unsigned) (h >> 32), (unsigned) (h >> 16) & 0xffff, (unsigned) h & 0xffff,
            (unsigned) (h >> 48), (unsigned long long) (h * 31) & 0xffffffffffffULL, mc.s, device);
    free(mc.s);
}

char *NBUidaiGetDeviceInfoA(void)
{
    char device[64];
    Buf b = { 0 };
    if (!initialized()) { fail("Not initialized"); return NULL; }
    current_serial(device);
    device_info_xml(&b, device);
    return b.s;
}

static char *pid_error(int code, const char *message)
{
    Buf b = { 0 };
    buf_add(&b, "<PidData><Resp errCode=\"%d\" errInfo=\"", code);
    buf_escaped(&b, message, 1);
    buf_add(&b, "\" fCount=\"0\" fType=\"0\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" nmPoints=\"0\" qScore=\"0\"/></PidData>");
    return b.s;
}

static void demo_part(Buf *b, const char *name, const char **values, const char **names, int count)
{
    if (!values) return;
    buf_add(b, "<%s", name);
    for (int i = 0; i < count; i++) {
        if (values[i] && values[i][0]) {
            buf_add(b, " %s=\"", names[i]);
            buf_escaped(b, values[i], 1);
            buf_add(b, "\"");
        }
    }
    buf_add(b, "/>");
}

char *NBUidaiCaptureA(const CaptureInfo *ci)
{
    char device[64], stamp[32], line[160];
    int quality = 0;
    Reply face = { 0 };
    Buf pid = { 0 }, points = { 0 };
    time_t now = time(NULL);
    struct tm tm;

    if (!initialized()) { fail("Not initialized"); return NULL; }
    if (!ci || ci->iFingerCount < 0 || ci->iFingerCount > 10) { fail("Invalid capture info"); return NULL; }
    pthread_mutex_lock(&op_lock);
    current_serial(device);
    if (!device[0]) {
        pthread_mutex_unlock(&op_lock);
        return pid_error(720, DEVICE_NOT_CONNECTED);
    }

    set_status(ST_USED);
    gmtime_r(&now, &tm);
    strftime(stamp, sizeof stamp, "%Y-%m-%dT%H:%M:%S", &tm);
    buf_add(&pid, "<Pid ts=\"%s\" ver=\"", stamp);
    buf_escaped(&pid, ci->szPidVersion, 1);
    buf_add(&pid, "\" wadh=\"");
    buf_escaped(&pid, ci->szWadh, 1);
    buf_add(&pid, "\">");
    if ((ci->szLang && ci->szLang[0]) || ci->aszPi || ci->aszPa || ci->aszPfa) {
        buf_add(&pid, "<Demo lang=\"");
        buf_escaped(&pid, ci->szLang, 1);
        buf_add(&pid, "\">");
        demo_part(&pid, "Pi", ci->aszPi, PI_NAMES, 11);
        demo_part(&pid, "Pa", ci->aszPa, PA_NAMES, 13);
        demo_part(&pid, "Pfa", ci->aszPfa, PFA_NAMES, 5);
        buf_add(&pid, "</Demo>");
    }
    buf_add(&pid, "<Bios dih=\"%s\">", device);

    for (int i = 0; i < ci->iFingerCount; i++) {
        const char *position = POSITIONS[(unsigned) ci->aeFingerPositions[i] % 12];
        unsigned char record[8 + 30 * 6] = "FMR\0 20";
        uint64_t seed = fnv_str(fnv_str(fnv(14695981039346656037ULL, &now, sizeof now), device), position) + i;
        int q = 60 + (int) (seed % 40);

        snprintf(line, sizeof line, "Place finger %s on the sensor (%d of %d)", position, i + 1, ci->iFingerCount);
        if (cb.preview) cb.preview(cb.previewParam, line);
        fill_bytes(record + 8, sizeof record - 8, seed);
        buf_add(&pid, "<Bio type=\"%s\" posh=\"%s\" bs=\"\">", FORMATS[ci->eFingerTemplateFormat % 3], position);
        buf_base64(&pid, record, sizeof record);
        buf_add(&pid, "</Bio>");
        buf_add(&points, "%s30", i ? "," : "");
        quality += q;
        snprintf(line, sizeof line, "Captured %s, quality %d", position, q);
        if (cb.preview) cb.preview(cb.previewParam, line);
    }

    if (ci->iFaceCount > 0) {
        if (cb.preview) cb.preview(cb.previewParam, "Capturing face");
        int rc = cb.captureFace(cb.captureFaceParam, &face);
        if (rc != 0 || !face.data) {
            char *result = pid_error(rc > 0 ? rc : 730, face.text ? face.text : "Face capture failed");
            clear_reply(&face);
            free(pid.s);
            free(points.s);
            set_status(ST_READY);
            pthread_mutex_unlock(&op_lock);
            return result;
        }
        buf_add(&pid, "<Bio type=\"%s\" posh=\"FACE\">", FORMATS[ci->eFaceTemplateFormat % 3]);
        buf_base64(&pid, face.data, face.size);
        buf_add(&pid, "</Bio>");
        clear_reply(&face);
    }
    buf_add(&pid, "</Bios></Pid>");

    Buf out = { 0 };
    unsigned char skey[32], hmac[32];
    fill_bytes(skey, sizeof skey, fnv(fnv_str(14695981039346656037ULL, device), &now, sizeof now));
    fill_bytes(hmac, sizeof hmac, fnv(14695981039346656037ULL, pid.s, pid.len));
    buf_add(&out, "<PidData><Resp errCode=\"0\" errInfo=\"Success\" fCount=\"%d\" fType=\"%d\" iCount=\"0\" iType=\"0\" "
                  "pCount=\"%d\" pType=\"0\" nmPoints=\"%s\" qScore=\"%d\"/>",
            ci->iFingerCount, ci->eFingerTemplateFormat == 1 ? 1 : 0, ci->iFaceCount > 0 ? 1 : 0,
            points.s ? points.s : "", ci->iFingerCount ? quality / ci->iFingerCount : 0);
    device_info_xml(&out, device);
    strftime(stamp, sizeof stamp, "%Y%m%d", &tm);
    buf_add(&out, "<Skey ci=\"%s\">", stamp);
    buf_base64(&out, skey, sizeof skey);
    buf_add(&out, "</Skey><Hmac>");
    buf_base64(&out, hmac, sizeof hmac);
    buf_add(&out, "</Hmac><Data type=\"%s\">", ci->ePidFormat == 1 ? "P" : "X");
    buf_base64(&out, (const unsigned char *) pid.s, pid.len);
    buf_add(&out, "</Data></PidData>");

    free(pid.s);
    free(points.s);
    set_status(ST_READY);
    pthread_mutex_unlock(&op_lock);
    return out.s;
}

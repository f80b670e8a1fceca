/*
 * Stand-in for the native positioning engine "Azul" (libAzul.so), which no registry serves.
 * It implements the native methods of com.dorvofen.azul.wrapper.AzulWrapper so that the wrapper
 * runs unchanged, and calls back the wrapper's private on... methods. It is a plain engine, not
 * the real algorithm: it keeps the settings, nodes, edges and beacons it is handed, the latest
 * beacon readings, sensor data, provider (CMX, Mist, GPS, ...) positions and the fingerprint of
 * the current floor, and on each runAlgorithm computes a position from them:
 *   - beacons heard within the history age: the floor with most beacons (at least
 *     BEACON_MIN_TO_ENTER_FLOOR), a weighted centroid of those beacons (weight 1/d^2, d from the
 *     RSSI at one metre), refined by the nearest fingerprint snapshots of that floor if loaded;
 *   - otherwise the newest provider position of the last 10 s;
 * then snaps it to the nearest edge of its floor (too far: onStrayedTooFarFromRoute, no
 * position) and reports onBluedotPositionUpdate, the raw estimate, the floor change and the
 * compass heading. Built by the pom with gcc (stubs/native/build.sh) into target/native.
 */
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

/* ---------------------------------------------------------------- tiny JSON reader */
enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };
typedef struct jv { int t; double n; char *s; int cnt, cap; char **keys; struct jv **vals; } jv;
static const char *jp;

static void jws(void) { while (*jp && isspace((unsigned char) *jp)) jp++; }

static char *jsonString(void) {
    size_t cap = 16, n = 0;
    char *o = malloc(cap);
    jp++;
    while (*jp && *jp != '"') {
        char c = *jp++;
        if (c == '\\' && *jp) {
            c = *jp++;
            if (c == 'n') c = '\n'; else if (c == 't') c = '\t'; else if (c == 'r') c = '\r';
            else if (c == 'u') {
                char hex[5] = {0};
                for (int i = 0; i < 4 && *jp; i++) hex[i] = *jp++;
                unsigned v = (unsigned) strtoul(hex, NULL, 16);
                c = v < 128 ? (char) v : '?';
            }
        }
        if (n + 2 > cap) o = realloc(o, cap *= 2);
        o[n++] = c;
    }
    if (*jp == '"') jp++;
    o[n] = 0;
    return o;
}

static void jpush(jv *v, char *k, jv *c) {
    if (v->cnt == v->cap) {
        v->cap = v->cap ? v->cap * 2 : 8;
        v->keys = realloc(v->keys, v->cap * sizeof(char *));
        v->vals = realloc(v->vals, v->cap * sizeof(jv *));
    }
    v->keys[v->cnt] = k;
    v->vals[v->cnt++] = c;
}

static jv *jsonValue(void) {
    jv *v = calloc(1, sizeof *v);
    jws();
    if (*jp == '{' || *jp == '[') {
        char close = *jp == '{' ? '}' : ']';
        v->t = *jp == '{' ? J_OBJ : J_ARR;
        jp++;
        for (;;) {
            char *k = NULL;
            jws();
            if (!*jp || *jp == close) break;
            if (v->t == J_OBJ) {
                if (*jp != '"') break;
                k = jsonString();
                jws();
                if (*jp == ':') jp++;
            }
            jpush(v, k, jsonValue());
            jws();
            if (*jp == ',') jp++; else break;
        }
        jws();
        if (*jp == close) jp++;
    } else if (*jp == '"') {
        v->t = J_STR; v->s = jsonString();
    } else if (*jp == 't' || *jp == 'f' || *jp == 'n') {
        v->t = *jp == 'n' ? J_NULL : J_BOOL; v->n = *jp == 't';
        while (isalpha((unsigned char) *jp)) jp++;
    } else {
        char *end;
        v->t = J_NUM; v->n = strtod(jp, &end);
        jp = end == jp ? jp + (*jp != 0) : end;
    }
    return v;
}

static jv *jparse(const char *s) { jp = s; return jsonValue(); }

static void jfree(jv *v) {
    if (!v) return;
    for (int i = 0; i < v->cnt; i++) { free(v->keys[i]); jfree(v->vals[i]); }
    free(v->keys); free(v->vals); free(v->s); free(v);
}

static jv *jget(jv *o, const char *k) {
    if (!o || o->t != J_OBJ) return NULL;
    for (int i = 0; i < o->cnt; i++) if (strcmp(o->keys[i], k) == 0) return o->vals[i];
    return NULL;
}

static double jnum(jv *v, double def) {
    if (!v) return def;
    if (v->t == J_NUM || v->t == J_BOOL) return v->n;
    if (v->t == J_STR && v->s[0]) return strtod(v->s, NULL);
    return def;
}

static void jtext(jv *v, char *buf, size_t size) {
    buf[0] = 0;
    if (v && v->t == J_STR) snprintf(buf, size, "%s", v->s);
    else if (v && v->t == J_NUM) snprintf(buf, size, "%.0f", v->n);
}

/* ---------------------------------------------------------------- engine state */
typedef struct { long long id, floor; double lat, lon; char name[64]; } node_t;
typedef struct { long long id, a, b, floor; } edge_t;
typedef struct {
    char id[64], uuid[64], name[64];
    int major, minor, level, portal;
    long long floor;
    double lat, lon;
    float rssi1m, height, rssi;
    double heard;
} beacon_t;
typedef struct { double lat, lon; int beacon; float rssi; } fp_t;
typedef struct { double lat, lon, radius, time; long long floor; int kind; } fix_t;
enum { FIX_MIST, FIX_CMX, FIX_GPS, FIX_INDOORATLAS, FIX_KINDS };
typedef struct { char uuid[64]; float minPower; } family_t;

static struct {
    int minToEnter, minToStay, familyCount;
    double maxAgeStationary, maxAgeMoving, edgeThreshold, maxDistance, walkThreshold;
    double gpsConfidence, cmxConfidence, vbleConfidence, prismConfidence, gpsRadius;
    long long defaultFloor;
    char device[64];
    family_t families[16];
    node_t *nodes; int nodeCount;
    edge_t *edges; int edgeCount;
    beacon_t *beacons; int beaconCount;
    fp_t *fp; int fpCount; long long fpFloor;
    fix_t fixes[FIX_KINDS];
    float heading, gyro[3], orientation[3], acc[64];
    int accCount, motion, initialized;
    long long floor;
    double lat, lon, radius;
} az;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double meters(double lat1, double lon1, double lat2, double lon2) {
    double dx = (lon2 - lon1) * cos((lat1 + lat2) / 2 * M_PI / 180) * 111320.0;
    double dy = (lat2 - lat1) * 110540.0;
    return sqrt(dx * dx + dy * dy);
}

/* uuids compare without dashes and case */
static int sameUuid(const char *a, const char *b) {
    for (;;) {
        while (*a == '-') a++;
        while (*b == '-') b++;
        if (tolower((unsigned char) *a) != tolower((unsigned char) *b)) return 0;
        if (!*a) return 1;
        a++; b++;
    }
}

static int findBeacon(const char *uuid, int major, int minor) {
    for (int i = 0; i < az.beaconCount; i++)
        if (az.beacons[i].major == major && az.beacons[i].minor == minor && sameUuid(az.beacons[i].uuid, uuid)) return i;
    return -1;
}

static float minPower(const char *uuid) {
    for (int i = 0; i < az.familyCount; i++) if (sameUuid(az.families[i].uuid, uuid)) return az.families[i].minPower;
    return -200;
}

static node_t *findNode(long long id) {
    for (int i = 0; i < az.nodeCount; i++) if (az.nodes[i].id == id) return &az.nodes[i];
    return NULL;
}

/* ---------------------------------------------------------------- JNI helpers */
#define FN(name) JNICALL Java_com_dorvofen_azul_wrapper_AzulWrapper_##name
#define PKG "com/dorvofen/azul/wrapper/"

static char *jcopy(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *o = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return o;
}

static void callback(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, thiz, m, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static jobject field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!f) { (*env)->ExceptionClear(env); return NULL; }
    return (*env)->GetObjectField(env, o, f);
}

static double numField(JNIEnv *env, jobject o, const char *name, char type, double def) {
    if (!o) return def;
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, (char[2]){type, 0});
    (*env)->DeleteLocalRef(env, c);
    if (!f) { (*env)->ExceptionClear(env); return def; }
    switch (type) {
        case 'I': return (*env)->GetIntField(env, o, f);
        case 'J': return (double) (*env)->GetLongField(env, o, f);
        case 'F': return (*env)->GetFloatField(env, o, f);
        case 'Z': return (*env)->GetBooleanField(env, o, f);
        default: return (*env)->GetDoubleField(env, o, f);
    }
}

static void textField(JNIEnv *env, jobject o, const char *name, char *buf, size_t size) {
    jstring s = field(env, o, name, "Ljava/lang/String;");
    char *c = jcopy(env, s);
    snprintf(buf, size, "%s", c ? c : "");
    free(c);
}

/* ---------------------------------------------------------------- settings and data */
JNIEXPORT void FN(initSettings)(JNIEnv *env, jobject thiz, jobject settings) {
    free(az.nodes); free(az.edges); free(az.beacons); free(az.fp);
    memset(&az, 0, sizeof az);
    az.floor = az.fpFloor = -1;
    az.minToEnter = (int) numField(env, settings, "BEACON_MIN_TO_ENTER_FLOOR", 'I', 1);
    az.minToStay = (int) numField(env, settings, "BEACON_MIN_TO_STAY_ON_FLOOR", 'I', 1);
    az.maxAgeStationary = numField(env, settings, "BEACON_HISTORY_MAXAGE_STATIONARY", 'D', 15);
    az.maxAgeMoving = numField(env, settings, "BEACON_HISTORY_MAXAGE_MOVING", 'D', 4);
    az.edgeThreshold = numField(env, settings, "EDGE_THRESHOLD", 'D', 5);
    az.maxDistance = numField(env, settings, "MAX_DISTANCE_TO_TOP_GUESS", 'D', 13);
    az.walkThreshold = numField(env, settings, "MARKOV_WALK_THRESHOLD_MAX", 'D', 0.01);
    textField(env, settings, "DEVICE_TYPE", az.device, sizeof az.device);
    jobject elm = field(env, settings, "CONFIG_ELM", "L" PKG "ConfigELM;");
    az.defaultFloor = (long long) numField(env, elm, "defaultFloorId", 'J', -1);
    jobject gps = field(env, settings, "CONFIG_GPS", "L" PKG "ConfigGPS;");
    az.gpsConfidence = numField(env, gps, "confidenceFactor", 'D', 0);
    az.gpsRadius = numField(env, gps, "acceptanceRadius", 'D', 0);
    az.cmxConfidence = numField(env, field(env, settings, "CONFIG_CMX", "L" PKG "ConfigCMX;"), "confidenceFactor", 'D', 0);
    az.vbleConfidence = numField(env, field(env, settings, "CONFIG_VBLE", "L" PKG "ConfigVble;"), "confidenceFactor", 'D', 0);
    az.prismConfidence = numField(env, field(env, settings, "CONFIG_PRISM", "L" PKG "ConfigPrism;"), "confidenceFactor", 'D', 0.95);
    jobject list = field(env, settings, "BEACON_FAMILIES", "Ljava/util/ArrayList;");
    if (list) {
        jclass lc = (*env)->GetObjectClass(env, list);
        jmethodID size = (*env)->GetMethodID(env, lc, "size", "()I");
        jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
        int n = (*env)->CallIntMethod(env, list, size);
        for (int i = 0; i < n && az.familyCount < 16; i++) {
            jobject fam = (*env)->CallObjectMethod(env, list, get, i);
            textField(env, fam, "UUID", az.families[az.familyCount].uuid, 64);
            az.families[az.familyCount++].minPower = (float) numField(env, fam, "MIN_BEACON_POWER", 'I', -200);
            (*env)->DeleteLocalRef(env, fam);
        }
    }
}

JNIEXPORT jstring FN(toStringInitSettings)(JNIEnv *env, jobject thiz) {
    char buf[512];
    snprintf(buf, sizeof buf, "{\"device\":\"%s\",\"minToEnterFloor\":%d,\"minToStayOnFloor\":%d,"
             "\"historyMaxAgeStationary\":%g,\"historyMaxAgeMoving\":%g,\"edgeThreshold\":%g,"
             "\"defaultFloorId\":%lld,\"beaconFamilies\":%d,\"nodes\":%d,\"edges\":%d,\"beacons\":%d}",
             az.device, az.minToEnter, az.minToStay, az.maxAgeStationary, az.maxAgeMoving, az.edgeThreshold,
             az.defaultFloor, az.familyCount, az.nodeCount, az.edgeCount, az.beaconCount);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring FN(toStringDynamicValues)(JNIEnv *env, jobject thiz) {
    char buf[256];
    snprintf(buf, sizeof buf, "{\"floorId\":%lld,\"latitude\":%.7f,\"longitude\":%.7f,\"radius\":%.2f,"
             "\"motion\":%d,\"heading\":%.1f,\"fingerprintFloorId\":%lld,\"fingerprintReadings\":%d}",
             az.floor, az.lat, az.lon, az.radius, az.motion, az.heading, az.fpFloor, az.fpCount);
    return (*env)->NewStringUTF(env, buf);
}

static jv *parseData(JNIEnv *env, jstring input, jv **root) {
    char *s = jcopy(env, input);
    *root = jparse(s ? s : "{}");
    free(s);
    jv *data = jget(*root, "data");
    return data && data->t == J_ARR ? data : NULL;
}

JNIEXPORT void FN(parseNodes)(JNIEnv *env, jobject thiz, jstring input) {
    jv *root, *data = parseData(env, input, &root);
    for (int i = 0; data && i < data->cnt; i++) {
        jv *o = data->vals[i], *loc = jget(o, "location");
        az.nodes = realloc(az.nodes, (az.nodeCount + 1) * sizeof(node_t));
        node_t *n = &az.nodes[az.nodeCount++];
        n->id = (long long) jnum(jget(o, "id"), -1);
        n->floor = (long long) jnum(jget(o, "floorId"), -1);
        n->lat = jnum(jget(loc, "latitude"), 0);
        n->lon = jnum(jget(loc, "longitude"), 0);
        jtext(jget(o, "name"), n->name, sizeof n->name);
    }
    jfree(root);
}

JNIEXPORT void FN(parseEdges)(JNIEnv *env, jobject thiz, jstring input) {
    jv *root, *data = parseData(env, input, &root);
    for (int i = 0; data && i < data->cnt; i++) {
        jv *o = data->vals[i];
        az.edges = realloc(az.edges, (az.edgeCount + 1) * sizeof(edge_t));
        edge_t *e = &az.edges[az.edgeCount++];
        e->id = (long long) jnum(jget(o, "id"), -1);
        e->a = (long long) jnum(jget(o, "startPointId"), -1);
        e->b = (long long) jnum(jget(o, "endPointId"), -1);
        e->floor = (long long) jnum(jget(o, "floorId"), -1);
    }
    jfree(root);
}

JNIEXPORT void FN(parseObserverableBeacons)(JNIEnv *env, jobject thiz, jstring input) {
    jv *root, *data = parseData(env, input, &root);
    for (int i = 0; data && i < data->cnt; i++) {
        jv *o = data->vals[i], *loc = jget(o, "location");
        az.beacons = realloc(az.beacons, (az.beaconCount + 1) * sizeof(beacon_t));
        beacon_t *b = &az.beacons[az.beaconCount++];
        memset(b, 0, sizeof *b);
        jtext(jget(o, "id"), b->id, sizeof b->id);
        jtext(jget(o, "uuid") ? jget(o, "uuid") : jget(o, "UUID"), b->uuid, sizeof b->uuid);
        jtext(jget(o, "name"), b->name, sizeof b->name);
        b->major = (int) jnum(jget(o, "major"), 0);
        b->minor = (int) jnum(jget(o, "minor"), 0);
        b->floor = (long long) jnum(jget(o, "floorId"), -1);
        b->level = (int) jnum(jget(o, "floorLevel"), 0);
        b->lat = jnum(jget(loc, "latitude"), 0);
        b->lon = jnum(jget(loc, "longitude"), 0);
        b->rssi1m = (float) jnum(jget(o, "avgRSSIAtOneMeter"), -59.5);
        if (b->rssi1m == 0) b->rssi1m = -59.5f;
        b->height = (float) jnum(jget(o, "deploymentHeight"), 1);
        b->portal = (int) jnum(jget(o, "isPortal"), 0);
    }
    jfree(root);
}

/* Fingerprint: CSV rows "snapshot,lat,lon,heading,uuid,major,minor,rssi,..." or the collector's
 * JSON {"data":[{"beaconId","location":{..},"rssi"}]}. Rows of unknown beacons are dropped. */
static void loadFingerprint(const char *text, long long floor) {
    free(az.fp);
    az.fp = NULL; az.fpCount = 0; az.fpFloor = floor;
    if (!text) return;
    const char *t = text;
    while (isspace((unsigned char) *t)) t++;
    if (*t == '{') {
        jv *root = jparse(t), *data = jget(root, "data");
        for (int i = 0; data && data->t == J_ARR && i < data->cnt; i++) {
            jv *o = data->vals[i], *loc = jget(o, "location");
            char id[64];
            jtext(jget(o, "beaconId"), id, sizeof id);
            for (int k = 0; k < az.beaconCount; k++) {
                if (strcasecmp(az.beacons[k].id, id) != 0) continue;
                az.fp = realloc(az.fp, (az.fpCount + 1) * sizeof(fp_t));
                az.fp[az.fpCount++] = (fp_t) {jnum(jget(loc, "latitude"), 0), jnum(jget(loc, "longitude"), 0), k, (float) jnum(jget(o, "rssi"), -100)};
                break;
            }
        }
        jfree(root);
        return;
    }
    for (const char *line = t; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        double lat, lon, heading; int snap, major, minor; float rssi; char uuid[64];
        if (sscanf(line, "%d,%lf,%lf,%lf,%63[^,],%d,%d,%f", &snap, &lat, &lon, &heading, uuid, &major, &minor, &rssi) != 8) continue;
        int k = findBeacon(uuid, major, minor);
        if (k < 0) continue;
        az.fp = realloc(az.fp, (az.fpCount + 1) * sizeof(fp_t));
        az.fp[az.fpCount++] = (fp_t) {lat, lon, k, rssi};
    }
}

static char *readFile(const char *path) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *s = malloc(n + 1);
    s[fread(s, 1, n, f)] = 0;
    fclose(f);
    return s;
}

JNIEXPORT void FN(setPrismFloorFingerprintDataPath)(JNIEnv *env, jobject thiz, jstring path, jlong floor) {
    char *p = jcopy(env, path), *text = readFile(p);
    loadFingerprint(text, floor);
    free(text); free(p);
}

JNIEXPORT void FN(setPrismFloorFingerprintData)(JNIEnv *env, jobject thiz, jstring input, jlong floor) {
    char *text = jcopy(env, input);
    loadFingerprint(text, floor);
    free(text);
}

JNIEXPORT void FN(setPrismReferenceData)(JNIEnv *env, jobject thiz, jstring input) {
    FN(setPrismFloorFingerprintData)(env, thiz, input, az.floor);
}

JNIEXPORT void FN(setPrismTestData)(JNIEnv *env, jobject thiz, jstring input) {
    FN(setPrismFloorFingerprintData)(env, thiz, input, az.floor);
}

/* ---------------------------------------------------------------- live input */
JNIEXPORT void FN(setReceivedBeacons)(JNIEnv *env, jobject thiz, jobjectArray readings) {
    int n = readings ? (*env)->GetArrayLength(env, readings) : 0;
    double t = now();
    for (int i = 0; i < n; i++) {
        jobject r = (*env)->GetObjectArrayElement(env, readings, i);
        char uuid[64];
        textField(env, r, "id1", uuid, sizeof uuid);
        int k = findBeacon(uuid, (int) numField(env, r, "id2Int", 'I', 0), (int) numField(env, r, "id3Int", 'I', 0));
        float rssi = (float) numField(env, r, "rawRssi", 'F', -100);
        if (k >= 0 && rssi >= minPower(uuid)) {
            /* smooth repeated readings of one beacon */
            az.beacons[k].rssi = t - az.beacons[k].heard < az.maxAgeMoving ? (az.beacons[k].rssi + rssi) / 2 : rssi;
            az.beacons[k].heard = t;
        }
        (*env)->DeleteLocalRef(env, r);
    }
}

static void copy3(JNIEnv *env, jfloatArray a, float *out) {
    if (a && (*env)->GetArrayLength(env, a) >= 3) (*env)->GetFloatArrayRegion(env, a, 0, 3, out);
}

JNIEXPORT void FN(setHeading)(JNIEnv *env, jobject thiz, jfloat x) { az.heading = x; }

JNIEXPORT void FN(setGyroData)(JNIEnv *env, jobject thiz, jfloatArray data) { copy3(env, data, az.gyro); }

/* Motion from the variance of the acceleration magnitude (in g) over the last 64 samples. */
JNIEXPORT void FN(setAccelerometerData)(JNIEnv *env, jobject thiz, jfloatArray data) {
    float v[3] = {0};
    copy3(env, data, v);
    az.acc[az.accCount++ % 64] = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    int n = az.accCount < 64 ? az.accCount : 64;
    double mean = 0, var = 0;
    for (int i = 0; i < n; i++) mean += az.acc[i] / n;
    for (int i = 0; i < n; i++) var += (az.acc[i] - mean) * (az.acc[i] - mean) / n;
    az.motion = var > az.walkThreshold;
}

JNIEXPORT void FN(setOrientationData)(JNIEnv *env, jobject thiz, jfloatArray data) { copy3(env, data, az.orientation); }

static void setFix(int kind, double lat, double lon, long long floor, double radius) {
    az.fixes[kind] = (fix_t) {lat, lon, radius, now(), floor, kind};
}

JNIEXPORT void FN(setMistProviderRawLocation)(JNIEnv *env, jobject thiz, jdouble x, jdouble y, jdouble relX,
                                              jdouble relY, jlong floor, jobject tl, jobject tr, jobject br) {
    /* VBLE hands its map position (x, y), the same as fractions of the map's width and height, and
     * the floor's top-left, top-right and bottom-right corners (VbleListener's order). */
    if (tl && tr && br) {
        double la0 = numField(env, tl, "lat", 'D', 0), lo0 = numField(env, tl, "lon", 'D', 0);
        double la1 = numField(env, tr, "lat", 'D', 0), lo1 = numField(env, tr, "lon", 'D', 0);
        double la2 = numField(env, br, "lat", 'D', 0), lo2 = numField(env, br, "lon", 'D', 0);
        setFix(FIX_MIST, la0 + (la1 - la0) * relX + (la2 - la1) * relY, lo0 + (lo1 - lo0) * relX + (lo2 - lo1) * relY, floor, 0);
    } else {
        setFix(FIX_MIST, x, y, floor, 0);
    }
}

JNIEXPORT void FN(setCMXProviderRawLocation)(JNIEnv *env, jobject thiz, jdouble lat, jdouble lon, jlong floor) {
    setFix(FIX_CMX, lat, lon, floor, 8.5);
}

JNIEXPORT void FN(setGPSProviderRawLocation)(JNIEnv *env, jobject thiz, jdouble lat, jdouble lon, jlong floor, jdouble radius) {
    /* fixes less accurate than the acceptance radius are ignored */
    if (az.gpsRadius <= 0 || radius <= az.gpsRadius) setFix(FIX_GPS, lat, lon, floor, radius);
}

JNIEXPORT void FN(setIndoorAtlasRawLocation)(JNIEnv *env, jobject thiz, jdouble lat, jdouble lon, jlong floor, jdouble acc) {
    setFix(FIX_INDOORATLAS, lat, lon, floor, acc);
}

/* ---------------------------------------------------------------- output objects */
static jobjectArray beaconSpecs(JNIEnv *env, long long floor) {
    jclass cls = (*env)->FindClass(env, PKG "BeaconSpec");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;JIDDLjava/lang/String;Ljava/lang/String;Ljava/lang/String;FFZ)V");
    int n = 0;
    for (int i = 0; i < az.beaconCount; i++) n += floor < 0 || az.beacons[i].floor == floor;
    jobjectArray out = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0, j = 0; i < az.beaconCount; i++) {
        beacon_t *b = &az.beacons[i];
        if (floor >= 0 && b->floor != floor) continue;
        char major[16], minor[16];
        snprintf(major, sizeof major, "%d", b->major);
        snprintf(minor, sizeof minor, "%d", b->minor);
        jstring name = (*env)->NewStringUTF(env, b->name), id1 = (*env)->NewStringUTF(env, b->uuid);
        jstring id2 = (*env)->NewStringUTF(env, major), id3 = (*env)->NewStringUTF(env, minor);
        jobject o = (*env)->NewObject(env, cls, ctor, (jint) atoi(b->id), name, (jlong) b->floor, (jint) b->level,
                                      b->lat, b->lon, id1, id2, id3, b->height, b->rssi1m, (jboolean) b->portal);
        (*env)->SetObjectArrayElement(env, out, j++, o);
        (*env)->DeleteLocalRef(env, o); (*env)->DeleteLocalRef(env, name); (*env)->DeleteLocalRef(env, id1);
        (*env)->DeleteLocalRef(env, id2); (*env)->DeleteLocalRef(env, id3);
    }
    return out;
}

static jobjectArray graphEdges(JNIEnv *env, long long floor) {
    jclass cls = (*env)->FindClass(env, PKG "Edge");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JLjava/lang/String;FFFF)V");
    jobjectArray out = (*env)->NewObjectArray(env, 0, cls, NULL);
    int n = 0;
    for (int pass = 0; pass < 2; pass++) {
        if (pass) out = (*env)->NewObjectArray(env, n, cls, NULL);
        for (int i = 0, j = 0; i < az.edgeCount; i++) {
            node_t *a = findNode(az.edges[i].a), *b = findNode(az.edges[i].b);
            if (!a || !b || (floor >= 0 && az.edges[i].floor != floor)) continue;
            if (!pass) { n++; continue; }
            jstring name = (*env)->NewStringUTF(env, "");
            jobject o = (*env)->NewObject(env, cls, ctor, (jlong) az.edges[i].id, name,
                                          (jfloat) a->lat, (jfloat) a->lon, (jfloat) b->lat, (jfloat) b->lon);
            (*env)->SetObjectArrayElement(env, out, j++, o);
            (*env)->DeleteLocalRef(env, o); (*env)->DeleteLocalRef(env, name);
        }
    }
    return out;
}

JNIEXPORT jobjectArray FN(getObserverableBeacons)(JNIEnv *env, jobject thiz) { return beaconSpecs(env, -1); }

JNIEXPORT jobjectArray FN(getGraphEdges)(JNIEnv *env, jobject thiz) { return graphEdges(env, -1); }

/* ---------------------------------------------------------------- the algorithm */
/* Nearest point of segment (a, b) to p, in a local metric frame; returns the distance in m. */
static double project(double plat, double plon, node_t *a, node_t *b, double *lat, double *lon) {
    double k = cos(plat * M_PI / 180) * 111320.0 / 110540.0;
    double ax = (a->lon - plon) * k, ay = a->lat - plat, bx = (b->lon - plon) * k, by = b->lat - plat;
    double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
    double t = len > 0 ? -(ax * dx + ay * dy) / len : 0;
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    *lat = a->lat + (b->lat - a->lat) * t;
    *lon = a->lon + (b->lon - a->lon) * t;
    return meters(plat, plon, *lat, *lon);
}

/* Fingerprint position: snapshots (rows sharing a location) scored by the mean RSSI difference to
 * the heard beacons; the three best are averaged with weight 1/(1+score)^2. */
static int fingerprintPosition(double t, double maxAge, double *lat, double *lon) {
    double best[3][3] = {{1e9}, {1e9}, {1e9}};
    for (int i = 0; i < az.fpCount; i++) {
        int seen = 0;
        for (int j = 0; j < i; j++) if (az.fp[j].lat == az.fp[i].lat && az.fp[j].lon == az.fp[i].lon) { seen = 1; break; }
        if (seen) continue;
        double sum = 0; int n = 0;
        for (int j = i; j < az.fpCount; j++) {
            if (az.fp[j].lat != az.fp[i].lat || az.fp[j].lon != az.fp[i].lon) continue;
            beacon_t *b = &az.beacons[az.fp[j].beacon];
            sum += t - b->heard <= maxAge ? fabs(b->rssi - az.fp[j].rssi) : 30;
            n++;
        }
        double score = sum / n;
        for (int k = 0; k < 3; k++) {
            if (score >= best[k][0]) continue;
            for (int m = 2; m > k; m--) memcpy(best[m], best[m - 1], sizeof best[m]);
            best[k][0] = score; best[k][1] = az.fp[i].lat; best[k][2] = az.fp[i].lon;
            break;
        }
    }
    double w = 0, la = 0, lo = 0;
    for (int k = 0; k < 3; k++) {
        if (best[k][0] >= 1e9) continue;
        double wk = 1 / ((1 + best[k][0]) * (1 + best[k][0]));
        w += wk; la += best[k][1] * wk; lo += best[k][2] * wk;
    }
    if (w <= 0) return 0;
    *lat = la / w; *lon = lo / w;
    return 1;
}

JNIEXPORT void FN(runAlgorithm)(JNIEnv *env, jobject thiz) {
    double t = now(), maxAge = az.motion ? az.maxAgeMoving : az.maxAgeStationary;
    double lat = 0, lon = 0, radius = 0, confidence = 0;
    long long floor = -1;
    int fromFingerprint = 0, kind = -1;

    /* beacons: the floor with most heard beacons, then their weighted centroid */
    long long bestFloor = -1; int bestCount = 0;
    for (int i = 0; i < az.beaconCount; i++) {
        if (t - az.beacons[i].heard > maxAge || az.beacons[i].heard == 0) continue;
        int count = 0;
        for (int j = 0; j < az.beaconCount; j++)
            count += az.beacons[j].floor == az.beacons[i].floor && az.beacons[j].heard > 0 && t - az.beacons[j].heard <= maxAge;
        if (count > bestCount || (count == bestCount && az.beacons[i].floor == az.floor)) { bestCount = count; bestFloor = az.beacons[i].floor; }
    }
    if (bestCount >= (bestFloor == az.floor ? az.minToStay : az.minToEnter)) {
        double w = 0, d = 0;
        for (int i = 0; i < az.beaconCount; i++) {
            beacon_t *b = &az.beacons[i];
            if (b->floor != bestFloor || b->heard == 0 || t - b->heard > maxAge) continue;
            double dist = pow(10, (b->rssi1m - b->rssi) / 20.0), wi = 1 / (dist * dist);
            lat += b->lat * wi; lon += b->lon * wi; d += dist * wi; w += wi;
        }
        lat /= w; lon /= w; radius = d / w; floor = bestFloor; confidence = az.prismConfidence;
        if (az.fpFloor == floor && az.fpCount > 0 && fingerprintPosition(t, maxAge, &lat, &lon)) fromFingerprint = 1;
    } else {
        /* no beacon fix: the newest provider position of the last 10 s */
        double newest = t - 10;
        for (int k = 0; k < FIX_KINDS; k++)
            if (az.fixes[k].time > newest) { newest = az.fixes[k].time; kind = k; }
        if (kind < 0) return;
        fix_t *f = &az.fixes[kind];
        lat = f->lat; lon = f->lon; radius = f->radius;
        floor = f->floor >= 0 ? f->floor : (az.floor >= 0 ? az.floor : az.defaultFloor);
        confidence = kind == FIX_GPS ? az.gpsConfidence : kind == FIX_CMX ? az.cmxConfidence : az.vbleConfidence;
        if (kind == FIX_MIST) callback(env, thiz, "onMistAlgoPositionUpdate", "(DDJ)V", lat, lon, (jlong) floor);
        else if (kind == FIX_CMX) callback(env, thiz, "onCMXAlgoPositionUpdate", "(DDDJ)V", lat, lon, radius, (jlong) floor);
        else if (kind == FIX_GPS) callback(env, thiz, "onGPSAlgoPositionUpdate", "(DDDJ)V", lat, lon, radius, (jlong) floor);
        else if (kind == FIX_INDOORATLAS) callback(env, thiz, "onIndoorAtlasAlgoPositionUpdate", "(DDDJ)V", lat, lon, radius, (jlong) floor);
    }
    callback(env, thiz, "onRawEstimatePositionUpdate", "(DD)V", lat, lon);
    if (fromFingerprint)
        callback(env, thiz, "onColorDotPositionUpdate", "(DDDJIIIILjava/lang/String;)V", lat, lon, radius, (jlong) floor,
                 (jint) 0, (jint) 200, (jint) 0, (jint) 255, (*env)->NewStringUTF(env, "prism"));

    /* snap to the nearest edge of the floor, GPS excepted (it is outdoors) */
    double bestDist = 1e12, slat = lat, slon = lon;
    int edges = 0;
    jclass eepClass = (*env)->FindClass(env, PKG "EstimatedEdgePosition");
    jmethodID eepCtor = (*env)->GetMethodID(env, eepClass, "<init>", "(DD)V");
    jobjectArray eeps = (*env)->NewObjectArray(env, az.edgeCount, eepClass, NULL);
    int eepCount = 0;
    for (int i = 0; kind != FIX_GPS && i < az.edgeCount; i++) {
        node_t *a = findNode(az.edges[i].a), *b = findNode(az.edges[i].b);
        if (!a || !b || az.edges[i].floor != floor) continue;
        double plat, plon, dist = project(lat, lon, a, b, &plat, &plon);
        edges++;
        if (dist <= az.edgeThreshold + radius) {
            jobject eep = (*env)->NewObject(env, eepClass, eepCtor, plat, plon);
            (*env)->SetObjectArrayElement(env, eeps, eepCount++, eep);
            (*env)->DeleteLocalRef(env, eep);
        }
        if (dist < bestDist) { bestDist = dist; slat = plat; slon = plon; }
    }
    jobjectArray list = (*env)->NewObjectArray(env, eepCount, eepClass, NULL);
    for (int i = 0; i < eepCount; i++) {
        jobject eep = (*env)->GetObjectArrayElement(env, eeps, i);
        (*env)->SetObjectArrayElement(env, list, i, eep);
        (*env)->DeleteLocalRef(env, eep);
    }
    callback(env, thiz, "onEstimatedEdgePositionsUpdate", "([L" PKG "EstimatedEdgePosition;)V", list);
    if (edges > 0 && bestDist > az.maxDistance) {
        callback(env, thiz, "onStrayedTooFarFromRoute", "()V");
        return;
    }

    if (floor != az.floor) {
        az.floor = floor;
        callback(env, thiz, "onFloorDiagInfo", "(J[L" PKG "BeaconSpec;[L" PKG "Edge;)V", (jlong) floor,
                 beaconSpecs(env, floor), graphEdges(env, floor));
    }
    az.lat = slat; az.lon = slon; az.radius = radius;
    callback(env, thiz, "onCompassUpdate", "(D)V", (jdouble) az.heading);
    callback(env, thiz, "onBluedotPositionUpdate", "(DDFFJ)V", slat, slon, (jfloat) confidence, (jfloat) radius, (jlong) floor);
}

JNIEXPORT void FN(initAlgorithm)(JNIEnv *env, jobject thiz) { az.initialized = 1; }

JNIEXPORT void FN(resetAlgorithm)(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < az.beaconCount; i++) az.beacons[i].heard = 0;
    memset(az.fixes, 0, sizeof az.fixes);
    az.floor = -1; az.accCount = 0; az.motion = 0;
}

JNIEXPORT void FN(deInitAlgorithm)(JNIEnv *env, jobject thiz) {
    FN(resetAlgorithm)(env, thiz);
    az.initialized = 0;
}

JNIEXPORT jint FN(getMotionType)(JNIEnv *env, jobject thiz) { return az.motion; }

JNIEXPORT void FN(testLog)(JNIEnv *env, jobject thiz) {
    callback(env, thiz, "onSendLogString", "(Ljava/lang/String;)V", FN(toStringDynamicValues)(env, thiz));
}

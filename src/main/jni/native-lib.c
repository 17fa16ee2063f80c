/* native-lib: the API key comes from this machine's setting MEDRICS_API_KEY (an environment variable), never a literal. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_tr_gov_dalrolix_manisasehirhastanesi_activities_MainActivity_getAPIKey(JNIEnv *env, jobject thiz) {
    const char *key = getenv("MEDRICS_API_KEY");
    return (*env)->NewStringUTF(env, key != NULL ? key : "");
}

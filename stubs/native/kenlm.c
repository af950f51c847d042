/*
 * Stand-in for the native kenlm library of the first commit (the character language model and the
 * beam search over recognition candidates). No language model ships with the app, so loadModel
 * loads nothing and the search keeps, for each character, its best-scored candidate (the highest
 * score; the first one on a tie).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int count;
    int capacity;
    int *best;
} Search;

JNIEXPORT jint JNICALL Java_com_brivorio_lm_KenLM_loadModel(JNIEnv *env, jclass cls, jstring path)
{
    return -1;
}

JNIEXPORT jlong JNICALL Java_com_brivorio_lm_BeamSearch_createBeamSearch(JNIEnv *env, jclass cls, jint beamSize,
        jfloat pruneThreshold)
{
    Search *search = calloc(1, sizeof(Search));
    return (jlong) (intptr_t) search;
}

JNIEXPORT void JNICALL Java_com_brivorio_lm_BeamSearch_deleteBeamSearch(JNIEnv *env, jclass cls, jlong handle)
{
    Search *search = (Search *) (intptr_t) handle;
    if (search == NULL)
        return;
    free(search->best);
    free(search);
}

JNIEXPORT void JNICALL Java_com_brivorio_lm_BeamSearch_addChar(JNIEnv *env, jclass cls, jlong handle, jstring glyphs,
        jfloatArray scores)
{
    Search *search = (Search *) (intptr_t) handle;
    jsize n = scores == NULL ? 0 : (*env)->GetArrayLength(env, scores);
    int best = 0;
    if (n > 0) {
        jfloat *values = (*env)->GetFloatArrayElements(env, scores, NULL);
        for (jsize i = 1; i < n; i++)
            if (values[i] > values[best])
                best = i;
        (*env)->ReleaseFloatArrayElements(env, scores, values, JNI_ABORT);
    }
    if (search->count == search->capacity) {
        search->capacity = search->capacity == 0 ? 16 : 2 * search->capacity;
        search->best = realloc(search->best, search->capacity * sizeof(int));
    }
    search->best[search->count++] = best;
}

JNIEXPORT jintArray JNICALL Java_com_brivorio_lm_BeamSearch_beamSearch(JNIEnv *env, jclass cls, jlong handle)
{
    Search *search = (Search *) (intptr_t) handle;
    jintArray result = (*env)->NewIntArray(env, search->count);
    if (result != NULL && search->count > 0)
        (*env)->SetIntArrayRegion(env, result, 0, search->count, (const jint *) search->best);
    return result;
}

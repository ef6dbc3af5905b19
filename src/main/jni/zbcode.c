/* JNI glue of JzInt.encodeBarcode over zint (libzint-dev): encodes a text as JzintSymbol asks and
 * returns zint's RGB bitmap as a BitmapResult, or null when zint refuses the text. */
#include <jni.h>
#include <string.h>
#include <zint.h>

JNIEXPORT jobject JNICALL Java_com_prideza_jzint_JzInt_encodeBarcode(JNIEnv *env, jclass cls, jobject symbol, jstring barcodeText) {
    jclass symbolClass = (*env)->GetObjectClass(env, symbol);
    struct zint_symbol *zsym = ZBarcode_Create();
    if (zsym == NULL) {
        return NULL;
    }
    zsym->symbology = (*env)->GetIntField(env, symbol, (*env)->GetFieldID(env, symbolClass, "symbology", "I"));
    zsym->show_hrt = (*env)->GetIntField(env, symbol, (*env)->GetFieldID(env, symbolClass, "show_hrt", "I"));
    jint height = (*env)->GetIntField(env, symbol, (*env)->GetFieldID(env, symbolClass, "height", "I"));
    if (height > 0) {
        zsym->height = (float) height;
    }
    jbyteArray fgcolour = (*env)->GetObjectField(env, symbol, (*env)->GetFieldID(env, symbolClass, "fgcolour", "[B"));
    if (fgcolour != NULL) {
        jsize length = (*env)->GetArrayLength(env, fgcolour);
        if (length > (jsize) sizeof(zsym->fgcolour) - 1) {
            length = sizeof(zsym->fgcolour) - 1;
        }
        (*env)->GetByteArrayRegion(env, fgcolour, 0, length, (jbyte *) zsym->fgcolour);
        zsym->fgcolour[length] = '\0';
    }

    const char *text = (*env)->GetStringUTFChars(env, barcodeText, NULL);
    int error = ZBarcode_Encode_and_Buffer(zsym, (const unsigned char *) text, (int) strlen(text), 0);
    (*env)->ReleaseStringUTFChars(env, barcodeText, text);

    jobject result = NULL;
    if (error < ZINT_ERROR) {
        jsize size = zsym->bitmap_width * zsym->bitmap_height * 3;
        jbyteArray pixels = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, pixels, 0, size, (const jbyte *) zsym->bitmap);
        jclass resultClass = (*env)->FindClass(env, "com/prideza/jzint/BitmapResult");
        jmethodID constructor = (*env)->GetMethodID(env, resultClass, "<init>", "(II[B)V");
        result = (*env)->NewObject(env, resultClass, constructor, zsym->bitmap_width, zsym->bitmap_height, pixels);
    }
    ZBarcode_Delete(zsym);
    return result;
}

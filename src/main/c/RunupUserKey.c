/*
 * Native signer of com.milelix.login.RunupUserKey (library "RunupUserKey").
 *   getRunupKey(id, s)                      = lowercase hex MD5 of s + id
 *   getQRURLKey(id, s)                      = lowercase hex MD5 of id + s
 *   getRunupURLKey(id, s, cooperKey, k, ts) = lowercase hex HMAC-MD5 of s + ts under k
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

static jstring to_hex(JNIEnv *env, const unsigned char *d, unsigned int n)
{
	char out[2 * EVP_MAX_MD_SIZE + 1];
	for (unsigned int i = 0; i < n; i++)
		sprintf(out + 2 * i, "%02x", d[i]);
	out[2 * n] = '\0';
	return (*env)->NewStringUTF(env, out);
}

static jstring md5_of_pair(JNIEnv *env, jstring first, jstring second)
{
	const char *a = (*env)->GetStringUTFChars(env, first, NULL);
	const char *b = (*env)->GetStringUTFChars(env, second, NULL);
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	EVP_DigestInit_ex(ctx, EVP_md5(), NULL);
	EVP_DigestUpdate(ctx, a, strlen(a));
	EVP_DigestUpdate(ctx, b, strlen(b));
	EVP_DigestFinal_ex(ctx, md, &n);
	EVP_MD_CTX_free(ctx);
	(*env)->ReleaseStringUTFChars(env, first, a);
	(*env)->ReleaseStringUTFChars(env, second, b);
	return to_hex(env, md, n);
}

JNIEXPORT jstring JNICALL Java_com_milelix_login_RunupUserKey_getRunupKey(JNIEnv *env, jobject self, jstring id, jstring s)
{
	return md5_of_pair(env, s, id);
}

JNIEXPORT jstring JNICALL Java_com_milelix_login_RunupUserKey_getQRURLKey(JNIEnv *env, jobject self, jstring id, jstring s)
{
	return md5_of_pair(env, id, s);
}

JNIEXPORT jstring JNICALL Java_com_milelix_login_RunupUserKey_getRunupURLKey(JNIEnv *env, jobject self, jstring id, jstring s,
		jstring cooperKey, jbyteArray key, jlong ts)
{
	const char *text = (*env)->GetStringUTFChars(env, s, NULL);
	jsize klen = key == NULL ? 0 : (*env)->GetArrayLength(env, key);
	jbyte *k = key == NULL ? NULL : (*env)->GetByteArrayElements(env, key, NULL);
	size_t len = strlen(text);
	char *msg = malloc(len + 32);
	snprintf(msg, len + 32, "%s%lld", text, (long long) ts);
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;
	HMAC(EVP_md5(), k == NULL ? "" : (const void *) k, klen, (const unsigned char *) msg, strlen(msg), md, &n);
	free(msg);
	if (k != NULL)
		(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	(*env)->ReleaseStringUTFChars(env, s, text);
	return to_hex(env, md, n);
}

/*
 * Stand-in for the ACE (SecurID) agent library "acejni" that AceAuthentication loads. Instead of
 * asking an ACE server it accepts a user whose "username passcode" line is in
 * stubs/acejni/ace_users.txt (relative to the working directory): 0 accepted, 1 refused.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_COM_sylelio_stmtservlets_AceAuthentication_authenticate(
    JNIEnv *env, jobject self, jstring jUsername, jstring jPassword)
{
    char szUser[256], szPass[256];
    int nResult = 1;
    if (jUsername == NULL || jPassword == NULL)
        return 1;
    const char *szUsername = (*env)->GetStringUTFChars(env, jUsername, NULL);
    const char *szPassword = (*env)->GetStringUTFChars(env, jPassword, NULL);
    FILE *f = fopen("stubs/acejni/ace_users.txt", "r");
    while (f != NULL && fscanf(f, "%255s %255s", szUser, szPass) == 2)
        if (strcmp(szUser, szUsername) == 0 && strcmp(szPass, szPassword) == 0)
            nResult = 0;
    if (f != NULL)
        fclose(f);
    (*env)->ReleaseStringUTFChars(env, jUsername, szUsername);
    (*env)->ReleaseStringUTFChars(env, jPassword, szPassword);
    return nResult;
}

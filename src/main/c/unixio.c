/*
 * JNI side of org.zaldalor.modem.UnixIO: plain Unix file I/O and ioctl calls on a device.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <sys/ioctl.h>
#include <unistd.h>

/* flag constants of UnixIO */
#define UIO_ACCMODE 3
#define UIO_APPEND  8
#define UIO_CREAT   512
#define UIO_TRUNC   1024

JNIEXPORT jint JNICALL Java_org_zaldalor_modem_UnixIO_open(JNIEnv *env, jclass cls, jstring path, jint flags) {
  int oflags = flags & UIO_ACCMODE;   /* O_RDONLY, O_WRONLY and O_RDWR have the same values */
  if (flags & UIO_APPEND) oflags |= O_APPEND;
  if (flags & UIO_CREAT) oflags |= O_CREAT;
  if (flags & UIO_TRUNC) oflags |= O_TRUNC;
  const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
  if (cpath == NULL) return -1;
  int fd = open(cpath, oflags | O_NOCTTY, 0644);
  (*env)->ReleaseStringUTFChars(env, path, cpath);
  return fd;
}

JNIEXPORT jbyteArray JNICALL Java_org_zaldalor_modem_UnixIO_read(JNIEnv *env, jclass cls, jint fd, jint count) {
  if (count <= 0) return NULL;
  jbyte *buf = malloc(count);
  if (buf == NULL) return NULL;
  ssize_t n = read(fd, buf, count);
  jbyteArray rv = NULL;
  if (n > 0) {
    rv = (*env)->NewByteArray(env, n);
    if (rv != NULL) (*env)->SetByteArrayRegion(env, rv, 0, n, buf);
  }
  free(buf);
  return rv;
}

JNIEXPORT jint JNICALL Java_org_zaldalor_modem_UnixIO_write(JNIEnv *env, jclass cls, jint fd, jbyteArray buf) {
  jsize len = (*env)->GetArrayLength(env, buf);
  jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
  if (data == NULL) return -1;
  jsize done = 0;
  while (done < len) {
    ssize_t n = write(fd, data + done, len - done);
    if (n <= 0) break;
    done += n;
  }
  (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
  return (done == 0 && len > 0) ? -1 : done;
}

JNIEXPORT void JNICALL Java_org_zaldalor_modem_UnixIO_ioctl_1vl(JNIEnv *env, jclass cls, jint fd, jlong request) {
  ioctl(fd, (unsigned long) request);
}

JNIEXPORT void JNICALL Java_org_zaldalor_modem_UnixIO_ioctl_1vli(JNIEnv *env, jclass cls, jint fd, jlong request, jint arg) {
  ioctl(fd, (unsigned long) request, (int) arg);
}

JNIEXPORT void JNICALL Java_org_zaldalor_modem_UnixIO_ioctl_1vll(JNIEnv *env, jclass cls, jint fd, jlong request, jlong arg) {
  ioctl(fd, (unsigned long) request, (long) arg);
}

JNIEXPORT jint JNICALL Java_org_zaldalor_modem_UnixIO_ioctl_1il(JNIEnv *env, jclass cls, jint fd, jlong request) {
  int v = 0;
  ioctl(fd, (unsigned long) request, &v);
  return v;
}

JNIEXPORT jlong JNICALL Java_org_zaldalor_modem_UnixIO_ioctl_1ll(JNIEnv *env, jclass cls, jint fd, jlong request) {
  long v = 0;
  ioctl(fd, (unsigned long) request, &v);
  return v;
}

JNIEXPORT jint JNICALL Java_org_zaldalor_modem_UnixIO_close(JNIEnv *env, jclass cls, jint fd) {
  return close(fd);
}

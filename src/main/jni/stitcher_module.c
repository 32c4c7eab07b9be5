/* The join of the two shots: each pixel of the second becomes first * (255 - w) / 255 + second * w / 255
   per channel, w the mask (maskSize x maskSize bytes, the second shot's weight) scaled to the picture. */
#include <jni.h>

JNIEXPORT void JNICALL Java_br_cloneme_PhotoHandlerFullStitchJavaCV_stitch(JNIEnv *env, jclass cls,
		jintArray firstArray, jintArray secondArray, jint width, jint height, jbyteArray maskArray, jint maskSize)
{
	jint *first = (*env)->GetIntArrayElements(env, firstArray, NULL);
	jint *second = (*env)->GetIntArrayElements(env, secondArray, NULL);
	jbyte *mask = (*env)->GetByteArrayElements(env, maskArray, NULL);
	long x, y;
	int shift;

	for (y = 0; y < height; y++) {
		jbyte *maskRow = mask + y * maskSize / height * maskSize;
		for (x = 0; x < width; x++) {
			unsigned int w = (unsigned char) maskRow[x * maskSize / width];
			unsigned int a = (unsigned int) first[y * width + x];
			unsigned int b = (unsigned int) second[y * width + x];
			unsigned int joined = 0xff000000u;
			for (shift = 0; shift < 24; shift += 8)
				joined |= ((((a >> shift) & 0xff) * (255 - w) + ((b >> shift) & 0xff) * w) / 255) << shift;
			second[y * width + x] = (jint) joined;
		}
	}

	(*env)->ReleaseIntArrayElements(env, firstArray, first, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, secondArray, second, 0);
	(*env)->ReleaseByteArrayElements(env, maskArray, mask, JNI_ABORT);
}

/*
 * Stand-in for libffmpeg.so, the codec library that com.pelvono.plasma.PendantJNI loads before
 * libpendant.so (pendant.c). The app calls nothing in it, so it is empty: it only has to load.
 */

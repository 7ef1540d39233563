// Stand-in for OpenCV's Java library (libopencv_java3), which ScanActivity loads by this name.
// It is linked with --no-as-needed against Debian's libopencv_imgproc and libopencv_core, so
// loading it loads OpenCV itself; libScanner then uses those libraries.
extern "C" __attribute__((visibility("default"))) int opencv_java3_shim() {
    return 1;
}

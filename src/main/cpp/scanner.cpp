// libScanner: the project's own native scanner library, behind the native methods of
// com.scanlibrary.ScanActivity (corner detection, perspective crop and the three filters).
//
// No Android NDK is used: Bitmaps are read and made only through JNI calls to
// android.graphics.Bitmap's own Java methods (getWidth, getHeight, getPixels, createBitmap),
// so the library works on a device and on the JVM under Robolectric alike. Pixels travel as
// ARGB ints; on a little-endian machine the bytes of each int are B,G,R,A, so the int[] data is
// used directly as a CV_8UC4 BGRA Mat.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <vector>

namespace {

// Copies the bitmap's pixels into a BGRA Mat. Returns an empty Mat if a Java exception is pending.
cv::Mat toMat(JNIEnv* env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    jint w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    if (env->ExceptionCheck()) return cv::Mat();
    jint h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    if (env->ExceptionCheck() || w <= 0 || h <= 0) return cv::Mat();
    jintArray px = env->NewIntArray(w * h);
    if (px == nullptr) return cv::Mat();
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"),
                        px, 0, w, 0, 0, w, h);
    if (env->ExceptionCheck()) return cv::Mat();
    cv::Mat mat(h, w, CV_8UC4);
    env->GetIntArrayRegion(px, 0, w * h, reinterpret_cast<jint*>(mat.data));
    env->DeleteLocalRef(px);
    return mat;
}

// Makes an ARGB_8888 Bitmap from a BGRA Mat, forcing the alpha to 255.
jobject toBitmap(JNIEnv* env, cv::Mat bgra) {
    if (!bgra.isContinuous()) bgra = bgra.clone();
    cv::bitwise_or(bgra, cv::Scalar(0, 0, 0, 255), bgra);
    jint n = bgra.cols * bgra.rows;
    jintArray px = env->NewIntArray(n);
    if (px == nullptr) return nullptr;
    env->SetIntArrayRegion(px, 0, n, reinterpret_cast<const jint*>(bgra.data));
    jclass bitmapCls = env->FindClass("android/graphics/Bitmap");
    jclass configCls = env->FindClass("android/graphics/Bitmap$Config");
    if (bitmapCls == nullptr || configCls == nullptr) return nullptr;
    jobject argb8888 = env->GetStaticObjectField(
        configCls, env->GetStaticFieldID(configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = env->GetStaticMethodID(
        bitmapCls, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return env->CallStaticObjectMethod(bitmapCls, create, px, bgra.cols, bgra.rows, argb8888);
}

// Turns an OpenCV failure into a Java RuntimeException instead of crashing the VM.
template <typename F>
auto guarded(JNIEnv* env, F f) -> decltype(f()) {
    try {
        return f();
    } catch (const std::exception& e) {
        if (!env->ExceptionCheck())
            env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
        return {};
    }
}

// Whether every corner lies on the image border: that is the picture's own frame (what a
// threshold gives when the background is the lighter side), not a document.
bool isFrame(const std::vector<cv::Point>& quad, cv::Size size) {
    return std::all_of(quad.begin(), quad.end(), [size](const cv::Point& p) {
        return p.x <= 2 || p.y <= 2 || p.x >= size.width - 3 || p.y >= size.height - 3;
    });
}

// Largest convex four-cornered contour in a binary image, or an empty vector.
std::vector<cv::Point> largestQuad(const cv::Mat& binary, double minArea) {
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(binary, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
    std::vector<cv::Point> best;
    double bestArea = minArea;
    for (const auto& c : contours) {
        std::vector<cv::Point> approx;
        cv::approxPolyDP(c, approx, 0.02 * cv::arcLength(c, true), true);
        double area = std::fabs(cv::contourArea(approx));
        if (approx.size() == 4 && area > bestArea && cv::isContourConvex(approx) &&
            !isFrame(approx, binary.size())) {
            bestArea = area;
            best = approx;
        }
    }
    return best;
}

cv::Mat toGray(const cv::Mat& bgra) {
    cv::Mat gray;
    cv::cvtColor(bgra, gray, cv::COLOR_BGRA2GRAY);
    return gray;
}

}  // namespace

extern "C" {

// float[8]: x of top-left, top-right, bottom-left, bottom-right, then their y values, in the
// bitmap's pixels. If no document is found, the full outline (0,0) (w,0) (0,h) (w,h) is returned,
// which is what the Java side falls back to anyway.
JNIEXPORT jfloatArray JNICALL
Java_com_scanlibrary_ScanActivity_getPoints(JNIEnv* env, jobject, jobject bitmap) {
    return guarded(env, [&]() -> jfloatArray {
        cv::Mat src = toMat(env, bitmap);
        if (src.empty()) return nullptr;
        float w = src.cols, h = src.rows;
        std::vector<cv::Point2f> corners = {{0, 0}, {w, 0}, {0, h}, {w, h}};

        // Work on a copy at most 800 px across, then scale the corners back.
        double scale = std::min(1.0, 800.0 / std::max(src.cols, src.rows));
        cv::Mat gray = toGray(src);
        if (scale < 1.0) cv::resize(gray, gray, cv::Size(), scale, scale, cv::INTER_AREA);
        cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
        double minArea = 0.05 * gray.total();

        cv::Mat edges, thresh;
        cv::Canny(gray, edges, 30, 90);
        cv::dilate(edges, edges, cv::Mat(), cv::Point(-1, -1), 1);
        cv::threshold(gray, thresh, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
        std::vector<cv::Point> quad = largestQuad(thresh, minArea);
        std::vector<cv::Point> fromEdges = largestQuad(edges, minArea);
        if (quad.empty() || (!fromEdges.empty() &&
                             cv::contourArea(fromEdges) > 1.2 * cv::contourArea(quad)))
            quad = fromEdges;

        if (!quad.empty()) {
            // A convex quad's corners in clockwise order (y points down) are TL, TR, BR, BL;
            // start the walk at the corner with the smallest x+y, which is the top-left.
            if (cv::contourArea(quad, true) < 0) std::reverse(quad.begin(), quad.end());
            auto sum = [&quad](int i) { return quad[i % 4].x + quad[i % 4].y; };
            int s = 0;
            for (int i = 1; i < 4; i++)
                if (sum(i) < sum(s)) s = i;
            cv::Point tl = quad[s], tr = quad[(s + 1) % 4], br = quad[(s + 2) % 4], bl = quad[(s + 3) % 4];
            // Corners within 2 working pixels of a border go onto it, so a page that fills the
            // picture gives the full outline (0..w, 0..h) like the Java fallback.
            auto snap = [scale](int v, int last, float full) {
                return v <= 2 ? 0.f : v >= last - 2 ? full : std::min(full, float(v / scale));
            };
            corners.clear();
            for (const cv::Point& p : {tl, tr, bl, br})
                corners.emplace_back(snap(p.x, gray.cols - 1, w), snap(p.y, gray.rows - 1, h));
        }

        jfloat out[8];
        for (int i = 0; i < 4; i++) {
            out[i] = corners[i].x;
            out[i + 4] = corners[i].y;
        }
        jfloatArray result = env->NewFloatArray(8);
        if (result != nullptr) env->SetFloatArrayRegion(result, 0, 8, out);
        return result;
    });
}

// Warps the quadrilateral top-left (x1,y1), top-right (x2,y2), bottom-left (x3,y3),
// bottom-right (x4,y4) to an upright rectangle sized by the longer of each pair of opposite edges.
JNIEXPORT jobject JNICALL
Java_com_scanlibrary_ScanActivity_getScannedBitmap(JNIEnv* env, jobject, jobject bitmap,
                                                   jfloat x1, jfloat y1, jfloat x2, jfloat y2,
                                                   jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    return guarded(env, [&]() -> jobject {
        cv::Mat src = toMat(env, bitmap);
        if (src.empty()) return nullptr;
        cv::Point2f tl(x1, y1), tr(x2, y2), bl(x3, y3), br(x4, y4);
        auto len = [](cv::Point2f a, cv::Point2f b) { return std::hypot(a.x - b.x, a.y - b.y); };
        int w = std::max(1, (int)std::lround(std::max(len(tl, tr), len(bl, br))));
        int h = std::max(1, (int)std::lround(std::max(len(tl, bl), len(tr, br))));
        cv::Point2f from[] = {tl, tr, bl, br};
        cv::Point2f to[] = {{0, 0}, {(float)w, 0}, {0, (float)h}, {(float)w, (float)h}};
        cv::Mat dst;
        cv::warpPerspective(src, dst, cv::getPerspectiveTransform(from, to), cv::Size(w, h),
                            cv::INTER_LINEAR, cv::BORDER_REPLICATE);
        return toBitmap(env, dst);
    });
}

JNIEXPORT jobject JNICALL
Java_com_scanlibrary_ScanActivity_getGrayBitmap(JNIEnv* env, jobject, jobject bitmap) {
    return guarded(env, [&]() -> jobject {
        cv::Mat src = toMat(env, bitmap);
        if (src.empty()) return nullptr;
        cv::Mat dst;
        cv::cvtColor(toGray(src), dst, cv::COLOR_GRAY2BGRA);
        return toBitmap(env, dst);
    });
}

// Raised contrast with lowered brightness: paper goes white, ink goes dark, colours stay.
JNIEXPORT jobject JNICALL
Java_com_scanlibrary_ScanActivity_getMagicColorBitmap(JNIEnv* env, jobject, jobject bitmap) {
    return guarded(env, [&]() -> jobject {
        cv::Mat src = toMat(env, bitmap);
        if (src.empty()) return nullptr;
        cv::Mat dst;
        src.convertTo(dst, -1, 1.9, -80);  // saturating, per channel; alpha is reset to 255 after
        return toBitmap(env, dst);
    });
}

// Black and white by a local mean threshold: every pixel is pure black or pure white.
JNIEXPORT jobject JNICALL
Java_com_scanlibrary_ScanActivity_getBWBitmap(JNIEnv* env, jobject, jobject bitmap) {
    return guarded(env, [&]() -> jobject {
        cv::Mat src = toMat(env, bitmap);
        if (src.empty()) return nullptr;
        cv::Mat bw, dst;
        cv::adaptiveThreshold(toGray(src), bw, 255, cv::ADAPTIVE_THRESH_MEAN_C,
                              cv::THRESH_BINARY, 15, 15);
        cv::cvtColor(bw, dst, cv::COLOR_GRAY2BGRA);
        return toBitmap(env, dst);
    });
}

}  // extern "C"

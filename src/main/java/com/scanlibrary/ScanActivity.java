/*
 * Lets the user crop a photo to a four-cornered region, apply a filter, rotate it, and then writes
 * the result back over the input file. Flipper page 0 shows the source scaled into its frame with
 * a polygon whose corners come from native edge detection, or from the image corners when
 * detection fails. The scan button maps those corners onto the full-size bitmap and runs the
 * native scan routine in the background. Page 1 shows the cropped scan or a filtered copy, and its
 * 100x100 filter thumbnails are rebuilt after each change. Every working bitmap is mirrored to a
 * JPEG in the app's temp directory, and the paths to those files survive recreation through the
 * saved state. Done or Next saves the chosen bitmap to the source path, sets the result, deletes
 * the temp files and finishes.
 */
package com.scanlibrary;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.libharu.PdfDocument;
import org.libharu.PdfPage;

import document.pdf.maker.R;
import scanner.camera.document.Analytics;
import scanner.camera.document.BaseActivity;
import scanner.camera.document.Utils;
import scanner.camera.document.view.PolygonView;

public class ScanActivity extends BaseActivity{

    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("Scanner");
    }

    private PolygonView polygonView;
    private ImageView sourceImageView;
    private FrameLayout sourceFrame;
    private ImageView scannedImageView;
    private Button scanButton, fullSelect;
    /**
     * Full-size source bitmap. It is downsized by getScaledBitmap when larger than the limit, and
     * it is replaced, not edited, when rotated on page 0.
     */
    private Bitmap original;
    private View originalButton, magicColorButton, grayModeButton, bwButton;
    private Button doneButton, nextButton;
    /**
     * Temp JPEG paths for, in order, the rotated source, the filtered result and the cropped scan.
     * Each path is created on its first save and reused after that, and each one is restored in
     * onCreate when it is non-empty.
     */
    private String scannedFilePath, transformedFilePath, internediateScanPath;
    /**
     * In-memory forms of the cropped scan and the filtered result. mTransformed takes precedence
     * over the scan when the result is returned.
     */
    private Bitmap mIntermediateScanBitmap, mTransformed;
    /**
     * Child 0 is the crop page with the polygon; child 1 is the result page with the filters.
     */
    ViewFlipper mFlipper;
    /**
     * The input file path from the "file" extra. returnResult also overwrites this same file with
     * the final JPEG.
     */
    private String mSourcePath;
    public Analytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_scanner);
        // Only non-empty paths are ever put into the bundle, so a missing key here leaves the
        // field null.
        if (savedInstanceState != null){
            scannedFilePath = savedInstanceState.getString("scanned");
            transformedFilePath = savedInstanceState.getString("transformed");
            internediateScanPath = savedInstanceState.getString("finalscan");
        }
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The rotate cases break and fall through to the super call; only home returns true
        // directly.
        switch (item.getItemId()){
            case android.R.id.home:
                if (mFlipper.getDisplayedChild() == 0){
                    finish();
                }else {
                    // Leaving page 1 throws away the crop and any filter: the paths are cleared so
                    // a later save-state does not restore them, and the bitmaps are recycled. This
                    // is the same reset that onBackPressed does.
                    mFlipper.setDisplayedChild(0);
                    transformedFilePath = null;
                    if (mTransformed != null && !mTransformed.isRecycled()){
                        mTransformed.recycle();
                        mTransformed = null;
                    }
                    internediateScanPath = null;
                    if (mIntermediateScanBitmap != null && !mIntermediateScanBitmap.isRecycled()){
                        mIntermediateScanBitmap.recycle();
                        mIntermediateScanBitmap = null;
                    }
                }
                return true;

            case R.id.menu_rotate_left:
                if (analytics != null){
                    analytics.logEvent("ROTATE", new Bundle());
                }
                new RotateLeftTask().execute();
                break;

            case R.id.menu_rotate_right:
                if (analytics != null){
                    analytics.logEvent("ROTATE", new Bundle());
                }
                new RotateRightTask().execute();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The rotate menu is inflated only when the loaded layout contains a scan button.
        if (findViewById(R.id.scanButton) != null){
            getMenuInflater().inflate(R.menu.menu_rotate, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // On page 1, back returns to the crop page instead of closing the screen. The cleared
        // paths make the next crop save to a new random file name.
        if (mFlipper.getDisplayedChild() == 0){
            super.onBackPressed();
        }else {
            mFlipper.setDisplayedChild(0);
            transformedFilePath = null;
            if (mTransformed != null && !mTransformed.isRecycled()){
                mTransformed.recycle();
                mTransformed = null;
            }
            internediateScanPath = null;
            if (mIntermediateScanBitmap != null && !mIntermediateScanBitmap.isRecycled()){
                mIntermediateScanBitmap.recycle();
                mIntermediateScanBitmap = null;
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TextUtils.isEmpty treats null and "" alike, so only paths that have been written are
        // saved.
        if (!TextUtils.isEmpty(scannedFilePath)) {
            outState.putString("scanned", scannedFilePath);
        }
        if (!TextUtils.isEmpty(transformedFilePath)) {
            outState.putString("transformed", transformedFilePath);
        }
        if (!TextUtils.isEmpty(internediateScanPath)) {
            outState.putString("finalscan", internediateScanPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        // The source path must be read before the post below runs, because getBitmap decodes from
        // it.
        mSourcePath = getFile();
        analytics = Analytics.Companion.getInstance(ScanActivity.this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // The bitmap work is posted to the frame so that it runs on the UI thread after the
        // current layout pass, when the frame's width and height used by setBitmap are normally
        // known.
        sourceFrame.post(new Runnable() {
            @Override
            public void run() {

                // scannedFilePath is set only by a rotation on page 0. When it is set, the rotated
                // copy is decoded instead of the untouched source file.
                if (TextUtils.isEmpty(scannedFilePath)) {
                    original = getBitmap();
                }else {
                    original = BitmapFactory.decodeFile(scannedFilePath);
                }

                // A null bitmap means the source could not be decoded, so the screen closes with
                // no result.
                if (original != null) {
                    setBitmap(original);
                    Utils.Companion.log("scanned : " + scannedFilePath);
                    Utils.Companion.log("transformed : " + transformedFilePath);
                    Utils.Companion.log("finalscan : " + internediateScanPath);
                    // The cropped scan is decoded first because both the page 1 display and
                    // EffectsPreviewGenerator read mIntermediateScanBitmap.
                    if (!TextUtils.isEmpty(internediateScanPath)){
                        mIntermediateScanBitmap = BitmapFactory.decodeFile(internediateScanPath);
                    }
                    // A saved filter result wins over the plain scan. When neither path is set,
                    // the flipper stays on page 0.
                    if (!TextUtils.isEmpty(transformedFilePath)){
                        mFlipper.setDisplayedChild(1);
                        mTransformed = BitmapFactory.decodeFile(transformedFilePath);
                        scannedImageView.setImageBitmap(mTransformed);
                    }else if (!TextUtils.isEmpty(internediateScanPath)){
                        mFlipper.setDisplayedChild(1);
                        scannedImageView.setImageBitmap(mIntermediateScanBitmap);
                    }
                    new EffectsPreviewGenerator().execute();
                }else {
                    finish();
                }
            }
        });
    }

    void initViews() {
        mFlipper = (ViewFlipper)findViewById(R.id.flipper);
        mFlipper.setDisplayedChild(0);
        sourceImageView = (ImageView) findViewById(R.id.sourceImageView);
        scanButton = (Button) findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new ScanButtonClickListener());
        fullSelect = (Button) findViewById(R.id.fullSelect);
        fullSelect.setOnClickListener(new FullSelectClickListener());
        sourceFrame = (FrameLayout) findViewById(R.id.sourceFrame);
        polygonView = (PolygonView) findViewById(R.id.polygonView);
        scannedImageView = (ImageView) findViewById(R.id.scannedImage);
        originalButton = findViewById(R.id.original);
        originalButton.setOnClickListener(new OriginalButtonClickListener());
        magicColorButton = findViewById(R.id.magicColor);
        magicColorButton.setOnClickListener(new MagicColorButtonClickListener());
        grayModeButton = findViewById(R.id.grayMode);
        grayModeButton.setOnClickListener(new GrayButtonClickListener());
        bwButton = findViewById(R.id.BWMode);
        bwButton.setOnClickListener(new BWButtonClickListener());
        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new DoneButtonClickListener());
        nextButton = (Button) findViewById(R.id.nextScanButton);
        nextButton.setOnClickListener(new NextButtonClickListener());

        // The Next button is shown only when the caller passed a continue_scan value other than
        // -1.
        if (getIntent().getIntExtra("continue_scan", -1) != -1){
            nextButton.setVisibility(View.VISIBLE);
        }else {
            nextButton.setVisibility(View.GONE);
        }
    }

    private Map<Integer, PointF> getEdgePoints(Bitmap tempBitmap) {
        // Edge points that the polygon view cannot turn into a valid shape are replaced by the
        // four image corners.
        List<PointF> pointFs = getContourEdgePoints(tempBitmap);
        Map<Integer, PointF> orderedPoints = orderedValidEdgePoints(tempBitmap, pointFs);
        Utils.Companion.log("size : " + orderedPoints.size());
        return orderedPoints;
    }

    private List<PointF> getContourEdgePoints(Bitmap tempBitmap) {
        // The native result is read as four x values followed by four y values. For example,
        // {10,90,10,90, 5,5,80,80} gives the points (10,5), (90,5), (10,80), (90,80).
        float[] points = getPoints(tempBitmap);
        float x1 = points[0];
        float x2 = points[1];
        float x3 = points[2];
        float x4 = points[3];

        float y1 = points[4];
        float y2 = points[5];
        float y3 = points[6];
        float y4 = points[7];

        List<PointF> pointFs = new ArrayList<>();
        pointFs.add(new PointF(x1, y1));
        pointFs.add(new PointF(x2, y2));
        pointFs.add(new PointF(x3, y3));
        pointFs.add(new PointF(x4, y4));
        return pointFs;
    }


    private Map<Integer, PointF> orderedValidEdgePoints(Bitmap tempBitmap, List<PointF> pointFs) {
        // The polygon view puts the detected points into its own keyed order. A shape it rejects
        // is swapped for the full-image outline.
        Map<Integer, PointF> orderedPoints = polygonView.getOrderedPoints(pointFs);
        if (!polygonView.isValidShape(orderedPoints)) {
            orderedPoints = getOutlinePoints(tempBitmap);
        }
        return orderedPoints;
    }

    /**
     * Scales the source to fit the frame, finds or defaults the corners on that scaled copy, and
     * sizes the polygon view to match. The points are therefore in scaled-bitmap coordinates, not
     * full-size ones.
     */
    private boolean setBitmap(Bitmap original) {
        if (original == null) {
            return false;
        }
        // Scale-to-fit keeps the aspect ratio. For example, a 4000x3000 source in a 1000x1000
        // frame has scale min(0.25, 0.33)=0.25 and becomes 1000x750.
        Bitmap scaledBitmap = scaledBitmap(original, sourceFrame.getWidth(), sourceFrame.getHeight());
        sourceImageView.setImageBitmap(scaledBitmap);
        Bitmap tempBitmap = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();
        Map<Integer, PointF> pointFMap = getEdgePoints(tempBitmap);
        // A map of four entries with a null value at key 0–3 still fails this check and falls back
        // to the outline.
        if (pointFMap.size() < 4 || pointFMap.get(0) == null || pointFMap.get(1) == null
                || pointFMap.get(2) == null || pointFMap.get(3) == null) {
            pointFMap = getOutlinePoints(tempBitmap);
        }
        polygonView.setPoints(pointFMap);
        polygonView.setVisibility(View.VISIBLE);
        int padding = (int) getResources().getDimension(R.dimen.scanPadding);
        // The polygon view is sized to the displayed bitmap plus the padding on each side and is
        // centred, like the image. For example, a 1000x750 bitmap with 20 padding gives 1040x790.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + 2 * padding, tempBitmap.getHeight() + 2 * padding);
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
        return true;
    }


    private String getFile(){
        String file = getIntent().getStringExtra("file");
        Utils.Companion.log("file to scan  : " + file);
        return file;
    }


    private Bitmap getBitmap(){
        // decodeFile returns null when the file is missing or cannot be decoded; init then
        // finishes the screen.
        Bitmap phoneBitmap = BitmapFactory.decodeFile(mSourcePath);
        if (phoneBitmap != null){
            phoneBitmap = getScaledBitmap(phoneBitmap);
        }
        return phoneBitmap;
    }

    protected int getPreferenceContent(){
       return getIntent().getIntExtra("selectContent", 0);
    }


    @Override
    public void onTrimMemory(int level) {
        switch (level){
            // The cases share one body with no break; each of these three levels shows the same
            // low-memory dialog.
            case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                new AlertDialog.Builder(ScanActivity.this)
                        .setTitle(R.string.low_memory)
                        .setMessage(R.string.low_memory_message)
                        .create().show();
        }
    }

    /**
     * The corners are keyed 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right. This is the
     * order that getScannedBitmap reads when it builds x1..x4 and y1..y4.
     */
    private Map<Integer, PointF> getOutlinePoints(Bitmap tempBitmap) {
        Map<Integer, PointF> outlinePoints = new HashMap<>();
        outlinePoints.put(0, new PointF(0, 0));
        outlinePoints.put(1, new PointF(tempBitmap.getWidth(), 0));
        outlinePoints.put(2, new PointF(0, tempBitmap.getHeight()));
        outlinePoints.put(3, new PointF(tempBitmap.getWidth(), tempBitmap.getHeight()));
        return outlinePoints;
    }


    public native float[] getPoints(Bitmap image);

    public native Bitmap getScannedBitmap(Bitmap image, float x1, float y1, float x2, float y2,
                                          float x3, float y3, float x4, float y4);

    public native Bitmap getGrayBitmap(Bitmap image);

    public native Bitmap getMagicColorBitmap(Bitmap image);

    public native Bitmap getBWBitmap(Bitmap image);

    /**
     * An empty path creates a new random .jpeg under files/temp. A given path is overwritten in
     * place, which keeps each caller on one file. The path is returned even if the write failed,
     * because the exceptions are only printed.
     */
    private String saveTempBitmap(String path, Bitmap bitmap) {
        File dirFile = new File(getFilesDir(), "temp");
        // mkdir makes only the last folder level; files/temp sits directly under the app's files
        // directory.
        if (!dirFile.exists()){
            dirFile.mkdir();
        }
        File finalfile = null;
        if (TextUtils.isEmpty(path)){
            finalfile = new File(dirFile, UUID.randomUUID().toString() + ".jpeg");
        }else {
            finalfile = new File(path);
        }
        try (FileOutputStream outputStream = new FileOutputStream(finalfile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            Utils.Companion.log("saved temp bitmap : " + finalfile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return finalfile.getAbsolutePath();
    }



    /**
     * The limit is three times the width and height that the PDF library reports for an A4
     * portrait page. The document and page are created only to read those sizes.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        PdfDocument pdfDocument = PdfDocument.createPdf();
        pdfDocument.setCompressionMode(15);
        PdfPage pdfPage = pdfDocument.addPage();
        pdfPage.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT);
        int maxWidth = (int) pdfPage.getWidth() * 3;
        int maxHeight = (int) pdfPage.getHeight() * 3;
        Utils.Companion.log("maxwidth : " + maxWidth + " maxHeight : " + maxHeight);
        Utils.Companion.log("Scan width : " + width + " height : " + height );
        Bitmap scaledBitmap = null;

        // Downsizing happens if either side is over its limit. Scale-to-fit then shrinks both
        // sides by the same factor.
        if (width > maxWidth || height > maxHeight){
            scaledBitmap = scaledBitmap(bitmap, maxWidth, maxHeight);
            Utils.Companion.log("Downsizing the scan...");
        }else {
            Utils.Companion.log("Not downsizing the scan...");
        }

        // When a smaller copy was made, the input is recycled. Callers must use only the returned
        // bitmap and never the one they passed in.
        if (scaledBitmap != null){
            bitmap.recycle();
            return scaledBitmap;
        }else {
            return bitmap;
        }
    }

    private Bitmap scaledBitmap(Bitmap bitmap, int width, int height){
        Matrix m = new Matrix();
        // CENTER fits the source rectangle inside the target while keeping the ratio. createBitmap
        // then sizes its output to the mapped bounds, so the offset that centring adds does not
        // pad the result.
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private boolean isScanPointsValid(Map<Integer, PointF> points) {
        return points.size() == 4;
    }


    /**
     * The polygon points are in the displayed view's coordinates; they are scaled up to the full
     * bitmap before the native call.
     */
    private Bitmap getScannedBitmap(Bitmap original, Map<Integer, PointF> points) {
        int width = original.getWidth();
        int height = original.getHeight();
        // Each axis is scaled separately. For example, an original 3000 wide shown in a view 1000
        // wide gives xRatio 3, so a corner at x=200 becomes 600.
        float xRatio = (float) original.getWidth() / sourceImageView.getWidth();
        float yRatio = (float) original.getHeight() / sourceImageView.getHeight();

        float x1 = (points.get(0).x) * xRatio;
        float x2 = (points.get(1).x) * xRatio;
        float x3 = (points.get(2).x) * xRatio;
        float x4 = (points.get(3).x) * xRatio;
        float y1 = (points.get(0).y) * yRatio;
        float y2 = (points.get(1).y) * yRatio;
        float y3 = (points.get(2).y) * yRatio;
        float y4 = (points.get(3).y) * yRatio;


        Log.d("", "POints(" + x1 + "," + y1 + ")(" + x2 + "," + y2 + ")(" + x3 + "," + y3 + ")(" + x4 + "," + y4 + ")");
        return getScannedBitmap(original, x1, y1, x2, y2, x3, y3, x4, y4);
    }




    private class ScanButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Map<Integer, PointF> points = polygonView.getPoints();
            // Only the count of points is checked here; their positions are passed on as they are.
            if (isScanPointsValid(points)) {
                new ScanAsyncTask(points).execute();
            }
        }
    }

    /**
     * Crops the full-size source in the background, caps its size, saves it to the scan temp file,
     * and then shows it on page 1.
     */
    private class ScanAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private Map<Integer, PointF> points;

        public ScanAsyncTask(Map<Integer, PointF> points) {
            this.points = points;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The native result can be recycled inside getScaledBitmap, so only scaledBitmap is
            // used after that call.
            Bitmap bitmap = getScannedBitmap(original, points);
            Utils.Companion.log("scan height : " + bitmap.getHeight() + " width : " + bitmap.getWidth());
            Bitmap scaledBitmap = getScaledBitmap(bitmap);
            // Reusing the current scan path overwrites the previous crop's file instead of adding
            // a new one.
            internediateScanPath = saveTempBitmap(internediateScanPath, scaledBitmap);
            return scaledBitmap;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The field is set before the preview task starts, because that task reads the scan
            // from this field.
            mIntermediateScanBitmap = bitmap;
            new EffectsPreviewGenerator().execute();
            mFlipper.setDisplayedChild(1);
            scannedImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Called off the UI thread from the Done and Next tasks. resultCode is stored as the
     * continue_scan extra, while the activity result itself is always RESULT_OK.
     */
    void returnResult(int resultCode){
        try {
            Intent intent = new Intent();
            // The filtered bitmap is saved when there is one; otherwise the plain crop is saved.
            Bitmap bitmapToBeSaved = mTransformed;
            if (bitmapToBeSaved == null){
                bitmapToBeSaved = mIntermediateScanBitmap;
            }
            // A second Done or Next, queued behind the first, finds the bitmaps recycled: the file
            // is already written and the screen is finishing, so the file is left as it is.
            if (bitmapToBeSaved.isRecycled()){
                return;
            }
            File file = new File(mSourcePath);
            FileOutputStream outputStream = null;
            try {
                // The JPEG goes over the input file itself, and the caller gets that same path
                // back in the "file" extra.
                outputStream = new FileOutputStream(file);
                bitmapToBeSaved.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                intent = new Intent();
                intent.putExtra("file", mSourcePath);
                intent.putExtra("continue_scan", resultCode);
                setResult(RESULT_OK, intent);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null){
                    outputStream.close();
                }
            }

            // The working bitmaps are released only after the file has been written. The second
            // Done or Next, covered by the check above, relies on this.
            mIntermediateScanBitmap.recycle();
            original.recycle();
            if (mTransformed != null && !mTransformed.isRecycled()){
                mTransformed.recycle();
            }
            System.gc();

            // All temp files are deleted, including those behind the saved paths, since the screen
            // is about to close.
            File dirFile = new File(getFilesDir(), "temp");
            File[] files = dirFile.listFiles();
            if (files != null){
                for (File tempFile: files) {
                     tempFile.delete();
                }
            }

            // finish is posted to the UI thread because this method runs on a background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds 100x100 thumbnails of the scan and of each native filter in the background, and then
     * puts them on the four filter buttons.
     */
    class EffectsPreviewGenerator extends AsyncTask<Void, Void, Void> {

        Bitmap ori, gray, magic, bw;

        @Override
        protected Void doInBackground(Void... voids) {
            Bitmap bitmap = mIntermediateScanBitmap;
            // With no usable scan, all four fields stay null and onPostExecute clears the button
            // images.
            if (bitmap != null && !bitmap.isRecycled()){
                // Each thumbnail is forced to 100x100 whatever the scan's shape, and each
                // full-size filter result is recycled once its thumbnail exists.
                ori = Bitmap.createScaledBitmap(bitmap, 100, 100, false) ;
                Bitmap gray1 = getGrayBitmap(bitmap);
                gray = Bitmap.createScaledBitmap(gray1, 100, 100, false) ;
                gray1.recycle();
                Bitmap magic1 = getMagicColorBitmap(bitmap);
                magic = Bitmap.createScaledBitmap(magic1, 100, 100, false) ;
                magic1.recycle();
                Bitmap bwMode = getBWBitmap(bitmap);
                bw = Bitmap.createScaledBitmap(bwMode, 100, 100, false) ;
                bwMode.recycle();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ((ImageView)grayModeButton).setImageBitmap(gray);
            ((ImageView)magicColorButton).setImageBitmap(magic);
            ((ImageView)bwButton).setImageBitmap(bw);
            ((ImageView)originalButton).setImageBitmap(ori);
            super.onPostExecute(aVoid);
        }
    }

    private class NextButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The save work runs on a background executor so that the JPEG write does not block
            // the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (analytics != null){
                        analytics.logEvent("NEXT_SCAN", new Bundle());
                    }
                    // The caller's continue_scan value is passed back unchanged, so a caller can
                    // tell a Next apart from a Done.
                    returnResult(getIntent().getIntExtra("continue_scan", -1));
                }
            });

        }
    }

    private class DoneButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // RESULT_OK is -1 on Android, which is also the value that initViews treats as
                    // no continue_scan, so Done reports no continuation.
                    returnResult(RESULT_OK);
                }
            });
        }
    }

    private class OriginalButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Runs on the UI thread, unlike the filter listeners. After the previous result is
            // recycled, an unfiltered copy becomes the result to save, while the view shows the
            // scan itself.
            try {
                if (mTransformed != null && !mTransformed.isRecycled()){
                    mTransformed.recycle();
                }
                mTransformed = mIntermediateScanBitmap.copy(mIntermediateScanBitmap.getConfig(),mIntermediateScanBitmap.isMutable());
                transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                scannedImageView.setImageBitmap(mIntermediateScanBitmap);
            }catch (OutOfMemoryError error){
                error.printStackTrace();
            }
        }
    }

    private class GrayButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The native filter runs on a background executor. Each filter click starts a separate
            // task, and all of them replace the shared mTransformed.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The old bitmap is captured before it is replaced, so the UI runnable below
                    // can recycle it once the view no longer shows it.
                    final Bitmap old = mTransformed;
                    try {
                        if (mTransformed == null){
                            mTransformed = getGrayBitmap(mIntermediateScanBitmap);
                        }else {
                            // The new filtered bitmap is made before the old one is recycled, so
                            // an OutOfMemoryError from the native call leaves the previous
                            // mTransformed intact. The old one is recycled on the UI thread once
                            // the view shows the new one, so no frame draws a recycled bitmap.
                            Bitmap gray = getGrayBitmap(mIntermediateScanBitmap);
                            mTransformed = gray;
                        }
                        // The gray result is written to the same transformed temp file on every
                        // filter choice.
                        transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                    }catch (OutOfMemoryError error){
                        // On OutOfMemoryError, a copy of the unfiltered scan is shown and saved as
                        // the transformed file, and then this click is replayed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTransformed = mIntermediateScanBitmap.copy(mIntermediateScanBitmap.getConfig(), mIntermediateScanBitmap.isMutable());
                                transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                                scannedImageView.setImageBitmap(mIntermediateScanBitmap);
                                error.printStackTrace();
                                onClick(view);
                            }
                        });

                    }

                    // This also runs after an OutOfMemoryError. The fallback runnable was posted
                    // first, so it has already replaced mTransformed, and the copy is what gets
                    // shown here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(mTransformed);
                            if (old != null){
                                old.recycle();
                            }
                        }
                    });


                }
            });

        }
    }

    private class BWButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Same scheme as the gray listener, with the native black-and-white filter.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The bitmap captured here is recycled only after the view has switched to the
                    // new result.
                    final Bitmap old = mTransformed;
                    try {
                        if (mTransformed == null){
                            mTransformed = getBWBitmap(mIntermediateScanBitmap);
                        }else {
                            Bitmap bw = getBWBitmap(mIntermediateScanBitmap);
                            mTransformed = bw;
                        }
                        // A new result overwrites the single transformed temp file.
                        transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                    }catch (OutOfMemoryError error){
                        // The fallback restores an unfiltered copy on the UI thread and then calls
                        // onClick again, which starts a fresh background attempt.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTransformed = mIntermediateScanBitmap.copy(mIntermediateScanBitmap.getConfig(), mIntermediateScanBitmap.isMutable());
                                transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                                scannedImageView.setImageBitmap(mIntermediateScanBitmap);
                                error.printStackTrace();
                                onClick(view);
                            }
                        });

                    }

                    // Runs after both success and the fallback; the display step always follows
                    // the fallback because the UI thread runs posted runnables in order.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(mTransformed);
                            if (old != null){
                                old.recycle();
                            }
                        }
                    });
                }
            });
        }
    }

    private class MagicColorButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Same scheme as the gray listener, with the native magic-colour filter.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The bitmap captured here is recycled only after the view has switched to the
                    // new result.
                    final Bitmap old = mTransformed;
                    try {
                        if (mTransformed == null){
                            mTransformed = getMagicColorBitmap(mIntermediateScanBitmap);
                        }else {
                            Bitmap magic = getMagicColorBitmap(mIntermediateScanBitmap);
                            mTransformed = magic;
                        }
                        // A new result overwrites the single transformed temp file.
                        transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                    }catch (OutOfMemoryError error){
                        // The fallback restores an unfiltered copy on the UI thread and then calls
                        // onClick again, which starts a fresh background attempt.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTransformed = mIntermediateScanBitmap.copy(mIntermediateScanBitmap.getConfig(), mIntermediateScanBitmap.isMutable());
                                transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                                scannedImageView.setImageBitmap(mIntermediateScanBitmap);
                                error.printStackTrace();
                                onClick(view);
                            }
                        });

                    }

                    // Runs after both success and the fallback; the display step always follows
                    // the fallback because the UI thread runs posted runnables in order.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(mTransformed);
                            if (old != null){
                                old.recycle();
                            }
                        }
                    });
                }
            });
        }
    }

    private class FullSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The outline is taken from the scaled bitmap on show, so the corners use the same
            // coordinates that setBitmap gave the polygon.
            Bitmap tempBitmap = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();
            Map<Integer, PointF> pointFMap = getOutlinePoints(tempBitmap);
            polygonView.setPoints(pointFMap);
            polygonView.setVisibility(View.INVISIBLE);
            polygonView.setVisibility(View.VISIBLE); // to re-init polygon view
        }
    }


    /**
     * Rotates by -90 degrees, which is counter-clockwise on screen. On page 0 it turns the source
     * and finds new corners. On page 1 it turns the scan and the filtered result together.
     */
    class RotateLeftTask extends AsyncTask<Void, Void, Bitmap>{
        // The page 1 bitmaps that the rotated ones replace. One of them is on show until
        // onPostExecute shows the rotated result, so they are recycled there.
        Bitmap oldScan, oldTransformed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            Matrix matrix = new Matrix();
            // The rotation swaps the width and height, so a 3000x4000 source becomes 4000x3000.
            // createBitmap adds the translation that keeps the output in bounds.
            matrix.postRotate(-90);

            // The page is read on the background thread, so the branch follows whichever page is
            // on show when the task runs.
            if (mFlipper.getDisplayedChild() == 0){
                bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                // The old source can be recycled right away: on page 0 the view shows the scaled
                // copy, not original.
                original.recycle();
                original = bitmap;
                // Saving the rotated source lets init decode it instead of the unrotated input
                // after recreation.
                scannedFilePath = saveTempBitmap(scannedFilePath, original);
            }else {
                bitmap = Bitmap.createBitmap(mIntermediateScanBitmap, 0, 0, mIntermediateScanBitmap.getWidth(),
                        mIntermediateScanBitmap.getHeight(), matrix, true);
                oldScan = mIntermediateScanBitmap;
                mIntermediateScanBitmap = bitmap;
                internediateScanPath = saveTempBitmap(internediateScanPath, mIntermediateScanBitmap);
                // With a filter result present, it is rotated too, so the two bitmaps stay in the
                // same orientation.
                if (mTransformed != null && !mTransformed.isRecycled()){
                    bitmap = Bitmap.createBitmap(mTransformed, 0, 0, mTransformed.getWidth(),
                            mTransformed.getHeight(), matrix, true);
                    oldTransformed = mTransformed;
                    mTransformed = bitmap;
                    transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                }else {
                    // Without a filter result, the rotated scan is decoded back from its file into
                    // mTransformed, so after a rotation on page 1 there is always a transformed
                    // result to save.
                    mTransformed = BitmapFactory.decodeFile(internediateScanPath);
                    transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                }
            }
            // On page 1 this is the rotated filter result when there was one, otherwise the
            // rotated scan; onPostExecute shows whichever it is.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mFlipper.getDisplayedChild() == 0){
                if (original != null){
                    // setBitmap runs edge detection again on the rotated source, replacing the old
                    // polygon points.
                    setBitmap(original);
                }
            }else {
                scannedImageView.setImageBitmap(bitmap);
                // oldScan is set whenever the page 1 branch ran, which is the case the page check
                // here selects.
                oldScan.recycle();
                if (oldTransformed != null){
                    oldTransformed.recycle();
                }
            }

            // The thumbnails are rebuilt from mIntermediateScanBitmap, which on page 1 is now the
            // rotated scan.
            new EffectsPreviewGenerator().execute();
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Mirror of RotateLeftTask with a +90 degree turn, clockwise on screen. The same fields, temp
     * files and recycle order apply.
     */
    class RotateRightTask extends AsyncTask<Void, Void, Bitmap>{
        /**
         * The page 1 bitmaps replaced by the rotated ones; onPostExecute recycles them once the
         * new result is shown.
         */
        Bitmap oldScan, oldTransformed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            Matrix matrix = new Matrix();
            // A positive angle turns clockwise on screen and also swaps the width and height.
            matrix.postRotate(90);

            if (mFlipper.getDisplayedChild() == 0){
                bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                // Recycling at once is possible because the crop page shows a scaled copy, not
                // original itself.
                original.recycle();
                original = bitmap;
                scannedFilePath = saveTempBitmap(scannedFilePath, original);
            }else {
                bitmap = Bitmap.createBitmap(mIntermediateScanBitmap, 0, 0, mIntermediateScanBitmap.getWidth(),
                        mIntermediateScanBitmap.getHeight(), matrix, true);
                oldScan = mIntermediateScanBitmap;
                mIntermediateScanBitmap = bitmap;
                internediateScanPath = saveTempBitmap(internediateScanPath, mIntermediateScanBitmap);
                // The filter result is rotated with the scan so that saving and showing use the
                // same orientation.
                if (mTransformed != null && !mTransformed.isRecycled()){
                    bitmap = Bitmap.createBitmap(mTransformed, 0, 0, mTransformed.getWidth(),
                            mTransformed.getHeight(), matrix, true);
                    oldTransformed = mTransformed;
                    mTransformed = bitmap;
                    transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                }else {
                    // The rotated scan is read back from its file to make a separate bitmap to
                    // keep as the transformed result.
                    mTransformed = BitmapFactory.decodeFile(internediateScanPath);
                    transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mFlipper.getDisplayedChild() == 0){
                if (original != null){
                    // New corners are detected on the rotated source, because the old points fit
                    // the previous orientation.
                    setBitmap(original);
                }
            }else {
                scannedImageView.setImageBitmap(bitmap);
                // Recycling happens only here, after the view has been given the rotated bitmap.
                oldScan.recycle();
                if (oldTransformed != null){
                    oldTransformed.recycle();
                }
            }

            // The thumbnails are refreshed so that they show the rotated scan.
            new EffectsPreviewGenerator().execute();
            super.onPostExecute(bitmap);
        }
    }


}

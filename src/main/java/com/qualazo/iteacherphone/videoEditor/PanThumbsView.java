/*
 * Draws a horizontal strip of video thumbnails that scrolls so the position mPts always sits at
 * the view's centre, and lets the user pan it by touch. The caller supplies thumbnails, the
 * duration, the thumbnail width and the cut segments. The view maps every pts to pixels at
 * mThumbWidth pixels per 10000 pts. Touch events go through a GestureDetector to MySimpleGesture.
 * A touch down pauses capture on the hosting VideoCutActivity, each drag step reports the new pts,
 * and the pan ends on a fling, a tap or the finger lifting. Tapping a drawn cut segment toggles
 * its selection and shows or hides undo. The Context must be a VideoCutActivity, since every
 * gesture path casts it.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.qualazo.iteacherphone.model.bean.BitmapFrame;
import com.qualazo.iteacherphone.model.bean.VideoFragment;

import java.util.ArrayList;
import java.util.List;

public class PanThumbsView extends View {
    private Paint linePaint;
    private Paint bmpPaint;
    private Paint rectPaint;
    private Paint fragmentPaint;
    private Paint fragmentLinePaint;
    private Paint cutRectPaint;
    private Paint lightPaint;
    private Paint lightLinePaint;

    /**
     * Position drawn at the horizontal centre, in the same units as the fragments' start and end
     * pts; scrolling keeps it within 0 to mDuration.
     */
    private long mPts;
    private long mDuration;
    private int mThumbHeight;
    /**
     * Pixel width of one thumbnail, which also covers 10000 pts: with 100 here, 2500 pts map to 25
     * px. It is only set through setThumbWidth; at zero every pts maps to the centre.
     */
    private int mThumbWidth;
    private boolean panEnabled;
    /**
     * Set on a touch down while panning is enabled and cleared on fling, tap-up, or up/cancel.
     * While it is set, setPts and refreshView skip redrawing, so outside position updates do not
     * fight the finger.
     */
    private boolean isPaning = false;
    private Context ctx;

    private GestureDetector mGestureDetector;
    private List<BitmapFrame> mThumbsList;
    /**
     * Segment being marked; an end of -1 means only its start is known yet.
     */
    private VideoFragment videoFragment;
    /**
     * The caller's list object is kept as is, so later changes to it appear on the next draw.
     */
    private List<VideoFragment> fragmentList; // 切割位置的list
    public void setFragmentList(List<VideoFragment> fragmentList)
    {
        this.fragmentList = fragmentList;
    }

    public boolean getIsPaning()
    {
        return  isPaning;
    }


    public PanThumbsView(Context context) {
        super(context);
        ctx = context;
        init(null, 0);
    }

    public PanThumbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init(attrs, 0);
    }

    public PanThumbsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mPts = 0;
        mDuration = 0;
        mThumbHeight = 0;
        mThumbWidth = 0;
        panEnabled = true;
        if (mThumbsList == null) {
            mThumbsList = new ArrayList<>();
        }

        rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(Color.GREEN);
        rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        bmpPaint = new Paint();
        // SRC_IN blends against what is already on the canvas, which is why onDraw paints the
        // green rectangle before any thumbnail.
        bmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        fragmentPaint =new  Paint();
        fragmentPaint.setStyle(Paint.Style.FILL);
        fragmentPaint.setColor(Color.GRAY);
        // Half-transparent gray, so the thumbnails stay visible under the marked segment.
        fragmentPaint.setAlpha(128);

        fragmentLinePaint = new Paint();
        fragmentLinePaint.setStyle(Paint.Style.STROKE);
        fragmentLinePaint.setColor(Color.MAGENTA);
        fragmentLinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        fragmentLinePaint.setStrokeWidth(8);

        cutRectPaint = new Paint();
        cutRectPaint.setStyle(Paint.Style.FILL);
        cutRectPaint.setColor(Color.BLACK);
        cutRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        lightPaint = new Paint();
        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setColor(Color.GRAY);
        lightPaint.setAlpha(192);

        lightLinePaint = new Paint();
        lightLinePaint.setStyle(Paint.Style.STROKE);
        lightLinePaint.setColor(Color.YELLOW);
        lightLinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        lightLinePaint.setStrokeWidth(8);

        setLongClickable(true);

        // Both touch handling and tap selection depend on this detector being created before the
        // first touch event.
        mGestureDetector = new GestureDetector(ctx, new MySimpleGesture());
        mGestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    protected  void onLayout (boolean changed, int l, int t, int r, int b)
    {
        // 当layout更新的时候
    }

    @Override
    protected  void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw , oldh);
        // The strip starts at h/3 in onDraw, so the thumbnails fill the middle third, with a 5 px
        // margin above and below.
        mThumbHeight = (int)(h / 3.0f);

    }

    public void setFragment(VideoFragment videoFragment) {
        this.videoFragment = videoFragment;
        invalidate();
    }

    // 画一个竖线
    private void drawFragment(Canvas canvas, int offLeft, int top, int bottom) {
        // Converts the marked segment's pts to x using the same centre-relative mapping as onDraw.
        // With no end, it draws only the start line, and only when that line falls on screen. With
        // both ends, it draws a boundary line only where the boundary is visible and shades the
        // span between them, clamped to the view.
        if (videoFragment == null) return;

        // 起始和结束点都无效，则不画
        if (videoFragment.getEndPts() == -1 && videoFragment.getStartPts() == -1) return;

        if (videoFragment.getEndPts() == -1) {
            // 只画起点
            int off = (int)(( mThumbWidth) * ( (float)(videoFragment.getStartPts()) / 10000.0f));
            // Example: width 1080, mThumbWidth 100, mPts 25000 (offLeft 250), start 20000 (off
            // 200) gives left = 540 - 50 = 490.
            int left = getWidth()/2 - (offLeft - off);
            if (left > getWidth()) return;
            else if (left < 0) return;
            canvas.drawLine(left, top, left, bottom, fragmentLinePaint);
        } else {
            int off = (int)(( mThumbWidth) * ( (float)(videoFragment.getStartPts()) / 10000.0f));
            int left = getWidth()/2 - (offLeft - off);
            if (left > getWidth()) return;
            else if (left < 0) left = 0;
            else canvas.drawLine(left, top, left, bottom, fragmentLinePaint);

            off = (int)(( mThumbWidth) * ( (float)(videoFragment.getEndPts()) / 10000.0f));
            int right = getWidth()/2 - (offLeft - off);
            if (right < 0) return;
            else if (right > getWidth()) right = getWidth();
            else canvas.drawLine(right, top, right, bottom, fragmentLinePaint);

            canvas.drawRect(left, top, right, bottom, fragmentPaint);
        }
    }

    /**
     * Sums end minus start over every cut segment; 0 when the list is null or empty.
     */
    private int calcTotalCutDuration() {
        if (fragmentList == null) return 0;
        int totalCutDuration = 0;
        for(int i = 0; i < fragmentList.size(); i++) {
            VideoFragment f = fragmentList.get(i);
            totalCutDuration += f.getEndPts() - f.getStartPts();
        }
        return totalCutDuration;
    }

    /**
     * fragmentList must already be set, as it is read without a null check. The comparison is
     * strict, so a pts exactly on a boundary counts as outside.
     */
    public boolean isInCutArea() {
        boolean re = false;
        for(int i = 0; i < fragmentList.size(); i++) {
            VideoFragment f = fragmentList.get(i);
            if (mPts> f.getStartPts() && mPts < f.getEndPts()) {
                return true;
            }
        }
        return re;
    }

    /**
     * Scales index by 1000 and adds segment lengths in list order until a segment ends at or after
     * that value. Example: index 5 gives 5000; segments 1000–2000, 3000–4000 and 6000–7000 yield
     * 1000 + 1000 = 2000, stopping at the third.
     */
    private int calcOffPts(int index) {
        if (fragmentList == null) return 0;
        int offPts = 0;
        index *= 1000;
        for(int i = 0; i < fragmentList.size(); i++) {
            VideoFragment f = fragmentList.get(i);
            if (index <= f.getEndPts()) {
                break;
            }
            offPts += f.getEndPts() - f.getStartPts();
        }
        return offPts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 找到起画位置，参考预览区位置
        int startTop = getHeight() / 3;
        int startLeft = getWidth()/2;
        // Example: mThumbWidth 100 and mPts 25000 give offLeft 250. On a 1080 px view the strip
        // starts at 540 - 250 = 290; a 60000 duration makes it 600 px wide, ending at 890.
        int offLeft = (int)(( mThumbWidth) * ( (float)(mPts) / 10000.0f));
        startLeft -= offLeft;
        int totalWidth = (int)(( mThumbWidth) * ( (float)(mDuration) / 10000.0f));
        int rectLeft = startLeft;
        int rectRight = startLeft + totalWidth;
        // The backing rectangle and horizontal borders are clamped to the view, while startLeft
        // keeps the true position for placing thumbnails.
        if (rectLeft < 0) rectLeft = 0;
        if (rectRight > getWidth()) rectRight = getWidth();

        int top = startTop - 5;
        int bottom = startTop + mThumbHeight + 5;
        canvas.drawRect(rectLeft, top, rectRight, bottom, rectPaint);

        // Thumbnail i is placed at startLeft + i * mThumbWidth, so list order is time order. Ones
        // entirely left of the view are skipped, and the loop stops at the first one starting past
        // the right edge.
        for(int i = 0; i < mThumbsList.size(); i++) {
            int x = startLeft + mThumbWidth * i;
            if (x + mThumbWidth < 0) continue;
            if (x > getWidth()) break;
            BitmapFrame bf = mThumbsList.get(i);
            Bitmap bmp = bf.getBitmap();
            if (bmp != null) canvas.drawBitmap(bmp, x, startTop, bmpPaint);
        }
        canvas.drawLine(rectLeft, top, rectRight, top, linePaint);
        canvas.drawLine(rectLeft, bottom, rectRight, bottom, linePaint);
        // The vertical end borders are drawn only when the real strip edge is on screen, not at a
        // clamped edge.
        if (startLeft >= 0 && startLeft <= getWidth()) {
            canvas.drawLine(startLeft, top, startLeft, bottom, linePaint);
        }
        if (startLeft + totalWidth >= 0 && startLeft + totalWidth <= getWidth())
            canvas.drawLine(rectRight, top, rectRight, bottom, linePaint);
        drawFragment(canvas, offLeft, top, bottom);
        if (fragmentList != null && fragmentList.size() >0) {
            drawCutFragment(canvas, offLeft, top, bottom);
        }
    }

    /**
     * Each cut segment is mapped like the marked one and skipped if it lies wholly off screen. A
     * selected segment gets a yellow outline over translucent gray; the others are filled black.
     * Both are inset 5 px inside the border band.
     */
    private void drawCutFragment(Canvas canvas, int offLeft, int top, int bottom) {
        for(int i = 0; i < fragmentList.size(); i++) {
            VideoFragment f = fragmentList.get(i);
            int off = (int)(( mThumbWidth) * ( (float)(f.getStartPts()) / 10000.0f));
            int left = getWidth()/2 - (offLeft - off);
            if (left > getWidth()) continue;
            else if (left < 0) left = 0;

            off = (int)(( mThumbWidth) * ( (float)(f.getEndPts()) / 10000.0f));
            int right = getWidth()/2 - (offLeft - off);
            if (right < 0) continue;
            else if (right > getWidth()) right = getWidth();
            if (f.getIsSelected()) {
                canvas.drawLine(left, top+5, right, top+5, lightLinePaint);
                canvas.drawLine(right, top+5, right, bottom-5, lightLinePaint);
                canvas.drawLine(right, bottom-5, left, bottom-5, lightLinePaint);
                canvas.drawLine(left, bottom-5, left, top+5, lightLinePaint);
                canvas.drawRect(left, top+5, right, bottom-5, lightPaint);
            } else {
                canvas.drawRect(left, top+5, right, bottom-5, cutRectPaint); // 这是切除的部分
            }
            // Every cut segment gets this label near its visible left end.
            canvas.drawText("已裁", left + 10, top + 20, linePaint);
        }
    }

    /**
     * Recycles every bitmap before emptying the list, so each frame must hold a non-null bitmap
     * and none may be drawn afterwards. It does not redraw.
     */
    public void clearList() {
        if (mThumbsList != null) {
            for(int i = 0; i < mThumbsList.size(); i++) {
                BitmapFrame bf = mThumbsList.get(i);
                Bitmap bm = bf.getBitmap();
                bm.recycle();
            }
            mThumbsList.clear();
        }
    }
    /**
     * Appends under the list's lock without redrawing; callers trigger a draw through refreshView
     * or setPts.
     */
    public void addBitmapFrame(BitmapFrame bf) {


        if (mThumbsList != null)
        {
            synchronized (mThumbsList) {
                mThumbsList.add(bf);
            }
        }
    }

    /**
     * 刷新view
     */
    public void refreshView(){
        // Skipped while panning, since scroll handling already redraws at the finger's position.
        if (isPaning)
            return ;
        invalidate();
    }

    public int getThumbHeight() {
        return  mThumbHeight;
    }

    public int getThumbWidth() {
        return  mThumbWidth;
    }

    public void setThumbWidth(int thumbWidth)
    {
        mThumbWidth = thumbWidth;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * The value is stored even during a pan; only the redraw is skipped.
     */
    public void setPts(long pts) {
        mPts = pts;
        if (isPaning) return;
        invalidate();
    }

    public void setPanEnable(boolean isEnable) {
        panEnabled = isEnable;
    }

    public boolean getPanEnable() {
        return panEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Fling and tap-up callbacks run inside this call and clear isPaning first. So the check
        // below reports only a drag that ended without either, and a fling is never reported
        // twice.
        boolean handled = mGestureDetector.onTouchEvent(event);
        // A slow drag ends with neither a fling nor a tap: the pan ends here as a fling ends it.
        int action = event.getActionMasked();
        if (isPaning && panEnabled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            VideoCutActivity act = (VideoCutActivity) ctx;
            act.onPtsChanged(mPts);
            act.onPanFinished(mPts);
            act.setCutPointEnabled(!isInCutArea());
            isPaning = false;
        }
        // The detector reports handled on a down because onDown returns true, which keeps the rest
        // of the gesture coming to this view.
        if (handled) return true;
        else return super.onTouchEvent(event);
    }

    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

        private long prevPts = 0;
        private long updatePts = 0;

        //用户轻触触摸屏，由1个MotionEvent ACTION_DOWN触发
        @Override
        public boolean onDown(MotionEvent e){

            // Every touch down starts a pan when panning is enabled, pausing capture until the pan
            // ends.
            prevPts = 0;
            if (panEnabled){
                // 当开始滑动的时候，pausecapture = true;
                isPaning = true;
                VideoCutActivity act = (VideoCutActivity) ctx;
                act.pauseCapture();
            }
            return true;
        }

        //用户按下触摸屏、快速移动后松开即触发这个事件
        @Override
        public boolean	onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            // When panning is disabled, this only clears the pan flag without reporting.
            if (panEnabled) {
                VideoCutActivity act = (VideoCutActivity) ctx;
                // A fling ends the pan and reports the final pts.
                act.onPtsChanged(mPts);
                act.onPanFinished(mPts);


                boolean pointEnabled = isInCutArea();
                act.setCutPointEnabled(!pointEnabled);

            }
            isPaning = false;


            return true;
        }

        //用户长按触摸屏
        @Override
        public void	onLongPress(MotionEvent e) {
            super.onLongPress (e);
        }
        //用户按下触摸屏，并拖动，由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE触发
        @Override
        public boolean	onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            Log.i("MyGesture","onScroll");
            if (panEnabled) {
                // distanceX is the previous x minus the current x, so dragging the finger left
                // raises pts. With mThumbWidth 100, a 20 px step adds 0.2 * 10000 = 2000 pts, and
                // the result is clamped to 0 to mDuration.
                int offPts = (int)(distanceX / (float)mThumbWidth * 10000);
                mPts = offPts + mPts;
                if (mPts < 0) mPts = 0;
                else if (mPts > mDuration) mPts = mDuration;
                invalidate();

                VideoCutActivity act = (VideoCutActivity) ctx;
                act.onPtsChanged(mPts);

                prevPts = offPts;
                updatePts = mPts;
            }
            // Returning false lets move events fall through to View's own touch handling.
            return false;
        }

        //用户按下触摸屏、并且没有移动或松开的情况下触发这个事件
        @Override
        public void	onShowPress(MotionEvent e){
            super.onShowPress(e);
        }

        //用户（轻触触摸屏后）松开，由1个MotionEvent ACTION_UP触发 　　(点击弹起触发)
        @Override
        public boolean	onSingleTapUp(MotionEvent e){
            // A tap ends the pan without reporting a pts, because the position did not change.
            isPaning = false;

            Log.i("MyGesture","onSingleTapConfirmed");
            return super.onSingleTapConfirmed (e);
        }

        //点击一下
        @Override
        public boolean	onSingleTapConfirmed(MotionEvent e) {
            // fragmentList must be set here too. The hit band matches onDraw's top and bottom. The
            // first segment whose span contains the tap is toggled, with undo shown on select and
            // hidden on deselect.
            if(fragmentList.size()>0) {
                boolean selectNew = false;
                int top = getHeight() / 3 - 5;
                int bottom = top + mThumbHeight + 10;

                float x = e.getX();
                float y = e.getY();

                boolean redraw = false;
                int i = 0;
                for(i = 0; i < fragmentList.size(); i++){
                    VideoFragment vf = fragmentList.get(i);

                    // The same mapping as drawing but unclamped, so a partly visible segment can
                    // be hit only on its on-screen part.
                    int left = getWidth()/2 - (int)((float) mThumbWidth * (mPts-vf.getStartPts()) / 10000.0f);
                    int right = getWidth()/2 - (int)((float) mThumbWidth * (mPts-vf.getEndPts()) / 10000.0f);
                    if(x>=left && x<=right &&y>=top && y<= bottom){
                        VideoCutActivity act = (VideoCutActivity) ctx;
                        if (!vf.getIsSelected()){
                            vf.setIsSelected(true);
                            redraw = true;
                            selectNew = true;
                            act.showUndo();
                        } else {
                            vf.setIsSelected(false);
                            redraw = true;
                            act.hideUndo();
                        }
                        break;
                    }
                }
                // 新选中一段时，取消其他已选中的段
                if (selectNew) {
                    // Clears just the first other selected segment, which keeps a single selection
                    // as long as at most one was selected before.
                    for (int j = 0; j < fragmentList.size(); j++) {
                        if (fragmentList.get(j).getIsSelected() && i != j) {
                            fragmentList.get(j).setIsSelected(false);
                            redraw = true;
                            break;
                        }
                    }
                }
                if (redraw)
                    invalidate();

            }
            return  super.onSingleTapConfirmed (e);

        }

        //双击，由2个MotionEvent ACTION_DOWN触发
        @Override
        public boolean	onDoubleTap(MotionEvent e){
            Log.i("MyGesture","onDoubleTap");
            return super.onDoubleTap (e);
        }

        //双击间隔中发生的动作。由ACTION_DOWN,MOVE和UP触发
        @Override
        public boolean	onDoubleTapEvent(MotionEvent e){
            Log.i("MyGesture","onDoubleTapEvent");
            return super.onDoubleTapEvent (e);
        }
    }
}

/*
 * Draws a history of timestamped readings as a smoothed, scrollable line chart. It has a value
 * grid, a time grid, a tap-to-inspect bubble and two sliders that change the scale. setValue must
 * run first: it fixes the date mode, builds the x labels, the y grid values and the sorted reading
 * map, then forces a layout pass in which onLayout sizes the axes and scrolls so the latest
 * reading sits two intervals from the left. onDraw paints the grid, then the curve and the
 * selected-point bubble in a clipped layer, then the sliders. A touch either drags a slider, which
 * rebuilds the scale, or goes to a GestureDetector and OverScroller that move the shared content
 * origin xInit/yInit within clamped bounds.
 */
package com.valbenia.minikeeper.widget.trendview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.bean.DateRange;
import com.valbenia.minikeeper.bean.HistoryValueBean;
import com.valbenia.minikeeper.utils.SimpleTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class HistoryTrendView extends View {

	//整体背景色
	private int bgcolor = 0xfff7f7f7;
	//坐标系线和箭头颜色
	private int xylinecolor = 0xffe6e6e6;
	/**
	 * Field initializers that call dpToPx, spToPx or getResources run after the View super
	 * constructor, so the context they read is already set.
	 */
	private int xylinewidth =dpToPx(1);
	//坐标系文字颜色
	private int xytextcolor = 0xff9e9e9f;
	//坐标系文字大小
	private int xytextsize = spToPx(10);

	//选中标记线宽
	private int selectlinewidth = dpToPx(2);
	//数据折线宽度
	private int datalinewidth = dpToPx(2);

	//两个滑动条的初始化宽、高
	private int slideInterval = dpToPx(10);
	/**
	 * Thickness of each slider track; slideBarSize is both the square thumb size and the width of
	 * the column the vertical slider takes left of the y labels.
	 */
	private int slideHeight = dpToPx(10);
	private int slideBarSize = dpToPx(25);
	//横条滑动距离
	private float xSlideLength = 0;
	//竖条滑动距离
	private float ySlideLength = 0;
	//坐标系y轴超出界范围
	private int yOverLength = dpToPx(20);
	//纵坐标文字与轴距离
	private int yOffTextLength = dpToPx(4);
	//横坐标文字与轴距离
	private int xOffTextLength = dpToPx(10);
	//横坐标两点间距
	private int xInterval = dpToPx(50);

	private int width;
	private int height;
	/**
	 * Pixel position of the fixed axis corner, computed in onLayout from label sizes; the y axis
	 * never moves and the x axis is the lower edge of the plot.
	 */
	private int xOri;
	private int yOri;
	/**
	 * Moving origin of the scrolled content, the pixel where begin and the first y grid value
	 * would sit; scrolling, flinging and slider changes all shift these and then clamp them.
	 */
	private float xInit;
	private float yInit;
	private Rect xValueRect;
	private List<String> xValue = new ArrayList<>();
	/**
	 * Pixel distance between horizontal grid lines, set in onLayout to fill the plot height and
	 * left unchanged by the vertical slider.
	 */
	private int yInterval;
	private List<Double> yValue = new ArrayList<>();
	/**
	 * First the rounded data extremes, then replaced in setValue by the first and last grid
	 * values, which the vertical slider uses as its fixed range.
	 */
	private int low;
	private int high;
	private String unit = "";
	/**
	 * Start of the date range in epoch milliseconds; every x position is measured from here.
	 */
	private long begin;
	/**
	 * Temperature grid step chosen in setValue; it is also the largest step the vertical slider
	 * can pick.
	 */
	private double step;
	/**
	 * Milliseconds represented by one xInterval of pixels; each time-to-pixel conversion is (t -
	 * begin) * xInterval / timeInterval in long arithmetic, truncated to whole pixels.
	 */
	private long timeInterval;
	/**
	 * 1 selects a one-day view with a zoomable time scale, 2 a seven-day view with half-day
	 * labels, 3 a month view with one label per day.
	 */
	private int dateMode;
	/**
	 * Horizontal pixel gap above which two consecutive points are not joined by the curve.
	 */
	private long disInterval;
	private boolean isTemp;

	/**
	 * Travel length of the horizontal thumb, from xOri to half a thumb before the right edge.
	 */
	private int slideWidth;

	//最大的坐标轴交点偏移x, y
	private float maxXInit, maxYInit;
	//最小的坐标轴交点偏移x, y
	private float minXInit, minYInit;

	private Paint xyPaint;
	private Paint xyTextPaint;
	/**
	 * Readings keyed by timestamp, so iteration is in time order; a repeated timestamp keeps only
	 * the last value put.
	 */
	private TreeMap<Long, Double> values = new TreeMap<>();
	/**
	 * Caller-supplied gap in milliseconds; in date mode 1 it is converted to disInterval pixels.
	 */
	private long offInterval;

	/**
	 * Minutes per x label in date mode 1; it must be positive before initXValueList divides by it.
	 */
	private int intervalMin = 0;

	private long hourMs = 60*60*1000;//1hour
	/**
	 * Minute steps the horizontal slider picks from, left to right, so dragging right coarsens the
	 * time scale.
	 */
	private int[] intervalMins = {5, 10, 15, 20, 30, 60, 120, 180, 240};
	/**
	 * Grid steps the vertical slider offers for non-temperature data, from the bottom of the track
	 * to the top.
	 */
	private int[] intervalHumi = {20, 10, 5, 4, 2, 1};

	private Paint linePaint;
	private Bitmap selectBg = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_graph_select_bg);
	private Bitmap leftSelectBg = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_graph_select_left_bg);
	private Paint bgPaint;
	private Paint selectPaint;
	private Paint selectTextPaint;
	/**
	 * Pixel points of the current frame with their curve control points, rebuilt by initPoint on
	 * every draw.
	 */
	private List<ControlPoint> controlPoints = new ArrayList<>();
	/**
	 * Sorted copy of the timestamps in values, so an index i addresses the same reading in keys,
	 * values and selectIndex.
	 */
	private List<Long> keys = new ArrayList<>();
	private Paint slidePaint;
	private Paint slideTextPaint;
	private GradientDrawable slideBar;
	/**
	 * Timestamp held at the left anchor while the horizontal slider is dragged; 0 means not
	 * captured yet.
	 */
	private long time = 0;
	/**
	 * Grid step last set by the vertical slider; 0 until that slider is first moved.
	 */
	private double s = 0;
	/**
	 * Value kept 3.5 grid lines above the x axis when the vertical step changes; 0 means start
	 * from the midpoint of low and high.
	 */
	private double yOffset = 0;

	private float clickStartX,clickStartY;
	/**
	 * Index into keys of the reading whose bubble is shown, or -1.
	 */
	private int selectIndex = -1;
	private boolean isShow=false;
	private OverScroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Screen width in pixels; the view sizes itself from this instead of the parent's constraints.
	 */
	private int displayWidth;

	public HistoryTrendView(Context context) {
		this(context, null);
	}

	public HistoryTrendView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public HistoryTrendView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		//禁用硬件加速
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		//获取屏幕尺寸
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		initPaint();
		scroller = new OverScroller(context);
		// Taps, drags and flings not consumed by the sliders are passed to this detector from
		// onTouchEvent.
		gestureDetector = new GestureDetector(context, new ChartGestureListener());
		slideBar = (GradientDrawable) context.getResources().getDrawable(R.drawable.bg_trend_chart_slidebar);
	}

	private void initPaint() {
		xyPaint = new Paint();
		xyPaint.setAntiAlias(true);
		xyPaint.setStrokeWidth(xylinewidth);
		xyPaint.setStrokeCap(Paint.Cap.ROUND);
		xyPaint.setColor(xylinecolor);


		xyTextPaint = new Paint();
		xyTextPaint.setAntiAlias(true);
		xyTextPaint.setTextSize(xytextsize);
		xyTextPaint.setStrokeCap(Paint.Cap.ROUND);
		xyTextPaint.setColor(xytextcolor);
		xyTextPaint.setStyle(Paint.Style.FILL);


		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(datalinewidth);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStyle(Paint.Style.STROKE);

		selectPaint = new Paint();
		selectPaint.setAntiAlias(true);
		selectPaint.setStrokeWidth(selectlinewidth);
		selectPaint.setStrokeCap(Paint.Cap.ROUND);
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setColor(Color.WHITE);

		selectTextPaint = new Paint();
		selectTextPaint.setAntiAlias(true);
		selectTextPaint.setTextSize(xytextsize);
		selectTextPaint.setStrokeCap(Paint.Cap.ROUND);
		selectTextPaint.setColor(Color.BLACK);
		selectTextPaint.setStyle(Paint.Style.FILL);

		slidePaint = new Paint();
		slidePaint.setAntiAlias(true);
		slidePaint.setStrokeWidth(xylinewidth);
		slidePaint.setStrokeCap(Paint.Cap.ROUND);
		slidePaint.setColor(xylinecolor);
		slidePaint.setStyle(Paint.Style.FILL);

		slideTextPaint = new Paint();
		slideTextPaint.setAntiAlias(true);
		slideTextPaint.setTextSize(xytextsize);
		slideTextPaint.setStrokeCap(Paint.Cap.ROUND);
		slideTextPaint.setColor(xytextcolor);
		slideTextPaint.setStyle(Paint.Style.FILL);

		bgPaint = new Paint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Forces a square of the screen width less 30dp, ignoring the measure specs passed in.
		setMeasuredDimension(displayWidth - dpToPx(30), displayWidth - dpToPx(30));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Axis positions depend only on size and label widths, so they are recomputed only when
		// the bounds change; the scale and scroll position below are reset on every layout.
		if (changed) {
			width = getWidth();
			height = getHeight();
			Rect maxValueRect;
			// The widest y label sets the left margin, with the width of "00000" as the minimum.
			maxValueRect = getTextBounds("00000", xyTextPaint);
			for (int i = 0; i < yValue.size(); i++) {
				Rect temp = getTextBounds(yValue.get(i)+"", xyTextPaint);
				if (temp.width() > maxValueRect.width()) {
					maxValueRect = temp;
				}
			}
			// Left margin is label width, axis line, label gap and the vertical slider column.
			xOri = (int) (maxValueRect.width() + xylinewidth + yOffTextLength + slideBarSize);
			xValueRect = getTextBounds("000", xyTextPaint);
			float maxTextHeight = xValueRect.height();
			for (int i = 0; i < xValue.size(); i++) {
				Rect temp = getTextBounds(xValue.get(i)+"", xyTextPaint);
				if (temp.height() > maxTextHeight) {
					maxTextHeight = temp.height();
				}
				if (temp.width() > xValueRect.width()) {
					xValueRect = temp;
				}
			}
			// Bottom margin leaves room for the tallest x label, its gap and the horizontal slider
			// band.
			yOri = (int) (height - maxTextHeight - xylinewidth - xOffTextLength - slideBarSize - slideInterval);
			slideWidth = width - (slideBarSize >> 1) - xOri;
		}
		// Spreads the grid over the plot height minus the yOverLength headroom; 8 temperature
		// lines with yOri 700 and yOverLength 55 give 645 / 7 = 92 px per line. Needs at least two
		// grid values.
		yInterval = (yOri - yOverLength) / (yValue.size() - 1);
		if (dateMode == 1) {
			// In the one-day view six label intervals fill the visible width, and the break gap is
			// rescaled to offInterval milliseconds in pixels plus one.
			xInterval = (width - xOri) / 6;
			disInterval = xInterval * offInterval / timeInterval + 1;
		}
		//初始的坐标轴交点偏移x, y
		xInit = xOri;
		maxXInit = xInit;
		minXInit = width - xInterval * xValue.size();
		//初始的坐标轴交点偏移x, y
		yInit = yOri;
		maxYInit = yInit;
		// Lower scroll limit for yInit; yInit must stay between yOri and height minus this value.
		minYInit = height - yInterval * (yValue.size() - 1) - yOverLength;
		// With data present, scroll so the latest reading lands two intervals right of the y axis:
		// xOri 100, xInterval 50, timeInterval 300000 ms and a last reading one hour after begin
		// give 3600000 * 50 / 300000 = 600 px, so xInit = 100 - 600 + 100 = -400 before clamping.
		if (keys.size() != 0) {
			long maxVal = keys.get(keys.size()-1) - begin;
			xInit -= Float.parseFloat(maxVal * xInterval / timeInterval + "");
			xInit += xInterval * 2;
			if (xInit < minXInit) {
				xInit = minXInit;
			} else if (xInit > maxXInit) {
				xInit = maxXInit;
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Order matters: the grid is on the base canvas, the curve layer is composited over it,
		// and the sliders are drawn last.
		drawXY(canvas);
		drawBrokenLine(canvas);
		drawSlide(canvas);
	}

	//绘制滑块和滑轴
	private void drawSlide(Canvas canvas) {
		// Size of the "+" glyph, used to place the end marks on both tracks.
		Rect directionRect = getTextBounds("+", slideTextPaint);
		// Only the one-day view has a horizontal slider; it spans xOri to half a thumb before the
		// right edge, with "+" at the left end and "—" at the right.
		if (dateMode == 1) {
			canvas.drawRect(new RectF(xOri,
					height - (slideBarSize >> 1) - (slideHeight >> 1),
					width - (slideBarSize >> 1),
					height - (slideBarSize >> 1) + (slideHeight >> 1)),
					slidePaint);
			canvas.drawText("+", 0, 1, xOri + (directionRect.width() >> 1), height - (slideBarSize >> 1) - (slideHeight >> 1) + (directionRect.height() * 3 >> 1), slideTextPaint);
			canvas.drawText("—", 0, 1, width - (slideBarSize >> 1) - directionRect.width() * 2, height - (slideBarSize >> 1) - (slideHeight >> 1) + (directionRect.height() * 3 >> 1), slideTextPaint);
			// Thumb centre is xOri plus xSlideLength, the offset onTouchEvent stores.
			slideBar.setBounds(new Rect((int) (xOri - (slideBarSize >> 1) + xSlideLength), height - slideBarSize, (int) (xOri + (slideBarSize >> 1) + xSlideLength), height));
			slideBar.draw(canvas);
		}
		// The vertical track runs from half a thumb below the top down to the x axis; its thumb
		// centre sits ySlideLength above yOri.
		canvas.drawRect(new RectF((slideBarSize >> 1) - (slideHeight >> 1), slideBarSize >> 1, (slideBarSize >> 1) + (slideHeight >> 1), yOri), slidePaint);
		canvas.drawText("+", 0, 1, (slideBarSize >> 1) - (directionRect.width() >> 1), (slideBarSize >> 1) + (directionRect.height() * 3 >> 1), slideTextPaint);
		canvas.drawText("—", 0, 1, (slideBarSize >> 1) - (directionRect.width() >> 1) - dpToPx(1), yOri - (directionRect.height() >> 1), slideTextPaint);
		slideBar.setBounds(new Rect(0, (int) (yOri - (slideBarSize >> 1) - ySlideLength), slideBarSize, (int) (yOri + (slideBarSize >> 1) - ySlideLength)));
		slideBar.draw(canvas);
	}

	//绘制坐标系
	private void drawXY(Canvas canvas) {
		//y轴
		canvas.drawLine(xOri - (xylinewidth >> 1), yOri, xOri - (xylinewidth >> 1), yInit - yInterval * (yValue.size() - 1) - yOverLength, xyPaint);
		xyTextPaint.setColor(xytextcolor);
		// One horizontal grid line and label per y value, spaced yInterval upward from yInit;
		// lines scrolled below the x axis are skipped.
		for (int i = 0; i < yValue.size(); i++) {
			float pianyiL = yInit - yInterval * i;
			if (pianyiL <= yOri) {
				canvas.drawLine(xOri + xylinewidth, pianyiL + (xylinewidth >> 1), xInit + xInterval * xValue.size(), pianyiL + (xylinewidth >> 1), xyPaint);
				String content = yValue.get(i) + "";
				Rect r = getTextBounds(content, xyTextPaint);
				// Label is right-aligned just left of the axis and centred vertically on its line.
				canvas.drawText(content, 0, content.length(), xOri - xylinewidth - yOffTextLength - r.width(), pianyiL + (r.height() >> 1), xyTextPaint);
			}
		}
		//x轴
		canvas.drawLine(xOri, yOri + (xylinewidth >> 1), xInit + xInterval * xValue.size(), yOri + (xylinewidth >> 1), xyPaint);
		// One vertical grid line per x label, spaced xInterval rightward from xInit and skipped if
		// scrolled left of the y axis; each label is centred under its line.
		for (int i = 0; i < xValue.size(); i++) {
			float pianyiL = xInit + xInterval * i;
			if (pianyiL >= xOri) {
				canvas.drawLine(pianyiL, yOri, pianyiL, yInit - yInterval * (yValue.size() - 1) - yOverLength, xyPaint);
				String content = xValue.get(i);
				Rect r = getTextBounds(content, xyTextPaint);
				canvas.drawText(content, 0, content.length(), pianyiL - (r.width() >> 1), yOri + xylinewidth + xOffTextLength + r.height(), xyTextPaint);
			}
		}
	}

	/**
	 * Converts readings to pixel points for the curve, thinning them outside the one-day view.
	 */
	private void initPoint() {
		List<PointF> sPoints = new ArrayList<>();
		long lastDate = 0;
		for (int i = 0; i < values.size(); i++) {
			// In date mode 1 every reading is plotted. Otherwise a reading is kept only if it is
			// at least timeInterval / 5 or one hour after the last kept one; with the 12- and
			// 24-hour intervals of modes 2 and 3 that means at least an hour apart. lastDate
			// starts at 0, so the first reading is kept.
			if (dateMode == 1
					|| keys.get(i) - lastDate >= (timeInterval / 5)
					|| (dateMode != 1 && keys.get(i) - lastDate >= hourMs)) {
				lastDate = keys.get(i);
				long length = keys.get(i) - begin;
				float pianyiL = xInit + Float.parseFloat(length * xInterval / timeInterval + "");
				// Height is the value's distance from the first grid value in grid steps: with
				// grid 17, 19, … and yInterval 92, a reading of 20 is 1.5 steps, 138 px above
				// yInit.
				float pianyiH = yInit - Float.parseFloat("" + yInterval * (values.get(keys.get(i)) - yValue.get(0))
						/ (yValue.get(1) - yValue.get(0)));
				//画点
				sPoints.add(new PointF(pianyiL, pianyiH));
			}
		}
		controlPoints.clear();
		// Each ControlPoint returned pairs a data point with the two control points that cubicTo
		// uses on either side of it.
		controlPoints.addAll(ControlPoint.getControlPointList(sPoints));
	}

	//绘制折线
	private void drawBrokenLine(Canvas canvas) {
		// The curve and bubble go into an offscreen layer bounded at the x axis, so nothing covers
		// the x labels or the bottom slider, and the strip left of xOri can be erased without
		// touching the y labels already on the base canvas.
		int saveCount = canvas.saveLayer(0, 0, width, yOri, null, Canvas.ALL_SAVE_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.parseColor("#3366FF"));
		initPoint();
		Path linePath = new Path();
		//画点
		if (controlPoints.size() > 1) {
			linePath.moveTo(controlPoints.get(0).getDataPoint().x, controlPoints.get(0).getDataPoint().y);
			for (int i = 0; i < controlPoints.size() - 1; i++) {
				// A horizontal gap wider than disInterval breaks the line. The point after the gap
				// becomes a lone dot when it is the last point or is also followed by a gap;
				// otherwise the path jumps to it and a new run starts.
				if (Math.abs((int)controlPoints.get(i + 1).getDataPoint().x - (int)controlPoints.get(i).getDataPoint().x) > disInterval) {
					if (i + 1 < controlPoints.size()-1) {
						if (Math.abs((int)controlPoints.get(i + 2).getDataPoint().x - (int)controlPoints.get(i + 1).getDataPoint().x) > disInterval) {
							canvas.drawCircle(controlPoints.get(i + 1).getDataPoint().x, controlPoints.get(i + 1).getDataPoint().y, dpToPx(1), linePaint);
						} else {
							linePath.moveTo(controlPoints.get(i + 1).getDataPoint().x, controlPoints.get(i + 1).getDataPoint().y);
						}
					} else {
						canvas.drawCircle(controlPoints.get(i + 1).getDataPoint().x, controlPoints.get(i + 1).getDataPoint().y, dpToPx(1), linePaint);
					}
				} else {
					// Points closer than disInterval are joined by a cubic segment through the
					// stored control points.
					linePath.cubicTo(controlPoints.get(i).getConPoint2().x, controlPoints.get(i).getConPoint2().y, controlPoints.get(i + 1).getConPoint1().x, controlPoints.get(i + 1).getConPoint1().y, controlPoints.get(i + 1).getDataPoint().x, controlPoints.get(i + 1).getDataPoint().y);
				}
			}
			canvas.drawPath(linePath, linePaint);
		} else if(controlPoints.size() == 1) {
			canvas.drawCircle(controlPoints.get(0).getDataPoint().x, controlPoints.get(0).getDataPoint().y, dpToPx(1), linePaint);
		}

		drawBox(canvas);

		// CLEAR erases the layer left of the y axis, hiding curve parts scrolled past it; the
		// xfermode is then reset so later draws with linePaint paint normally.
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(bgcolor);
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawRect(new RectF(0,0,xOri,height),linePaint);
		linePaint.setXfermode(null);
		// Compositing the layer here puts the curve over the grid.
		canvas.restoreToCount(saveCount);
	}

	//绘制折线上的矩形
	private void drawBox(Canvas canvas) {
		// Nothing is drawn until a tap selects a point.
		if (!isShow)
			return;

		String date;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

		if (keys.size() == 0)
			return;

		// Walks every reading rather than the thinned set, so selectIndex must be an index into
		// keys, as clickAction provides.
		for (int i = 0; i < values.size(); i++) {

			long length = keys.get(i) - begin;
			// Same time and value mapping as initPoint, so the marker sits on the curve.
			float pianyiL = xInit + Float.parseFloat(length * xInterval / timeInterval + "");
			float pianyiH = yInit - Float.parseFloat("" + yInterval * (values.get(keys.get(i)) - yValue.get(0))
							/ (yValue.get(1) - yValue.get(0)));

			if (selectIndex == i) {
				date =	sdf.format(new Date(keys.get(i)));
				drawFloatTextBox(canvas,
						pianyiL,
						pianyiH,
						date,
						values.get(keys.get(i)));
			}
		}
	}

	//绘制折线点击文理
	private void drawFloatTextBox(Canvas canvas, float pianYiL, float pianYiH, String date, double value) {
		// Guide line from the x axis to the top grid line, then a white dot with a ring at the
		// point.
		selectPaint.setColor(0xffccd9e0);
		selectPaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(pianYiL, yOri,pianYiL,yInit - yInterval * (yValue.size() - 1),selectPaint);
		selectPaint.setColor(Color.WHITE);
		selectPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(pianYiL, pianYiH,dpToPx(4),selectPaint);
		selectPaint.setColor(xytextcolor);
		selectPaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(pianYiL, pianYiH, dpToPx(2),selectPaint);
		Rect r;
		String content="";
		// Both bubble bitmaps are placed using this height.
		int h = selectBg.getHeight();

		// Values below the second-highest grid line get the bubble above the point; higher values
		// get it below, keeping it inside the grid.
		if (value < yValue.get(yValue.size() - 2)) {
			r = getTextBounds("" + 0, selectTextPaint);
			// Points more than one interval from the right edge get the bubble on their right;
			// otherwise it is mirrored to the left.
			if (pianYiL < width - xInterval) {
				canvas.drawBitmap(selectBg, dpToPx(5) + pianYiL, pianYiH - h + dpToPx(5), bgPaint);
				selectTextPaint.setColor(Color.BLACK);
				// Value with two decimals and the unit on the first row, the time on the second.
				content = String.format(Locale.ENGLISH, "%.2f", value) + " " + unit;
				canvas.drawText(content, r.width() * 2 + pianYiL + dpToPx(8), pianYiH - (h >> 1), selectTextPaint);
				selectTextPaint.setColor(xytextcolor);
				canvas.drawText(date, r.width() * 2 + pianYiL + dpToPx(8), pianYiH - (h >> 1) + (r.height() * 3 >> 1), selectTextPaint);
			} else {
				canvas.drawBitmap(leftSelectBg, pianYiL - dpToPx(5) - leftSelectBg.getWidth(), pianYiH - h + dpToPx(5), bgPaint);
				selectTextPaint.setColor(Color.BLACK);
				content = String.format(Locale.ENGLISH, "%.2f", value) + " " + unit;
				canvas.drawText(content, pianYiL - r.width() * 2 - dpToPx(8) - (leftSelectBg.getWidth() >> 1), pianYiH - (h >> 1), selectTextPaint);
				selectTextPaint.setColor(xytextcolor);
				canvas.drawText(date, pianYiL - r.width() * 2 - dpToPx(8) - (leftSelectBg.getWidth() >> 1), pianYiH - (h >> 1) + (r.height() * 3 >> 1), selectTextPaint);
			}
		} else {
			r = getTextBounds("" + 0, selectTextPaint);
			if (pianYiL < width - xInterval) {
				canvas.drawBitmap(leftSelectBg, dpToPx(5) + pianYiL, pianYiH - dpToPx(5), bgPaint);
				selectTextPaint.setColor(Color.BLACK);
				content = String.format(Locale.ENGLISH, "%.2f", value) + " " + unit;
				canvas.drawText(content, r.width() * 2 + pianYiL + dpToPx(8), (h >> 1) + pianYiH - dpToPx(10), selectTextPaint);
				selectTextPaint.setColor(xytextcolor);
				canvas.drawText(date, r.width() * 2 + pianYiL + dpToPx(8), (h >> 1) + pianYiH + (r.height() * 3 >> 1) - dpToPx(10), selectTextPaint);
			} else {
				canvas.drawBitmap(selectBg, pianYiL - dpToPx(5) - leftSelectBg.getWidth(), pianYiH - dpToPx(5), bgPaint);
				selectTextPaint.setColor(Color.BLACK);
				content = String.format(Locale.ENGLISH, "%.2f", value) + " " + unit;
				canvas.drawText(content, pianYiL - r.width() * 2 - dpToPx(8) - (leftSelectBg.getWidth() >> 1), (h >> 1) + pianYiH - dpToPx(10), selectTextPaint);
				selectTextPaint.setColor(xytextcolor);
				canvas.drawText(date, pianYiL - r.width() * 2 - dpToPx(8) - (leftSelectBg.getWidth() >> 1), (h >> 1) + pianYiH + (r.height() * 3 >> 1) - dpToPx(10), selectTextPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The start point decides which control a whole drag belongs to.
				clickStartX = event.getX();
				clickStartY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Drags that began in the band below the x axis, from half a thumb left of xOri to
				// the right edge, drive the horizontal slider.
				if (clickStartX > xOri - (slideBarSize >> 1) && clickStartX < width && clickStartY > yOri && clickStartY < height) {
					if (dateMode == 1) {
						xSlideLength = event.getX() - xOri;
						if (xSlideLength < 0) {
							xSlideLength = 0;
						} else if (xSlideLength > slideWidth) {
							xSlideLength = slideWidth;
						}
						// The time at the anchor position is captured once per drag, on the scale
						// before this move, so repeated rescaling keeps the same moment two
						// intervals from the left; it is reset to 0 when a move falls outside both
						// sliders.
						if (time == 0) {
							time = begin + (long)((xOri - xInit + xInterval * 2) * timeInterval/(xInterval));
						}
						// The track is cut into intervalMins.length - 1 equal parts: with
						// slideWidth 800 each is 100 px, so an offset of 250 picks index 2, 15
						// minutes, and only the far end picks 240.
						intervalMin = intervalMins[(int) (xSlideLength / ((slideWidth * 1f) / (intervalMins.length - 1)))];
						initXValueList();
						// The gap that breaks the line follows the new scale, as in onLayout.
						disInterval = xInterval * offInterval / timeInterval + 1;
						// Limits and position are recomputed for the new scale so the captured
						// time stays two intervals right of the axis.
						minXInit = width - xInterval * xValue.size();
						xInit = xOri;
						maxXInit = xInit;
						long maxVal = time - begin;
						xInit -= Float.parseFloat(maxVal * xInterval / timeInterval + "");
						xInit += xInterval * 2;
						if (xInit < minXInit) {
							xInit = minXInit;
						} else if (xInit > maxXInit) {
							xInit = maxXInit;
						}
						invalidate();
						// Returning here keeps the drag from also panning the chart through the
						// gesture detector.
						return true;
					}
				}
				// Drags that began left of the y axis and above the bottom slider band drive the
				// vertical slider.
				if (clickStartX > 0 && clickStartX < xOri && clickStartY > 0 && clickStartY < yOri + (slideBarSize >> 1)) {
					// Offset is measured upward from the axis and clamped to the track.
					ySlideLength = yOri - event.getY();
					if (ySlideLength < 0) {
						ySlideLength = 0;
					} else if (ySlideLength > yOri - (slideBarSize >> 1)) {
						ySlideLength = yOri - (slideBarSize >> 1);
					}
					if (isTemp) {
						// For temperature the step falls from step toward its smallest size as the
						// thumb rises. Below 10 it moves in tenths: step 2 on a 400 px track gives
						// 20 parts of 20 px, and an offset of 130 gives 2 - 6 * 0.1 = 1.4. From 10
						// up it moves in whole units.
						double baseStep = 0.1d;
						if (step < 10) {
							double verticalErr = (yOri - (slideBarSize >> 1)) / (step / baseStep);
							s = step - Math.floor(ySlideLength / verticalErr) * baseStep;
						} else {
							baseStep = 1;
							double verticalErr = (yOri - (slideBarSize >> 1)) / step;
							s = step - Math.floor(ySlideLength / verticalErr) ;
						}
						if (s < baseStep) {
							s = baseStep;
						} else if (s > step) {
							s = step;
						}
					} else {
						// Other data picks from intervalHumi, with the track cut into five equal
						// parts.
						s = intervalHumi[(int) (ySlideLength / (((yOri - (slideBarSize >> 1)) * 1f) / (intervalHumi.length - 1)))];
					}
					// Grid values are rebuilt over the fixed low to high range at the new step,
					// rounded to one decimal; yInterval keeps its layout value, so a finer step
					// makes the grid taller than the plot and reachable by scrolling.
					int interval = (int) Math.floor((high - low) / s);
					yValue.clear();
					for (int i = 0; i < interval + 1; i++) {
						yValue.add(Double.valueOf(String.format(Locale.ENGLISH, "%.1f", low + i * s)));
					}
					maxYInit = yOri;
					yInit = maxYInit;
					// Lower scroll limit follows the new number of lines.
					minYInit = height - yInterval * (yValue.size() - 1) - yOverLength;
					if (yOffset == 0) {
						yOffset = (high + low) / 2d;
					}
					// Scrolls so yOffset sits 3.5 grid lines above the x axis: a value v lies
					// yInterval * (v - first) / s above yInit, so this yInit places yOffset at
					// yOri - 3.5 * yInterval before clamping.
					yInit += Float.parseFloat("" + ((yOffset - yValue.get(0)) / s - 3.5) * yInterval);
					if (yInit < maxYInit) {
						yInit = maxYInit;
					} else if (yInit > height - minYInit) {
						yInit = height - minYInit;
					}
					invalidate();
					return true;
				}
				// Any other move records the value now 3.5 lines above the axis, the inverse of
				// the mapping above, so the next step change keeps it in view; time is cleared so
				// the next horizontal drag captures a fresh anchor.
				if (s != 0) {
					yOffset = low + (((yInit - yOri) / yInterval + 3.5) * s);
				}
				time = 0;
				break;
			case MotionEvent.ACTION_UP:
				// A release less than 5 px sideways from the press counts as a tap; vertical
				// movement is not checked.
				if (Math.abs(event.getX() - clickStartX) < 5) {
					clickAction(event);
				}
				break;
		}
		// Every event not consumed by a slider also reaches the gesture detector, so taps and pans
		// share one stream.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public class ChartGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any fling in progress.
			scroller.abortAnimation();
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scroll distances run opposite to the finger, so subtracting moves content with it;
			// both axes are clamped to the limits set in onLayout.
			xInit -= distanceX;
			yInit -= distanceY;
			if (xInit < minXInit) {
				xInit = minXInit;
			} else if (xInit > maxXInit) {
				xInit = maxXInit;
			}
			if (yInit < maxYInit) {
				yInit = maxYInit;
			} else if (yInit > height - minYInit) {
				yInit = height - minYInit;
			}
			invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The scroller animates from the current origin within the same limits; computeScroll
			// copies its position back each frame.
			scroller.fling((int) xInit, (int) yInit, (int) velocityX, (int) velocityY, (int) minXInit, (int) maxXInit, (int) maxYInit, (int) (height - minYInit));
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// While the fling runs, its position becomes the content origin and another frame is
		// requested.
		if (scroller.computeScrollOffset()) {
			xInit = scroller.getCurrX();
			yInit = scroller.getCurrY();
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Selects the plotted point nearest a tap horizontally, or clears the selection when the same
	 * point is tapped again.
	 */
	private void clickAction(MotionEvent event) {
		float clickLeftX = event.getX();

		long lastDate = 0;
		for (int i = 0; i < values.size(); i++) {
			// Uses the same thinning as initPoint, so only drawn points can be hit.
			if (dateMode == 1
					|| keys.get(i) - lastDate >= (timeInterval / 5)
					|| (dateMode != 1 && keys.get(i) - lastDate >= hourMs)) {
				lastDate = keys.get(i);
				long length = keys.get(i) - begin;
				float pianyi = xInit + Float.parseFloat(length * xInterval / timeInterval + "");
				// Hit window is a tenth of an interval either side, ±5 px for xInterval 50; the
				// first match wins.
				if (clickLeftX >= pianyi -xInterval/10f && clickLeftX <= pianyi+xInterval/10f) {
					if (selectIndex != i)
					{
						selectIndex = i;
						isShow=true;
					}else{
						selectIndex=-1;
						isShow=false;
					}
					invalidate();
					break;
				}
			}
		}
	}

	private void initXValueList() {
		// Each label covers intervalMin minutes; 15 gives 900000 ms per interval and 96 labels
		// from "00:00" to "23:45".
		timeInterval = intervalMin * 60 * 1000;
		int size = 24 * 60 / intervalMin;
		xValue.clear();
		for (int i = 0; i < size; i++) {
			int tempTotal = i * intervalMin;
			int tempMin = tempTotal % 60;
			int tempHour = tempTotal / 60;
			String min = tempMin < 10 ? "0"+tempMin:""+tempMin;
			String hour = tempHour < 10 ? "0"+tempHour:""+tempHour;
			xValue.add( hour + ":" + min);
		}
	}

	public void setValue(String unit,
						 DateRange df,
						 int valOffInt,
						 List<HistoryValueBean> data,
						 boolean isTemp,
						 int dateMode,
						 long offInterval) {
		// Stops any fling so it cannot overwrite the origin recomputed for the new data.
		scroller.abortAnimation();
		this.unit = unit;
		this.isTemp = isTemp;
		this.dateMode = dateMode;
		this.offInterval = offInterval;
		begin = df.dateBegin.getTime();
		// Both thumbs return to their start.
		xSlideLength = 0;
		ySlideLength = 0;
		// Mode 1 starts at 5 minutes per label; its xInterval and disInterval are set in onLayout.
		if (dateMode == 1) {
			intervalMin = 5;
			initXValueList();
		} else if (dateMode == 2) {
			// Mode 2 maps 12 hours to 100dp and labels each of 7 days from begin at 00:00 and
			// 12:00 with its abbreviated weekday; disInterval is one hour of pixels plus one.
			xInterval = dpToPx(100);
			timeInterval = 12 * 60 * 60 * 1000L;
			disInterval = xInterval/12+1;
			SimpleDateFormat sdf = new SimpleDateFormat("EEE");
			xValue.clear();
			for ( int i = 0; i < 7; i ++) {
				String date = sdf.format(begin + timeInterval * 1L * i * 2L);
				xValue.add( date + " 00:00");
				xValue.add( date + " 12:00");
			}
		} else if (dateMode == 3) {
			// Mode 3 maps a day to 100dp, with as many daily labels as SimpleTools.getMonthLastDay
			// returns for begin; disInterval is again one hour of pixels plus one.
			xInterval = dpToPx(100);
			timeInterval = 24 * 60 * 60 * 1000L;
			disInterval = xInterval/24+1;
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
			xValue.clear();
			for ( int i = 0; i < SimpleTools.getMonthLastDay(begin); i ++) {
				xValue.add(sdf.format(begin + timeInterval * 1L * i) + " 00:00");
			}
		}

		yValue.clear();
		// Raw readings are compared by value; data must be non-empty or Collections.max throws.
		HistoryValueBean max = Collections.max(data, (o1, o2) -> o1.getValue() - o2.getValue());
		HistoryValueBean min = Collections.min(data, (o1, o2) -> o1.getValue() - o2.getValue());
		// Readings become (value + valOffInt) / 100, converted for ℉ with F = C × 1.8 + 32, and
		// the range is widened outward to whole numbers.
		double up = (max.getValue() + valOffInt)/100d;
		double down = (min.getValue() + valOffInt)/100d;
		if (unit.equals("℉")) {
			high = (int) Math.ceil(up * 1.8d + 32);
			low = (int) Math.floor(down * 1.8d + 32);
		} else {
			high = (int) Math.ceil(up);
			low = (int) Math.floor(down);
		}

		if (isTemp) {
			// The temperature axis gets 8 lines centred on the midpoint; for example, low 18 and
			// high 30 give step 2, median 24, start 17, so lines run from 17 to 31.
			step = (int) Math.ceil((high - low) / 6d);
			if (step < 1d)
				step = 1d;
			long median = Math.round((high + low)/2d);
			int start = (int) Math.floor(median - step * 3.5);
			for (int i = 0; i < 8; i++) {
				double value = start + i * step;
				yValue.add(value);
			}
		} else {
			// Other data gets a fixed 0 to 100 grid in steps of 20.
			for (int i = 0; i < 6; i++) {
				yValue.add((double) (i * 20));
			}
		}
		// From here low and high are the grid bounds, not the data extremes.
		high = yValue.get(yValue.size()-1).intValue();
		low = yValue.get(0).intValue();

		values.clear();
		// Values use the same conversion as the range, with ℉ rounded to two decimals; a repeated
		// dateline overwrites the earlier reading.
		for (int i = 0; i < data.size(); i++) {
			if (unit.equals("℉")) {
				values.put(data.get(i).getDateline(), Double.valueOf(String.format(Locale.ENGLISH, "%.2f", (data.get(i).getValue() + valOffInt) / 100d * 1.8d + 32)));
			} else {
				values.put(data.get(i).getDateline(), (data.get(i).getValue() + valOffInt)/100d);
			}
		}
		keys.clear();
		// keys mirrors the map's sorted order for index access while drawing and hit-testing.
		keys.addAll(new ArrayList<>(values.keySet()));

		// Passing through GONE requests a new layout, so onLayout recomputes yInterval and the
		// initial scroll for the new data.
		this.setVisibility(View.GONE);
		this.setVisibility(View.VISIBLE);
		invalidate();
	}

	private Rect getTextBounds(String text, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}

	private int dpToPx(int dp) {
		// Rounds half away from zero; 10dp at density 2.75 is 27.5, giving 28.
		return (int) (dp * getContext().getResources().getDisplayMetrics().density + (dp >= 0 ? 0.5f : -0.5f));
	}

	private int spToPx(int sp) {
		return (int) (sp * getContext().getResources().getDisplayMetrics().scaledDensity + (sp >= 0 ? 0.5f : -0.5f));
	}

}

package com.valbenia.minikeeper.widget.trendview;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Two Control points and one Data point used for drawing curved line
 */
public class ControlPoint {

    /**
     * Handle length as a fraction of the horizontal gap between neighbouring data points, so 0.25
     * puts each control point a quarter of the way across.
     */
    private static final double SMOOTHNESS = 0.25;

    private PointF conPoint1;
    private PointF conPoint2;
    private PointF dataPoint;

    public ControlPoint(PointF conPoint1, PointF conPoint2, PointF dataPoint) {
        this.conPoint1 = conPoint1;
        this.conPoint2 = conPoint2;
        this.dataPoint = dataPoint;
    }

    public PointF getConPoint1() {
        return conPoint1;
    }

    public void setConPoint1(PointF conPoint1) {
        this.conPoint1 = conPoint1;
    }

    public PointF getConPoint2() {
        return conPoint2;
    }

    public void setConPoint2(PointF conPoint2) {
        this.conPoint2 = conPoint2;
    }

    public PointF getDataPoint() {
        return dataPoint;
    }

    public void setDataPoint(PointF dataPoint) {
        this.dataPoint = dataPoint;
    }

    /**
     * Returns one entry per data point, in the same order; an empty list gives an empty result.
     * conPoint1 is the handle arriving at the data point and conPoint2 the handle leaving it.
     */
    public static List<ControlPoint> getControlPointList (List<PointF> dataPointList) {

        List<ControlPoint> controlPointList = new ArrayList<>();

        //Control Points
        float conPoint1X = 0, conPoint1Y = 0, conPoint2X = 0, conPoint2Y = 0;

        //For each data point, compute the corresponding control points
        for (int i = 0; i<dataPointList.size(); i++) {

            if (i == 0) {  // For the first data point

                // The first point has no incoming segment, so its incoming handle sits on the
                // point itself.
                conPoint1X = dataPointList.get(i).x;
                conPoint1Y = dataPointList.get(i).y;

                if (dataPointList.size() > 1) {  //There are at least two data points, compute conPoint2 using dataPoint1 and dataPoint2
                    double gradient = Math.atan2(dataPointList.get(i + 1).y - dataPointList.get(i).y, dataPointList.get(i + 1).x - dataPointList.get(i).x); //slope angle
                    // proximity * cos(gradient) reduces to the x distance, so the offset is dx *
                    // SMOOTHNESS. For (0,0) to (40,10), conPoint2X = 0 + 40 * 0.25 = 10.
                    double proximity = (dataPointList.get(i + 1).x - dataPointList.get(i).x) / Math.cos(gradient);
                    conPoint2X = dataPointList.get(i).x + Float.valueOf("" + proximity * SMOOTHNESS * Math.cos(gradient));
                    // The handle keeps the point's own y, so the curve leaves horizontally.
                    conPoint2Y = dataPointList.get(i).y;
                } else {  //There is only one data point
                    // With a single point there is no outgoing segment, and the handle is placed
                    // at the origin.
                    conPoint2X = 0;
                    conPoint2Y = 0;
                }

            } else if (i == dataPointList.size()-1){ // For the last one

                conPoint2X = dataPointList.get(i).x;
                conPoint2Y = dataPointList.get(i).y;

                double gradient = Math.atan2(dataPointList.get(i).y - dataPointList.get(i-1).y, dataPointList.get(i).x - dataPointList.get(i-1).x); //slope angle
                double proximity = (dataPointList.get(i).x - dataPointList.get(i-1).x) / Math.cos(gradient);
                // This mirrors the first point: the handle is pulled back by a quarter of the last
                // gap and kept level.
                conPoint1X = dataPointList.get(i).x - Float.valueOf(""+proximity*SMOOTHNESS*Math.cos(gradient));
                conPoint1Y = dataPointList.get(i).y;

            } else {  //For those in between, compute p1 and p2 using 3 data points

                // Neighbouring points with equal x make these slopes infinite or NaN.
                float tangentSlope1 = (dataPointList.get(i).y - dataPointList.get(i-1).y) /
                        (dataPointList.get(i).x - dataPointList.get(i-1).x);

                float tangentSlope2 = (dataPointList.get(i+1).y - dataPointList.get(i).y) /
                        (dataPointList.get(i+1).x - dataPointList.get(i).x);

                float tangentSlope = (tangentSlope1 + tangentSlope2) / 2;

                // At a turn (the neighbouring slopes differ in sign, or one is flat) both handles
                // stay level at the point's y instead of following the averaged slope.
                if (tangentSlope1 * tangentSlope2 <= 0) {
                    tangentSlope = 0;
                }

                double gradient1 = Math.atan2(dataPointList.get(i).y - dataPointList.get(i-1).y, dataPointList.get(i).x - dataPointList.get(i-1).x); //slope angle
                double proximity1 = (dataPointList.get(i).x - dataPointList.get(i-1).x) / Math.cos(gradient1);
                conPoint1X = dataPointList.get(i).x - Float.valueOf(""+proximity1*SMOOTHNESS*Math.cos(gradient1));
                // Both handles lie on one line through the data point, so the curve stays smooth
                // where segments join.
                conPoint1Y = dataPointList.get(i).y - (dataPointList.get(i).x - conPoint1X) * tangentSlope;

                double gradient2 = Math.atan2(dataPointList.get(i+1).y - dataPointList.get(i).y, dataPointList.get(i+1).x - dataPointList.get(i).x); //slope angle
                double proximity2 = (dataPointList.get(i+1).x - dataPointList.get(i).x) / Math.cos(gradient2);
                conPoint2X = dataPointList.get(i).x + Float.valueOf(""+proximity2*SMOOTHNESS*Math.cos(gradient2));
                conPoint2Y = dataPointList.get(i).y + (conPoint2X - dataPointList.get(i).x) * tangentSlope;

            }

            PointF aConPoint1 = new PointF(conPoint1X, conPoint1Y);
            PointF aConPoint2 = new PointF(conPoint2X, conPoint2Y);
            PointF aDataPoint = new PointF(dataPointList.get(i).x, dataPointList.get(i).y);
            ControlPoint newControlPoint = new ControlPoint(aConPoint1, aConPoint2, aDataPoint);
            controlPointList.add(newControlPoint);
        }

        return controlPointList;

    }

}

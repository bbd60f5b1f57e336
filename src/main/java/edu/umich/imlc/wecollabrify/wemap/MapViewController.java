/*
 * Draws a 4000 by 4000 concept map of oval nodes and arrowed edges on a pannable, zoomable Android
 * view, and turns touch gestures into map edits. Map coordinates become screen pixels through the
 * shared translate offset and scale. onDraw clamps the offset, then drawModel paints background,
 * grid, borders, edges and nodes in that order. One finger runs touch_start, touch_move and
 * touch_up, and touch_up opens an edit, move, link or create dialog; two fingers pan or pinch-zoom
 * instead. Each edit changes the map first, is sent through the parent activity, and is either
 * rolled back when sending fails in a session or written to the database; parsePacket applies
 * incoming events the same way.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The paints, scale, zoom limits, screen rectangles and autoscroll flags are static, so they are
 * shared by every instance of this view and a call to init on one instance resets them for all.
 */
public class MapViewController extends View implements Serializable {

    private static final long serialVersionUID = 1L;

    LayoutInflater li = LayoutInflater.from(this.getContext());
    private final String TAG = "MapViewController";

    protected Globals gv;

    private Path thePath;
    /**
     * pen is reconfigured inside the draw methods: drawGrid turns anti-aliasing off and back on,
     * and drawEdges changes color, width, text size and alignment. Each user therefore sets the
     * attributes it needs before drawing.
     */
    private static Paint pen = new Paint();
    private static Paint brush = new Paint();
    private static Paint pathPen =  new Paint();
    private Path edgeArrowPath;

    /**
     * TOUCH_TOLERANCE is the pixel movement needed before a stroke point or pan step is taken;
     * ZOOM_TOLERANCE is the change in finger spacing, in pixels, needed before the zoom moves.
     */
    private final static float TOUCH_TOLERANCE = 1;
    private final static float ZOOM_TOLERANCE = 30;
    private final static float STROKEWIDTH = 10f;
    private final static float PENWIDTH = 4f;
    private final static float TEXTSIZE = 35f;

    /**
     * Size of the virtual map. Node locations, translate, screenVirtRect and the anchor and last
     * points are all in these units, while touch coordinates and the stroke path are in pixels.
     */
    private static final int MAX_X = 4000;
    private static final int MAX_Y = 4000;

    private final int canvasColor = 0xFFFFFFFF;

    /**
     * screenPhysRect is the view in pixels. screenVirtRect is the part of the map on screen, from
     * translate to translate plus view size over scale. At scale 0.5 on a 1280 by 800 view with
     * translate (1000, 1500), it is (1000, 1500, 3560, 3100). Both are recomputed in init and in
     * every onDraw, and the draw methods skip items outside screenVirtRect.
     */
    private static RectF screenPhysRect = new RectF();
    private static Rect screenVirtRect = new Rect();

    // dimensions of the screen in pixels
    private int screenWidth;
    private int screenHeight;

    /**
     * Autoscroll bands, each 5% of the view deep along one side, rebuilt by touch_move from the
     * current view size; on a 1280 pixel wide view the right band starts at x 1216.
     */
    private static RectF screenEdgeTop = new RectF();
    private static RectF screenEdgeBottom = new RectF();
    private static RectF screenEdgeLeft = new RectF();
    private static RectF screenEdgeRight = new RectF();
    /**
     * These flags are written on the UI thread by touch_move, scroll_start and touch_up and read
     * by the edgeScroller loop, so they are volatile to make each write visible to that thread.
     */
    private static volatile boolean scrollEdgeTop = false, scrollEdgeBottom = false, scrollEdgeLeft = false, scrollEdgeRight = false;

    /**
     * Scratch rectangle reused by drawNodes, drawEdges and drawPageEdges. Each sets it before
     * reading it, so nothing carries over from one use to the next.
     */
    private static RectF rectangle = new RectF();

    /**
     * Holds the nodes and edges. Drawing reads it, while gestures, dialogs and received packets
     * change it.
     */
    final Map map = new Map();

    // last touch coordinates of the first and second finger
    private float mX, mY, mX1, mY1;

    /**
     * isScroll is true from the second finger landing until the last finger lifts. While it is
     * set, moves pan or zoom, and the final lift skips touch_up. isMovingNode is set when a stroke
     * starts on a node and makes touch_move draw a straight line from that node.
     */
    private Boolean isScroll = false;
    private Boolean isMovingNode = false;
    /**
     * Raised on every finger down and lowered on every secondary finger up; moves pan or zoom only
     * while it is 2 or 3.
     */
    private int fingerCount = 0;
    /**
     * Finger spacing in pixels at the last applied zoom step. It is only updated when a zoom is
     * applied, so small pinch changes add up until together they pass ZOOM_TOLERANCE.
     */
    private float mDist;
    /**
     * Pixels per map unit. init sets minScale so the longer map side fills the longer screen side
     * (1280 / 4000 = 0.32). maxScale starts at 1.0 and is raised only if minScale exceeds it, and
     * scale starts at maxScale, fully zoomed in.
     */
    private static float scale = 0.5f;
    private static float minScale = 1.0f;
    private static float maxScale = minScale * 1.0f;
    /**
     * Map coordinate shown at the view's top-left corner. A map point becomes pixels as (p -
     * translate) * scale, so with translate (1360, 1600) and scale 1 the map center (2000, 2000)
     * draws at (640, 400).
     */
    private Point translate = new Point(0,0);
    protected WeMapActivity parent;
    protected String color;

    private final int edgeArrowSideLength = 30;
    /**
     * Height of an equilateral triangle with side 30: sin(60 degrees) * 30, about 25.98. It sets
     * the arrowhead depth, and drawEdges reserves twice this length when fitting edge titles.
     */
    private final float edgeArrowHeight = (float) (Math.sin(Math.PI / 3d) * edgeArrowSideLength);
    private Paint arrowPaint = new Paint();

    /**
     * Midpoint of the two fingers in pixels, taken when the pinch starts; scroll_move keeps the
     * map point under it fixed while the scale changes.
     */
    private PointF zoomAnchor = new PointF();

    /**
     * Background loop that auto-scrolls while a drag is held inside a screen-edge band. Every 250
     * ms it moves the view by 5% of the screen size toward each flagged edge, so a 1280 px wide
     * screen moves by 64 per tick. It ends when interrupted, which the activity does when it is
     * destroyed, and init() must start it only once, because starting a Thread twice throws
     * IllegalThreadStateException.
     */
    Thread edgeScroller = new Thread() {
        @Override
        public void run() {
            while (true) {
                // autoscroll at the edges
                if (scrollEdgeTop) {
                    // Each step only moves translate, and the clamps keep it inside the map.
                    // onDraw clamps it again with the current scale, and the new offset appears
                    // the next time the view is drawn.
                    translate.y = (int) Math.max(0, translate.y - screenHeight * 0.05);
                }
                if (scrollEdgeBottom) {
                    translate.y = (int) Math.min(MAX_Y - screenHeight, translate.y + screenHeight * 0.05);
                }
                if (scrollEdgeLeft) {
                    translate.x = (int) Math.max(0, translate.x - screenWidth * 0.05);
                }
                if (scrollEdgeRight) {
                    translate.x = (int) Math.min(MAX_X - screenWidth, translate.x + screenWidth * 0.05);
                }
                try {
                    sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };

    private WeCollabrifyAlertDialog alertDialog;

    private Context aContext;
    /**
     * Color the open dialog will apply, shared by every dialog and the color picker. The edit
     * dialogs load the item's own color into it, while the create dialogs reuse whatever it holds,
     * black until the first pick.
     */
    private int selectedColor;
    /**
     * Direction the open link dialog will save; the direction button cycles it and the Save or
     * Create handler reads it.
     */
    private WeMapProtocolBuffer.Direction_PB selectedEdgeDirection;

    /**
     * Constructor used when the view is inflated from a layout. It only sets the default color;
     * paths, sizes, paints and the scroll thread wait for init.
     */
    public MapViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

        aContext = getContext();
        selectedColor = WeMapColors.Black.getColor(aContext);
    }

    /**
     * Must run before the first draw or touch, because thePath and edgeArrowPath are created here
     * and onDraw calls thePath.isEmpty(). It reads the display size, sets the zoom range and
     * starting scale, centers the window on the map, configures the shared paints, stores the
     * activity used for sending and starts edgeScroller. On a 1280 by 800 display at scale 1, the
     * window is centered with translate (1360, 1600).
     */
    public void init(final Context context, final WeMapActivity activity, Globals globals) {
        this.gv = globals;

        //initialize paths for user drawing, and edge pointers
        thePath = new Path();
        edgeArrowPath = new Path();

        screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        // Integer sizes are divided as floats because of the cast on the first operand, e.g. 1280f
        // / 4000 = 0.32, not 0.
        minScale = (float) Math.max(screenWidth, screenHeight) / (Math.max(MAX_X, MAX_Y));
        maxScale = Math.max(minScale, maxScale);
        scale = maxScale;

        //center canvas
        translate.x = (int) ((MAX_X - screenWidth/scale)/2);
        translate.y = (int) ((MAX_Y - screenHeight/scale)/2);

        // BRUSHES AND PENS
        brush.setStrokeWidth(STROKEWIDTH);
        brush.setAntiAlias(true);
        brush.setDither(true);

        pen.setStrokeWidth(PENWIDTH);
        pen.setAntiAlias(true);
        pen.setDither(true);
        pen.setTextSize(TEXTSIZE);

        pathPen.setAntiAlias(true);
        pathPen.setDither(true);
        pathPen.setColor(0xFF000000);
        pathPen.setStyle(Paint.Style.STROKE);
        pathPen.setStrokeJoin(Paint.Join.ROUND);
        pathPen.setStrokeCap(Paint.Cap.ROUND);
        pathPen.setStrokeWidth(5f);

        arrowPaint.setColor(0xFF000000);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setDither(true);
        arrowPaint.setStrokeJoin(Paint.Join.ROUND);
        arrowPaint.setStrokeWidth(1f);

        screenPhysRect.set(0, 0, screenWidth, screenHeight);
        screenVirtRect.set(translate.x, translate.y, (int)(translate.x + screenWidth/scale), (int)(translate.y + screenHeight/scale));

        parent = activity;
        edgeScroller.start();
    }

    /**
     * Uses the view's own size, which can differ from the display size read in init. It then
     * clamps translate so the window from translate to translate + size / scale stays inside the
     * map. Right and bottom are clamped first, then left and top, so when the window is wider than
     * the map at this scale, the first clamp goes negative and translate ends at 0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //get physical screen dimensions

        screenWidth = getWidth();
        screenHeight = getHeight();

        if (translate.x + screenWidth/scale > MAX_X) {
            translate.x = (int) (MAX_X - screenWidth/scale);
        }
        if (translate.y + screenHeight/scale > MAX_Y) {
            translate.y = (int) (MAX_Y - screenHeight/scale);
        }

        translate.x = Math.max(translate.x, 0);
        translate.y = Math.max(translate.y, 0);

        screenPhysRect.set(0, 0, screenWidth, screenHeight);
        screenVirtRect.set(translate.x, translate.y, (int)(translate.x + screenWidth/scale), (int)(translate.y + screenHeight/scale));

        // The in-progress stroke is drawn last, over the map; its points are already in pixels, so
        // it is not translated.
        drawModel(canvas);
        if(!thePath.isEmpty()) {
            canvas.drawPath(thePath, pathPen);
        }
    }

    /**
     * Each layer covers the ones before it. The background fill erases the previous frame, and
     * edges are drawn before nodes, so the node ovals hide the edge ends.
     */
    private void drawModel(Canvas canvas) {
        canvas.drawColor(canvasColor);
        //draw origin point
        brush.setARGB(179, 0, 0, 255);
        brush.setShader(null);

        if (screenVirtRect.contains(MAX_X/2, MAX_Y/2)) {
            Point p = new Point(MAX_X/2, MAX_Y/2);
            translateToPhysical(p);
            canvas.drawCircle(p.x, p.y, STROKEWIDTH * scale, brush);
        }

        //draw grid
        drawGrid(canvas);

        //draw page borders and model edges

        drawPageEdges(canvas);
        drawEdges(canvas);

        //draw model points

        drawNodes(canvas);
    }

    /**
     * Draws grid lines every 40 map units, converted to pixels. Every tenth line, at map multiples
     * of 400, is red and the rest are blue. The pen is set to a 1 pixel width without
     * anti-aliasing for crisp lines and restored afterward.
     */
    private void drawGrid(Canvas canvas){
        pen.setAntiAlias(false);
        pen.setDither(false);
        pen.setStrokeWidth(1);
        float lineDist = 40*scale;
        // The first line sits where the next multiple of 40 map units enters the screen. At scale
        // 1 with translate.x 1390, 1390 % 40 = 30, so the first line is at pixel 10, which is map
        // x 1400.
        for (float i = lineDist-translate.x*scale%lineDist; i < screenWidth; i += lineDist) {
            // translate * scale + i is the line's map position times scale. It is red when that
            // value is a multiple of 400 * scale, and the 0.1 window catches rounding on either
            // side. In the example above, map x 1600 lies at pixel 210 and is red, while map x
            // 1400 is blue.
            if ( ((translate.x*scale + i) % (10*lineDist) < 0.1)
            ||   ((translate.x*scale + i) % (10*lineDist) > 10*lineDist-0.1) ) {  // avoid floating point weirdness
                pen.setARGB(127,200,0,0);
            } else {
                pen.setARGB(85,0,0,200);
            }
            canvas.drawLine(i,0,i,screenHeight, pen);
        }
        for (float i = lineDist-translate.y*scale%lineDist; i < screenHeight; i += lineDist) {
            if ( ((translate.y*scale + i) % (10*lineDist) < 0.1)
                    ||   ((translate.y*scale + i) % (10*lineDist) > 10*lineDist-0.1) ) {  // avoid floating point weirdness
                pen.setARGB(127,200,0,0);
            } else {
                pen.setARGB(85,0,0,200);
            }
            canvas.drawLine(0,i,screenWidth,i, pen);
        }
        // Restores the drawing attributes other methods expect from pen after the grid changed
        // them.
        pen.setStrokeWidth(PENWIDTH);
        pen.setAntiAlias(true);
        pen.setDither(true);
    }

    /**
     * Sizes each node oval from its title, draws a rim and a fill, then the title, for nodes whose
     * rim box touches the visible window. The text paint and node paint are created once per call
     * and reused for every node.
     */
    private void drawNodes(Canvas canvas){
        Point p = new Point();
        Rect textRectangle = new Rect();
        Paint nodeTextBrush = new Paint();
        nodeTextBrush.setTextAlign(Paint.Align.LEFT);
        nodeTextBrush.setAntiAlias(true);
        nodeTextBrush.setDither(true);
        Paint nodeBrush = new Paint();
        nodeBrush.setAntiAlias(true);
        nodeBrush.setDither(true);

        for (Node n : map.getNodes() ) {
            int xcoord = n.getLocation().x;
            int ycoord = n.getLocation().y;
            nodeTextBrush.setColor(0xFF000000);
            int nodeColor = n.getColor();

            Utils.print("Drawing node with title: %s and color %d", n.getTitle(), nodeColor);
            // A node with notes is filled with its own color, so black or blue fills get white
            // text to stay readable.
            if ((nodeColor == 0xFF000000 || nodeColor ==0xFF0000FF) && n.getNote().length() > 0){
                nodeTextBrush.setColor(0xFFFFFFFF);
            }
            String nodeTitleTrimmed = Utils.trimText(n.getTitle(), 40);
            nodeTextBrush.setTextSize(TEXTSIZE);
            float nameSize = nodeTextBrush.measureText(nodeTitleTrimmed); //width of name

            // adjust the oval width using the width of the node name
            int mywidth = (int)nameSize + 16;
            // Oval width is the title's pixel width at full TEXTSIZE plus 16, e.g. a 120 pixel
            // title gives 136, but never less than Node.INIT_WIDTH.
            if (mywidth < Node.INIT_WIDTH){mywidth = Node.INIT_WIDTH;}
            int halfwidth = mywidth/2;
            // The width stored here is what findEdgeEndpointsAndGetRotation reads to fit edges to
            // the oval. Because drawModel draws edges before nodes, edges use the width from the
            // previous draw.
            n.setWidth(mywidth);

            // draw the rim: black if the node has notes, otherwise the node color
            int rimColor = 0xFF000000;
            // A node without notes has a rim in its own color and, further down, a white fill; a
            // node with notes has a black rim and a fill in its color.
            if (n.getNote().length()==0){
                rimColor = nodeColor;
            }
            nodeBrush.setColor(rimColor);
            nodeBrush.setShader(null);
            // The rim is 4 map units larger than the fill on every side: the fill spans width + 4
            // by 74 around the center, the rim width + 12 by 82.
            rectangle.set(xcoord-halfwidth - 2 - 4,ycoord-37 - 4,xcoord+halfwidth + 2 + 4,ycoord+37 + 4);
            // The cull test uses the rim box in map units, before it is converted to pixels.
            if (screenVirtRect.intersects((int) rectangle.left, (int) rectangle.top, (int) rectangle.right, (int) rectangle.bottom)) {
                translateToPhysical(rectangle);
                canvas.drawOval(rectangle, nodeBrush);

                // draw the inner ellipse, with the color
                if (n.getNote().length() == 0) {
                    nodeColor = 0xFFFFFFFF;
                }
                nodeBrush.setColor(nodeColor);
                rectangle.set(xcoord - halfwidth - 2, ycoord - 37, xcoord + halfwidth + 2, ycoord + 37);
                translateToPhysical(rectangle);
                canvas.drawOval(rectangle, nodeBrush);
                // draw the text
                int nameLen = (int) nameSize / 2; //half width of name
                // measure text height
                nodeTextBrush.getTextBounds(nodeTitleTrimmed, 0, nodeTitleTrimmed.length(), textRectangle);
                p.set(xcoord, ycoord); //raw coordinate
                translateToPhysical(p); //translate into physical coordinates
                // Title width and height were measured at full TEXTSIZE, so they are in map units
                // and are multiplied by scale below. A 120 unit title at scale 0.5 starts 30
                // pixels left of the center and sits a quarter of its height below it.
                nodeTextBrush.setTextSize(TEXTSIZE * scale);
                //physical coords!!!!!
                canvas.drawText(nodeTitleTrimmed, p.x - nameLen * scale, p.y + textRectangle.height() / 4 * scale, nodeTextBrush);
            }
        }
    }

    /**
     * For each edge it deletes the edge if either node no longer resolves, culls edges outside the
     * window, fits the endpoints to the node ovals, and draws the line, the arrowheads for its
     * direction and an upright title centered on the line.
     */
    private void drawEdges(Canvas canvas) {
        Point          start = new Point(0,0); //edge start coordinate
        Point          end = new Point(0,0); //edge end coordinate

        for (Edge e: map.getEdges()) {
            Node startNode = (Node) map.getObjectById(e.getNodeAId());
            Node endNode = (Node) map.getObjectById(e.getNodeBId());

            // An edge whose node ids do not resolve to objects is removed from the map here
            // instead of being drawn.
            if(endNode == null || startNode == null)
            {
                map.deleteEdge(e);
            }
            else {
                // Endpoints start as copies of the node centers in map units; the cull below tests
                // the box spanned by the two centers.
                start.x = startNode.getLocation().x;
                start.y = startNode.getLocation().y;
                end.x = endNode.getLocation().x;
                end.y = endNode.getLocation().y;

                // only draw edges that are at least partly on screen
                if (screenVirtRect.intersects(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(end.x, start.x), Math.max(end.y, start.y))) {
                    // Set only when an edge is drawn here; this method never sets it back to
                    // false.
                    e.isDrawn = true;
                    pen.setColor(e.getColor());
                    // Line width scales with zoom, e.g. 4 units is 2 pixels at scale 0.5.
                    pen.setStrokeWidth(PENWIDTH * scale);

                    // Moves start and end in place from the node centers to the oval borders,
                    // shifted 8 units sideways. It returns the edge angle in degrees, clockwise
                    // from pointing south, e.g. 270 for an edge running due right. Working on the
                    // local copies keeps the nodes' own locations untouched.
                    double rotation = findEdgeEndpointsAndGetRotation(start, end, startNode, endNode); //IMORTANT: CALL THIS FUNCTION WITHIN DRAW EDGES ONLY!

                    translateToPhysical(start);
                    translateToPhysical(end);
                    
                    // Length in pixels after conversion. When both ends land on the same pixel it
                    // is 0 and nothing of the edge is drawn.
                    double edgeLength = distTravelled(start, end);
                    if (edgeLength != 0) {
                        canvas.drawLine(start.x, start.y, end.x, end.y, pen);

                        // The triangle is built pointing south with its tip on the endpoint.
                        // Rotating the canvas around that tip by the edge angle makes it point
                        // along the edge, and save and restore keep the rotation from reaching
                        // later drawing. FORWARD puts a head at node B, REVERSE at node A turned a
                        // further 180 degrees, and BIDIRECTIONAL both.
                        arrowPaint.setColor(e.getColor());
                        // Draw end A (rotate beforehand)
                        if (e.getDirection() == WeMapProtocolBuffer.Direction_PB.FORWARD || e.getDirection() == WeMapProtocolBuffer.Direction_PB.BIDIRECTIONAL) {
                            canvas.save();
                            canvas.rotate((float) rotation, end.x, end.y);
                            canvas.drawPath(getSouthFacingEquilateralTriangle(end), arrowPaint);
                            canvas.restore();
                        }
                        // Draw end B (rotate beforehand)
                        if (e.getDirection() == WeMapProtocolBuffer.Direction_PB.REVERSE || e.getDirection() == WeMapProtocolBuffer.Direction_PB.BIDIRECTIONAL) {
                            canvas.save();
                            canvas.rotate((float) rotation + 180, start.x, start.y);
                            canvas.drawPath(getSouthFacingEquilateralTriangle(start), arrowPaint);
                            canvas.restore();
                        }

                        // Draw edge title in the middle
                        String edgeTitle = e.getForwardTitle();
                        // Untitled edges skip the title work below.
                        if(!edgeTitle.isEmpty()) {
                            // Converts the fitted endpoints back to map units, because the
                            // midpoint and title rectangle are built in map units and converted to
                            // pixels again below. New Point objects replace start and end, and the
                            // next edge overwrites their fields.
                            start = translateToVirtual(start);
                            end = translateToVirtual(end);

                            pen.setColor(0xFF000000);
                            pen.setTextSize(TEXTSIZE * scale);
                            pen.setTextAlign(Paint.Align.CENTER);

                            // The title must fit between the two arrowheads: a 200 pixel edge
                            // leaves (int)(200 - 2 * 25.98) = 148 pixels, and an edge under about
                            // 52 pixels gets no title.
                            String trimmedEdgeTitle = trimText(edgeTitle, pen, (int)(edgeLength - edgeArrowHeight * 2));
                            Rect titleBoundingRect = new Rect();
                            pen.getTextBounds(trimmedEdgeTitle, 0, trimmedEdgeTitle.length(), titleBoundingRect);
                            Point edgeNameMidpoint = findEdgeTitleMidpoint(start, end);

                            // A box the size of the trimmed title is centered on the edge midpoint
                            // and then converted to pixels; only its center is used to place and
                            // rotate the text.
                            rectangle.set(edgeNameMidpoint.x - titleBoundingRect.width() / 2, edgeNameMidpoint.y - titleBoundingRect.height() / 2,
                                    edgeNameMidpoint.x + titleBoundingRect.width() / 2, edgeNameMidpoint.y + titleBoundingRect.height() / 2);
                            //Create virtual rectangle bounding box for edge title
                            translateToPhysical(rectangle);

                            canvas.save();
                            // Shifts the title 10 * scale pixels off the line. With phi = 90 -
                            // |angle|, a level title (angle 0) moves straight up by the full
                            // padding, and one at 360 does the same because sin(-270 degrees) is
                            // 1.
                            float edgeTitlePadding = 10f * scale;
                            float edgeTitleRotation = getEdgeTitleRotation(start, end, rotation);
                            float phi = 90f - Math.abs(edgeTitleRotation);
                            float translateY = (float) -(Math.sin(Math.toRadians(phi)) * edgeTitlePadding);
                            float translateX = (float) (Math.cos(Math.toRadians(phi)) * edgeTitlePadding);
                            // A negative title angle leans the other way, so the sideways part of
                            // the offset is mirrored.
                            if (edgeTitleRotation < 0) {
                                translateX = -translateX;
                            }
                            // Shifts first, then rotates around the box center, so the text
                            // rotates about its own center and keeps the offset.
                            canvas.translate(translateX, translateY);
                            canvas.rotate(edgeTitleRotation, rectangle.centerX(), rectangle.centerY());
                            canvas.drawText(trimmedEdgeTitle, rectangle.centerX(), rectangle.centerY(), pen);
                            canvas.restore();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes one character at a time through Utils.trimText until the text, measured with the
     * given pen's current text size, fits maxWidth pixels, measuring again after each cut. It
     * returns an empty string when maxWidth is 0 or less, or when trimming empties the text.
     */
    public String trimText(String text, Paint pen, int maxWidth){
        if (maxWidth>0) {
            Rect textBoundingRect = new Rect();
            String trimmedText = text;
            pen.getTextBounds(trimmedText, 0, trimmedText.length(), textBoundingRect);

            while (textBoundingRect.width() > maxWidth) {
                trimmedText = Utils.trimText(trimmedText, Math.max(0, trimmedText.length() - 1));
                if (trimmedText.isEmpty()) {
                    return trimmedText;
                }
                pen.getTextBounds(trimmedText, 0, trimmedText.length(), textBoundingRect);
            }
            return trimmedText;
        }
        else {return "";}
    }

    /**
     * Straight-line distance between two points, e.g. (0, 0) and (3, 4) gives 5.
     */
    public double distTravelled(Point a, Point b){
        double dx = a.x-b.x;
        double dy = a.y-b.y;
        return Math.sqrt(dx*dx + dy*dy);
    }

    // Builds an arrow head whose tip is at the given point
    private Path getSouthFacingEquilateralTriangle(Point tip) {
        // Reuses the single edgeArrowPath, so the returned path is only good until the next call;
        // drawEdges draws it at once. The tip sits 2 * scale right of the point, and the base lies
        // edgeArrowHeight * scale above it, 15 * scale to each side (30 / 2 in integer math). At
        // scale 1 that is about 30 wide and 26 deep.
        edgeArrowPath.reset();
        edgeArrowPath.moveTo(tip.x + 4 * scale / 2, tip.y); // Bottom
        edgeArrowPath.lineTo(tip.x - edgeArrowSideLength / 2 * scale, tip.y - edgeArrowHeight * scale); // Left
        edgeArrowPath.lineTo(tip.x + edgeArrowSideLength / 2 * scale, tip.y - edgeArrowHeight * scale); // Right
        edgeArrowPath.close();
        return edgeArrowPath;
    }

    /**
     * Returns the rotation of the edge title (in degrees)
     */
    private float getEdgeTitleRotation(Point start, Point end, double rotation) {
        // Turns the from-south edge angle into a text angle that keeps titles upright. A
        // left-to-right edge (angle 270) gives 0, a right-to-left edge (angle 90) gives 360, and a
        // top-to-bottom edge (angle 0) gives -270. Equal points match no branch and stay 0.
        float edgeTitleRotation = 0f;
        if (start.x >= end.x && start.y > end.y) {
            edgeTitleRotation = 270f + (float) rotation;
        }
        else if (start.x < end.x && start.y >= end.y) {
            edgeTitleRotation = -(270f - (float) rotation);
        }
        else if (start.x > end.x && start.y <= end.y){
            edgeTitleRotation = 270f + (float) rotation;
        }
        else if (start.x <= end.x && start.y < end.y){
            edgeTitleRotation = -(270f - (float) rotation);
        }
        return edgeTitleRotation;
    }

    /**
     * Given point of edges, finds midpoint of edge for title
     *
     * @param A Point object on edge vertex a
     * @param B Point object on edge vertex b
     * @return Point edgeMidPoint at midpoint
     */
    private Point findEdgeTitleMidpoint(Point A, Point B) {
        // Integer averaging truncates, e.g. (0, 0) and (5, 5) give (2, 2), which places the title
        // at most one unit off the true middle.
        Point edgeTitleMidpoint = new Point(0,0);
        int edgeMidpointX = (A.x + B.x)/2;
        int edgeMidpointY = (A.y + B.y)/2;

        edgeTitleMidpoint.set(edgeMidpointX, edgeMidpointY);
        return edgeTitleMidpoint;
    }

    /**
     * Must be called with start and end holding the two node centers in map units, because it
     * edits them in place. First it finds the angle and shifts both points 8 units sideways, so
     * links A to B and B to A do not overlap. Then it replaces each point with the place where the
     * shifted line crosses its node's oval, whose half-width comes from getWidth() and whose
     * half-height is 37.
     */
    private double findEdgeEndpointsAndGetRotation(Point start, Point end, Node nStart, Node nEnd) {
        // calculate line angle
        double hypotenuse = Math.sqrt(Math.pow(start.x - end.x, 2) + Math.pow(start.y - end.y, 2));
        double adjacent = Math.abs(start.x - end.x);
        // acos of dy over the length gives 0 for an edge pointing straight down and 90 for a level
        // edge. The two branches that flip it to 360 - angle handle edges going right, e.g. level
        // left-to-right becomes 270.
        double rotate = Math.toDegrees(Math.acos((end.y - start.y) / hypotenuse)); // Degree is from south
        double angleFromVertical = Math.asin(adjacent / hypotenuse);
        // Find necessary offsets for x-/y-axes by multiplying cos or sin by radius
        int xOffset = (int) (8 * Math.cos(angleFromVertical));
        int yOffset = (int) (8 * Math.sin(angleFromVertical));

        // Shift lines to the left side of nodes
        if (start.x >= end.x && start.y < end.y) { // Int Q1
            start.x -= xOffset;
            start.y -= yOffset;
            end.x -= xOffset;
            end.y -= yOffset;
        } else if (start.x < end.x && start.y < end.y) { // Int Q4
            start.x -= xOffset;
            start.y += yOffset;
            end.x -= xOffset;
            end.y += yOffset;
            rotate = 360 - rotate;
        } else if (start.x >= end.x && start.y >= end.y) { // Int Q2
            start.x += xOffset;
            start.y -= yOffset;
            end.x += xOffset;
            end.y -= yOffset;
        } else if (start.x < end.x && start.y >= end.y) { // Int Q3
            start.x += xOffset;
            start.y += yOffset;
            end.x += xOffset;
            end.y += yOffset;
            rotate = 360 - rotate;
        }

        // make elliptical refinements for perfect anchors
        //a^2/b^2+c^2/d^2=1
        double major = nStart.getWidth()/2; //ellipse width
        // 37 is half the 74 unit height of the node fill drawn in drawNodes.
        double minor = 37; //ellipse height
        double xmin = Math.min(start.x, end.x);
        double xmax = Math.max(start.x, end.x);
        double x1, x2, y1, y2, m, c;
        // A vertical line has no slope, so each end is instead moved 37 units toward the other
        // end, onto the top or bottom of its oval.
        if(start.x == end.x){//check for undefined slope
            start.set(start.x, (int)(start.y>end.y ? start.y - minor : start.y + minor));
            end.set(end.x, (int)(end.y>start.y ? end.y - minor : end.y + minor));
        }
        else {
            // Line through the shifted points as y = m * x + c, e.g. points (0, 0) and (100, 50)
            // give m 0.5 and c 0.
            m = (double) (start.y - end.y)/(start.x - end.x);
            c = start.y - start.x*m;
            x1 = solveEllipse(nStart.getLocation().x, nStart.getLocation().y, m, c, major, minor, false);
            // A line crosses an oval at two x values. The one between the two endpoints faces the
            // other node and is kept; if the first root falls outside that range, the other root
            // is used.
            if(x1 < xmin || x1 > xmax) {
                x1 = solveEllipse(nStart.getLocation().x, nStart.getLocation().y, m, c, major, minor, true);
            }
            y1 = m*x1 + c;
            major = nEnd.getWidth()/2; //ellipse width
            x2 = solveEllipse(nEnd.getLocation().x, nEnd.getLocation().y, m, c, major, minor, false);
            if(x2 < xmin || x2 > xmax) {
                x2 = solveEllipse(nEnd.getLocation().x, nEnd.getLocation().y, m, c, major, minor, true);
            }
            y2 = m*x2 + c;
            start.set((int)x1,(int)y1);
            end.set((int)x2,(int)y2);
        }

        return rotate; // Used for rotation angle
    }

    /**
     * Solves for x where the line y = m * x + c meets the oval centered at (a, b) with horizontal
     * radius q and vertical radius w, using the quadratic formula; neg picks the smaller root. For
     * center (0, 0), q 50, w 37 and m = c = 0, root is 50 * 1369 and the denominator is 1369,
     * giving plus or minus 50.
     */
    private double solveEllipse(double a, double b, double m, double c, double q, double w, boolean neg) {    //q and w are major and minor rads respectively
        double denominator = m*m*q*q+w*w;
        double root = q*q*w*w*(-a*a*m*m+2*a*b*m-2*a*c*m-b*b+2*b*c-c*c+m*m*q*q+w*w);
        root = Math.sqrt(root);
        double middle = a*w*w+b*m*q*q-c*m*q*q;
        return (neg) ? (-root+middle)/denominator : (root+middle)/denominator;
    }

    /**
     * Map units to pixels in place: (p - translate) * scale, truncated to int.
     */
    private void translateToPhysical(Point p) {
        p.set((int)((p.x - translate.x) * scale), (int)((p.y - translate.y) * scale));
    }

    /**
     * The same mapping applied to all four sides of a rectangle, in place.
     */
    private void translateToPhysical(RectF rec) {
        rec.set(
                (int)(rec.left   - translate.x) * scale,
                (int)(rec.top    - translate.y) * scale,
                (int)(rec.right  - translate.x) * scale,
                (int)(rec.bottom - translate.y) * scale);
    }

    /**
     * Pixels to map units, returning a new Point and leaving p unchanged. Pixel (640, 400) at
     * scale 1 and translate (1360, 1600) gives (2000, 2000).
     */
    private Point translateToVirtual(Point p) {
        return new Point((int) (p.x / scale + translate.x), (int) (p.y / scale + translate.y));
    }

    /**
     * Routes touches by action. One finger draws or drags through touch_start, touch_move and
     * touch_up. A second finger switches the gesture to scroll mode until every finger lifts.
     * Every event requests a redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                fingerCount = 1;
                touch_start(x, y);
                invalidate();
                break;
            // The second finger ends any stroke and starts pan or zoom, using pointers 0 and 1 as
            // the two fingers.
            case MotionEvent.ACTION_POINTER_DOWN:
                fingerCount++;
                float x1 = event.getX(1);
                float y1 = event.getY(1);
                scroll_start(x, y, x1, y1);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isScroll) {
                    touch_move(x, y);
                } else if (fingerCount == 2 || fingerCount == 3) {
                    x1 = event.getX(1);
                    y1 = event.getY(1);
                    scroll_move(x, y, x1, y1);
                }
                invalidate();
                break;
            // Only a gesture that never had a second finger reaches touch_up; a gesture that
            // scrolled just leaves scroll mode, so nothing is created or moved.
            case MotionEvent.ACTION_UP:
                if (!isScroll) {
                    touch_up();
                } else {
                    isScroll = false;
                }
                invalidate();
                break;
            // isScroll stays set here, so lifting back down to one finger does not resume drawing
            // for the rest of the gesture.
            case MotionEvent.ACTION_POINTER_UP:
                fingerCount--;
                invalidate();
                break;
        }
        // Returning true claims the gesture, so the view keeps getting its later move and up
        // events.
        return true;
    }

    /**
     * Same centering as init, with the current scale, e.g. at scale 0.5 on a 1280 wide view
     * translate.x becomes (4000 - 2560) / 2 = 720; onDraw clamps it if the window is wider than
     * the map.
     */
    public void centerMap() {
        translate.x = (int) ((MAX_X - screenWidth/scale)/2);
        translate.y = (int) ((MAX_Y - screenHeight/scale)/2);
        invalidate();
    }

    /**
     * Records the starting finger spacing, their midpoint and both finger positions, which
     * scroll_move compares against.
     */
    private void scroll_start(float x, float y, float x1, float y1) {
        thePath.reset();
        // A path the first finger started is discarded when the second finger lands, and so is
        // its autoscroll.
        scrollEdgeBottom = false;
        scrollEdgeTop = false;
        scrollEdgeLeft = false;
        scrollEdgeRight = false;
        isScroll = true;
        float dx = x - x1;
        float dy = y - y1;
        zoomAnchor.set((x+x1)/2, (y+y1)/2);
        mDist = FloatMath.sqrt(dx * dx + dy * dy);
        mX = x;
        mY = y;
        mX1 = x1;
        mY1 = y1;
    }

    /**
     * Either zooms, when the finger spacing has changed by ZOOM_TOLERANCE pixels since the last
     * zoom step, or pans, when both fingers move the same way. A move that does neither changes
     * nothing and keeps the old reference positions.
     */
    private void scroll_move(float x, float y, float x1, float y1) {
        float dx = mX - x;
        float dy = mY - y;
        float dx1 = mX1 - x1;
        float dy1 = mY1 - y1;

        float dist = FloatMath.sqrt((x-x1)*(x-x1) + (y-y1)*(y-y1));
        float change = (dist-mDist);

        // Each pixel of spacing change moves the scale by 0.001, so spreading the fingers 30
        // pixels apart zooms in by 0.03.
        if (Math.abs(change) >= ZOOM_TOLERANCE) {
            // Zoom in/out
            mDist = dist;

            // we will use this changed scale for further bounding precision
            change = change/1000f;
            // bound zoom
            if (change < 0) {
                // Clamps the step so scale stays within minScale and maxScale, e.g. at 0.33 with
                // minScale 0.32 a step of -0.05 becomes -0.01.
                if (scale + change < minScale) {
                    change = minScale - scale;
                }
            }
            else {
                if (scale + change > maxScale) {
                    change = maxScale - scale;
                }
            }

            // Keeps the map point under zoomAnchor fixed. With the anchor at pixel 640 and
            // translate.x 1000, zooming from 1.0 to 0.5 gives translate.x 640 - 1280 + 1000 = 360.
            // The map x under the anchor is 1640 both before and after.
            float oldScale = scale;
            scale += change;

            // change translate as per the anchor
            // anchor is in virtual space, zoomAnchor.x / oldScale + translate.x will give anchor as it relates to screen
            // getting it in virtual space again and subtracting the zoomAnchor.x / scale yields the new translate coordinate
            translate.x = (int) (zoomAnchor.x / oldScale - zoomAnchor.x / scale + translate.x);
            translate.y = (int) (zoomAnchor.y / oldScale - zoomAnchor.y / scale + translate.y);

        } else if ((dx1 * dx) > 0 && (dy1 * dy) > 0){
            // Scroll canvas if:
            //   two fingers, moving in the same direction, and less than tolerance
            if (Math.abs(dx) >= TOUCH_TOLERANCE) {
                // Reached only when both fingers move the same way on both axes, because each
                // product is positive only then. Moving the fingers left makes dx positive and
                // raises translate, so the map follows the fingers. The pixel change is added to
                // translate as it is, and the result is clamped to the map.
                if (dx>0) {
                    translate.x = (int) Math.min(translate.x + dx, MAX_X - screenWidth / scale);
                } else {
                    translate.x = (int) Math.max(translate.x + dx, 0);
                }
                // The reference positions advance only on an axis that moved at least
                // TOUCH_TOLERANCE, so slower motion adds up until it passes.
                mX=x;
                mX1=x1;
            }
            if (Math.abs(dy) >= TOUCH_TOLERANCE) {
                if (dy>0) {
                    translate.y = (int) Math.min(translate.y + dy, MAX_Y - screenHeight / scale);
                } else {
                    translate.y = (int) Math.max(translate.y + dy, 0);
                }
                mY=y;
                mY1=y1;
            }
        }
    }

    /**
     * Starts a stroke at the touch point and records it in map units as both the anchor and last
     * point, and as a zero-size stroke box. Starting on a node switches the stroke to node
     * dragging.
     */
    private void touch_start(float x, float y) {
        thePath.reset();
        thePath.moveTo(x, y);
        mX = x;
        mY = y;

        //translate and scale touch coordinates
        Point point = new Point((int) x, (int) y);
        map.setAnchorPt(translateToVirtual(point));

        String startNodeID = map.getNodeIDFromPt(map.getAnchorPt());
        // A non-empty id means the touch began on a node; touch_move then draws a straight line
        // from it instead of a freehand curve.
        isMovingNode = !startNodeID.isEmpty();

        map.setLastPt(translateToVirtual(point));
        map.getStrokeRect().left = map.getAnchorPt().x;
        map.getStrokeRect().top = map.getAnchorPt().y;
        map.getStrokeRect().right = map.getAnchorPt().x;
        map.getStrokeRect().bottom = map.getAnchorPt().y;
    }

    private void touch_move(float x, float y) {
        // Updates where our autoscroll areas are
        screenEdgeRight.set((float)(screenWidth - screenWidth * 0.05), 0, screenWidth, screenHeight);
        screenEdgeLeft.set(0, 0, (float)(screenWidth * 0.05), screenHeight);
        screenEdgeTop.set(0, 0, screenWidth, (float)(screenHeight * 0.05));
        screenEdgeBottom.set(0, (float)(screenHeight - screenHeight * 0.05), screenWidth, screenHeight);

        // Path updates wait until the finger moves a full pixel, while the stroke box, last point
        // and autoscroll flags below update on every move.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // While dragging a node the preview is rebuilt each time as one straight line from the
            // touch's starting point to the finger.
            if (isMovingNode) {
                thePath.reset();
                Point start = new Point(map.getAnchorPt());
                translateToPhysical(start);
                thePath.moveTo(start.x, start.y);
                thePath.lineTo(x, y);
            } else {
                // Freehand smoothing: each segment curves to the midpoint between the previous and
                // current finger positions, with the previous position as the control point, which
                // avoids corners between samples.
                thePath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
            }
            mX = x;
            mY = y;
        }

        //translate and scale coordinates
        Point point = new Point((int) x, (int) y);
        // (-1, -1) is the value touch_up leaves once it has handled a gesture; if a move finds it,
        // the stroke restarts at this point.
        if (map.getAnchorPt().equals(new Point(-1,-1))){
            map.setAnchorPt(translateToVirtual(point));
            map.setLastPt(translateToVirtual(point));
        }

        // Grows the stroke box, in map units, to include this point. touch_up uses the box size to
        // tell a tap from a stroke and its center to place new nodes.
        point = translateToVirtual(point);
        if (point.x < map.getStrokeRect().left) {
            map.getStrokeRect().left = point.x;
        } else if (point.x > map.getStrokeRect().right) {
            map.getStrokeRect().right = point.x;
        }

        if (point.y < map.getStrokeRect().top) {
            map.getStrokeRect().top = point.y;
        } else if (point.y > map.getStrokeRect().bottom) {
            map.getStrokeRect().bottom = point.y;
        }

        map.setLastPt(point);

        // Autoscroll
        scrollEdgeRight = screenEdgeRight.contains(x, y);
        // The flags follow the current finger, so sliding out of a band stops autoscroll on the
        // next move.
        scrollEdgeLeft = screenEdgeLeft.contains(x, y);
        scrollEdgeTop = screenEdgeTop.contains(x, y);
        scrollEdgeBottom = screenEdgeBottom.contains(x, y);
    }

    /**
     * Ends a one-finger gesture. It stops autoscroll, clears the preview and adds the last finger
     * position to the stroke box. If both the anchor and last point lie in the map, it decides
     * from where the stroke began and ended which dialog or move to run.
     */
    private void touch_up() {
        // Turn off all autoscrolling
        scrollEdgeBottom = false;
        scrollEdgeTop = false;
        scrollEdgeLeft = false;
        scrollEdgeRight = false;

        thePath.lineTo(mX, mY);

        // The preview is cleared whatever follows, so the stroke disappears on lift.
        thePath.reset();


        // Skips a gesture whose start was already handled and reset to the (-1, -1) value.
        if (map.getAnchorPt().equals(new Point(-1,-1))){
            return;
        }
        // mX and mY hold the last finger position that passed the move tolerance, so that position
        // is where the gesture ends.
        Point point = new Point((int) mX, (int) mY);
        point = translateToVirtual(point);
        map.setLastPt(point);

        if (point.x < map.getStrokeRect().left) {
            map.getStrokeRect().left = point.x;
        } else if (point.x > map.getStrokeRect().right) {
            map.getStrokeRect().right = point.x;
        }

        if (point.y < map.getStrokeRect().top) {
            map.getStrokeRect().top = point.y;
        } else if (point.y > map.getStrokeRect().bottom) {
            map.getStrokeRect().bottom = point.y;
        }
        //creation chamber!
        Point midPt = new Point(map.getStrokeRect().centerX(), map.getStrokeRect().centerY());

        //valid point check -- 4000 x 4000 model
        if (!checkForValidPoints()) {
           return;
        }

        // Nodes are looked up at both ends. A gesture that touches no node and leaves a zero-area
        // box, such as a tap or a perfectly level line in empty space, does nothing.
        String startNodeID = map.getNodeIDFromPt(map.getAnchorPt());
        String endNodeID = map.getNodeIDFromPt(map.getLastPt());

        // no action for double tap inside a circle
        if (map.getStrokeRect().width()*map.getStrokeRect().height() != 0 || !(startNodeID.length() == 0) || !(endNodeID.length() == 0)) {

            // Starting on a node: ending on the same node edits it, ending on empty space moves it
            // to the end point, and ending on another node edits the existing link or creates a
            // new one.
            if (startNodeID != "") {
                // double taps with no dragging, edit circle
                if (endNodeID.equals(startNodeID)) {

                    //create edit dialog
                    showEditNodeDialog(startNodeID);
                }
                //dragged to empty space
                else if (endNodeID.length() == 0) {
                    //move node
                    moveNode(startNodeID, map.getLastPt());
                }
                else {
                    // Only isEdge(start, end) is checked, so the result can depend on which node
                    // the stroke started from.
                    if (map.isEdge(startNodeID, endNodeID)){
                        Edge edgeToBeEdited = map.getEdge(startNodeID, endNodeID);
                        //edge already exists
                        //create edit dialog
                        showEditEdgeDialog(edgeToBeEdited);
                    }
                    else {
                        // create new edge dialog
                        showCreateEdgeDialog(startNodeID, endNodeID);
                    }
                }
            }
            //else no circle, create new one
            else {
                // A stroke drawn in empty space creates a node at its box center, unless that
                // center falls inside an existing node.
                String nodeID = map.getNodeIDFromPt(midPt);
                if (nodeID.length() <= 0) {
                    //no circle, create new one
                    //create create node dialog
                    showCreateNodeDialog(midPt);
                }
            }
            // Resets the anchor to (-1, -1) and makes the last point the same Point object. The
            // early returns above and the do-nothing case keep the old points, which touch_start
            // replaces on the next touch.
            map.setAnchorPt(new Point(-1,-1));
            map.setLastPt(map.getAnchorPt());
        }
    }

    public int getMaxY() {
        return MAX_Y;
    }

    public int getMaxX() {
        return MAX_X;
    }

    /**
     * Both the anchor and the last point must have x from 1 to 4000 and y from 10 to 4000, e.g. a
     * stroke ending at map y 5 is ignored.
     */
    public Boolean checkForValidPoints() {
        int maxX = MAX_X;
        int minX;
        int maxY = MAX_Y;
        int minY;
        int offset = 10;
        Boolean retval;

        minX = 1;
        minY = offset;

        if(map.getAnchorPt().x > maxX || map.getAnchorPt().x < minX) {
            retval = false;
        }
        else if(map.getAnchorPt().y > maxY || map.getAnchorPt().y < minY) {
            retval = false;
        }
        else if(map.getLastPt().x > maxX || map.getLastPt().x < minX) {
            retval = false;
        }
        else if(map.getLastPt().y > maxY || map.getLastPt().y < minY) {
            retval = false;
        }
        else{
            retval = true;
        }
        return retval;
    }

    /**
     * Moves the node in the map, then sends the move. A failed send while in a session moves it
     * back to its earlier location; a successful send, or any send outside a session, stores the
     * new location in the database. Nothing happens if map.moveNode returns null.
     */
    public void moveNode(String nodeID, Point pt) {
        Point originalLoc = map.getNode(nodeID).getLocation();
        Node node = map.moveNode(nodeID, pt);

        if (node != null){
            boolean success = parent.sendData(WeMapProtocolBuffer.WeMapEventType_PB.MOVE, node);
            if (!success && parent.inSession()) {
                map.moveNode(nodeID, originalLoc);
            }
            else {
                gv.myDB().updateNode(WeMapActivity.mapID, node);
            }
        }
    }

    public void showEditEdgeDialog(final Edge edgeToBeEdited){
        // Only one dialog is open at a time: a new one is built only when none exists or the last
        // one has closed, so a gesture made while a dialog shows does nothing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new WeCollabrifyAlertDialog(aContext);
            alertDialog.setContent(R.layout.wemap_dialog_link);
            alertDialog.setTitle("Edit Link");

            //keep old values to roll back if sending fails
            final String oldEdgeTitle = edgeToBeEdited.getForwardTitle();
            final String oldEdgeNote = edgeToBeEdited.getForwardNote();
            final WeMapProtocolBuffer.Direction_PB oldDirection = edgeToBeEdited.getDirection();
            final int oldColor = edgeToBeEdited.getColor();

            //init and then manage views and their data
            final EditText titleET = (EditText) alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_title_edittext);
            final TextView edgeNameTV = (TextView) alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_title_textview);
            final EditText notes = (EditText) alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_notes_edittext);

            FrameLayout colorButton = (FrameLayout) alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_color_button_framelayout);
            View colorDisplay = alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_color_display_view);

            //init and then manage color stuff
            selectedColor = edgeToBeEdited.getColor();
            colorDisplay.setBackgroundColor(selectedColor);
            colorButton.setOnClickListener(new ColorButtonListener(colorDisplay));

            //init and then manage direction stuff
            selectedEdgeDirection = edgeToBeEdited.getDirection();

            setEdgeDisplayListeners(alertDialog.getContentView(), edgeToBeEdited.getNodeAId(), edgeToBeEdited.getNodeBId());

            //manage content of dialog!
            titleET.setText(edgeToBeEdited.getForwardTitle());
            titleET.setSelection(titleET.getText().length());

            // The preview label shows Utils.trimText of the title with limit 9 and is kept in sync
            // by the listener set just above.
            edgeNameTV.setText(Utils.trimText(edgeToBeEdited.getForwardTitle(), 9));

            notes.setText(edgeToBeEdited.getForwardNote());

            alertDialog.setPositiveButton("Save", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //user has choosen to update.
                    Edge edge = map.editEdge(edgeToBeEdited.getNodeAId(), edgeToBeEdited.getNodeBId(), ""+titleET.getText(), ""+notes.getText(), selectedEdgeDirection, selectedColor);
                    if (edge != null) {
                        boolean success = parent.sendData(WeMapProtocolBuffer.WeMapEventType_PB.EDIT_EDGE, edge);
                         if(!success && parent.inSession()) {
                            map.editEdge(edgeToBeEdited.getNodeAId(), edgeToBeEdited.getNodeBId(), oldEdgeTitle, oldEdgeNote, oldDirection, oldColor);
                        }
                        else {
                            gv.myDB().updateEdge(WeMapActivity.mapID, edge);
                            invalidate();
                        }
                    }
                    alertDialog.dismiss();

                }
            });

            alertDialog.setNegativeButton("Delete", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //user has choosen to delete the edge
                    Edge edge = map.deleteEdge(edgeToBeEdited);

                    if (edge != null) {
                        boolean success = parent.sendData(WeMapProtocolBuffer.WeMapEventType_PB.REMOVE, edge);
                        if (!success && parent.inSession()){
                            map.addEdge(edge);
                        }
                        else {
                            //delete edge from db
                            gv.myDB().deleteMapObject(WeMapActivity.mapID, edge);
                            invalidate();
                        }
                    }

                    alertDialog.dismiss();
                }
            });

            alertDialog.setNeutralButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //user has chosen to cancel
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Opens the link dialog for a new edge from node A to node B. It starts with the last color
     * used and the FORWARD direction, and on Create adds, sends and stores the edge in the same
     * way the edit dialog saves changes.
     */
    public void showCreateEdgeDialog(final String nodeAID, final String nodeBID){
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new WeCollabrifyAlertDialog(aContext);
            alertDialog.setContent(R.layout.wemap_dialog_link);
            alertDialog.setTitle("Create Link");

            //init and then manage views and their data
            final EditText titleET = (EditText) alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_title_edittext);
            final TextView edgeNameTV = (TextView) alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_title_textview);
            final EditText notes = (EditText) alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_notes_edittext);

            FrameLayout colorButton = (FrameLayout) alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_color_button_framelayout);
            View colorDisplay = alertDialog.getContentView().findViewById(R.id.wemap_dialog_link_color_display_view);

            //init and then manage color stuff, default unless user picks
            colorDisplay.setBackgroundColor(selectedColor);
            colorButton.setOnClickListener(new ColorButtonListener(colorDisplay));

            //init and then manage direction stuff
            selectedEdgeDirection = WeMapProtocolBuffer.Direction_PB.FORWARD;

            //manage content of dialog
            edgeNameTV.setText("");

            setEdgeDisplayListeners(alertDialog.getContentView(), nodeAID, nodeBID);

            alertDialog.setPositiveButton("Create", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //user has choosen to create the edge
                    Edge newEdge = map.addEdge(nodeAID, nodeBID, "" + titleET.getText(), "" + notes.getText(), selectedEdgeDirection, selectedColor);
                    if (newEdge != null) {
                        boolean success = parent.sendData(WeMapProtocolBuffer.WeMapEventType_PB.ADD_EDGE, newEdge);
                        if (!success && parent.inSession()) {
                            // A failed send in a session removes the edge that was just added,
                            // leaving the map as it was.
                            map.deleteEdge(newEdge);
                        }
                        else {
                            //add to db
                            gv.myDB().addEdge(WeMapActivity.mapID, newEdge);
                            invalidate();
                        }
                    }
                    alertDialog.dismiss();
                }
            });
            alertDialog.setNeutralButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //user has chosen to cancel
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Wires the direction toggle and the live title preview in a link dialog's view and fills in
     * the two node labels. Both the create and edit dialogs use it after setting
     * selectedEdgeDirection, which it reads for the starting icon.
     */
    public void setEdgeDisplayListeners(View cView, final String nodeAID, final String nodeBID){

        //init and then manage direction stuff
        final ImageButton edgeDirectionToggle = (ImageButton) cView.findViewById(R.id.wemap_dialog_link_direction_imagebutton);
        final TextView source = (TextView) cView.findViewById(R.id.wemap_dialog_link_node_a_textview);
        final TextView dest = (TextView) cView.findViewById(R.id.wemap_dialog_link_node_b_textview);
        final EditText titleET = (EditText)  cView.findViewById(R.id.wemap_dialog_link_title_edittext);
        final TextView edgeNameTV = (TextView) cView.findViewById(R.id.wemap_dialog_link_title_textview);

        edgeDirectionToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles FORWARD to REVERSE to BIDIRECTIONAL and back; any other direction value
                // is left unchanged.
                switch (selectedEdgeDirection) {
                    case FORWARD:
                        selectedEdgeDirection = WeMapProtocolBuffer.Direction_PB.REVERSE;
                        break;
                    case REVERSE:
                        selectedEdgeDirection = WeMapProtocolBuffer.Direction_PB.BIDIRECTIONAL;
                        break;
                    case BIDIRECTIONAL:
                        selectedEdgeDirection = WeMapProtocolBuffer.Direction_PB.FORWARD;
                        break;
                }
                edgeDirectionToggle.setImageResource(getEdgeDirectionResource(selectedEdgeDirection));
            }
        });
        //position name with string
        titleET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                edgeNameTV.setText(Utils.trimText(titleET.getText().toString(), 9));
            }
        });

        // Node names are cut with Utils.trimText at limit 9 and wrapped in quotes; an empty name
        // shows as quotes around blank space.
        String trimmedNodeATitle = Utils.trimText(map.getNodeName(nodeAID), 9);
        if (trimmedNodeATitle.isEmpty()) {
            trimmedNodeATitle = "'      '";
        }
        else {
            trimmedNodeATitle = "'" + trimmedNodeATitle + "'";
        }
        source.setText(trimmedNodeATitle);
        String trimmedNodeBTitle = Utils.trimText(map.getNodeName(nodeBID), 9);
        if (trimmedNodeBTitle.isEmpty()) {
            trimmedNodeBTitle = "'      '";
        }
        else {
            trimmedNodeBTitle = "'" + trimmedNodeBTitle + "'";
        }
        dest.setText(trimmedNodeBTitle);
        edgeDirectionToggle.setImageResource(getEdgeDirectionResource(selectedEdgeDirection));
    }

    /**
     * Picks the arrow icon for a direction; any value other than FORWARD or REVERSE gets the
     * two-way icon.
     */
    public int getEdgeDirectionResource(WeMapProtocolBuffer.Direction_PB direction){
        int edgeResource;
        if(direction == WeMapProtocolBuffer.Direction_PB.FORWARD) {
            edgeResource = R.drawable.wemap_arrow_right;
        }
        else if(direction == WeMapProtocolBuffer.Direction_PB.REVERSE){
            edgeResource = R.drawable.wemap_arrow_left;
        }
        else{
            edgeResource = R.drawable.wemap_arrow_bi;
        }
        return edgeResource;
    }

    /**
     * pt is the stroke box center in map units. On Create the node is added there with the last
     * selected color, then sent, and it is either removed by id after a failed send in a session
     * or stored in the database.
     */
    private void showCreateNodeDialog(final Point pt) {

        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new WeCollabrifyAlertDialog(aContext);
            alertDialog.setContent(R.layout.wemap_dialog_node);
            alertDialog.setTitle("Create Node");

            final EditText name = (EditText) alertDialog.getContentView().findViewById(R.id.wemap_dialog_node_title_edittext);
            final EditText notes = (EditText) alertDialog.getContentView().findViewById(R.id.wemap_dialog_node_notes_edittext);

            FrameLayout colorButton = (FrameLayout) alertDialog.getContentView().findViewById(R.id.wemap_dialog_node_color_button_framelayout);
            View nodeColorDisplay = alertDialog.getContentView().findViewById(R.id.wemap_dialog_node_color_display_view);

            // Start with the last selected color
            nodeColorDisplay.setBackgroundColor(selectedColor);
            colorButton.setOnClickListener(new ColorButtonListener(nodeColorDisplay));

            alertDialog.setPositiveButton("Create", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Node node = map.addNode("" + name.getText(), selectedColor,"" + notes.getText(), pt);
                    boolean success = parent.sendData(WeMapProtocolBuffer.WeMapEventType_PB.ADD_NODE, node);
                    if (!success && parent.inSession()){
                        map.deleteNode(node.getId());
                    }
                    else {
                        gv.myDB().addNode(WeMapActivity.mapID, node);
                        invalidate();
                    }
                    alertDialog.dismiss();
                }
            });
            alertDialog.setNeutralButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //user has chosen to cancel
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Opens the node dialog filled with the node's title, note and color, and offers Save, Delete
     * (after confirmation) and Cancel.
     */
    private void showEditNodeDialog(final String nodeID) {
        if (alertDialog == null || !alertDialog.isShowing()) {
            final Node nodeToBeEdited = map.getNode(nodeID);
            //keep old values to roll back if sending fails: editNode changes nodeToBeEdited itself
            final Node oldNode = new Node(nodeID, nodeToBeEdited.getColor(), nodeToBeEdited.getLocation(), nodeToBeEdited.getTitle(), nodeToBeEdited.getNote());

            alertDialog = new WeCollabrifyAlertDialog(aContext);
            alertDialog.setContent(R.layout.wemap_dialog_node);
            alertDialog.setTitle("Edit Node");
            final EditText name = (EditText) alertDialog.getContentView().findViewById(R.id.wemap_dialog_node_title_edittext);
            name.setText(nodeToBeEdited.getTitle());
            name.setSelection(name.getText().length());
            final EditText notes = (EditText) alertDialog.getContentView().findViewById(R.id.wemap_dialog_node_notes_edittext);
            notes.setText(nodeToBeEdited.getNote());

            FrameLayout colorButton = (FrameLayout) alertDialog.getContentView().findViewById(R.id.wemap_dialog_node_color_button_framelayout);
            View nodeColorDisplay = alertDialog.getContentView().findViewById(R.id.wemap_dialog_node_color_display_view);

            selectedColor = nodeToBeEdited.getColor();
            nodeColorDisplay.setBackgroundColor(selectedColor);
            colorButton.setOnClickListener(new ColorButtonListener(nodeColorDisplay));

            alertDialog.setPositiveButton("Save", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //user has choosen to update.
                    Node newNode = map.editNode(nodeID, ""+name.getText(), selectedColor, ""+notes.getText());
                    if (newNode != null) {
                        boolean success = parent.sendData(WeMapProtocolBuffer.WeMapEventType_PB.EDIT_NODE, newNode);

                        if (!success && parent.inSession()){
                            map.editNode(oldNode);
                        }
                        else {
                            gv.myDB().updateNode(WeMapActivity.mapID, newNode);
                            invalidate();
                        }
                    }
                    //delete popup
                    alertDialog.dismiss();
                }
            });
            // Delete opens a second, confirming dialog and leaves this one open; the
            // confirmation's Yes handler closes both.
            alertDialog.setNegativeButton("Delete", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //user has choosen to delete, ask for confirmation
                    deleteNodeConfirmation(nodeToBeEdited);
                }
            });
            alertDialog.setNeutralButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //user has chosen to cancel
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Asks before deleting a node, naming it in quotes or as <unnamed> when its title is blank or
     * only spaces.
     */
    private void deleteNodeConfirmation(final Node nodeToBeDeleted){
        String nodeName = nodeToBeDeleted.getTitle();
        if (nodeName.trim().length() == 0) {
            nodeName = "<unnamed>";
        }
        else {
            nodeName = "'" + nodeName + "'";
        }

        final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(aContext);
        dialog.setTitle("Delete Node");
        dialog.setMessage("Are you sure you want to delete node " + nodeName + "?");
        dialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete this node and all edges in this node's adjacency list
                ArrayList<MapObject> deletedObjects = map.deleteNode(nodeToBeDeleted.getId());
                // map.deleteNode returns the removed objects, or null, in which case only the
                // dialogs close. A failed send in a session adds back every returned object, while
                // only the first one is sent and deleted from the database.
                if (deletedObjects != null) {
                    boolean success = parent.sendData(WeMapProtocolBuffer.WeMapEventType_PB.REMOVE, deletedObjects.get(0));
                    if (!success && parent.inSession()) {
                        for(MapObject obj: deletedObjects){
                            map.addObject(obj);
                        }
                    }
                    else {
                        gv.myDB().deleteMapObject(WeMapActivity.mapID, deletedObjects.get(0));
                        invalidate();
                    }
                }
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Draws the 15 unit red page borders as bands on the screen's edges. Because onDraw keeps the
     * window inside the map, the window reaches a page border only when it sits flush against it,
     * so the band drawn on that screen edge matches the border's position.
     */
    private void drawPageEdges(Canvas canvas){
        //draws the red borders of the canvas region
        int edgeWidth = 15; //px
        int rectHeight = MAX_Y;
        int rectWidth = MAX_X;

        brush.setShader(null);
        brush.setColor(getContext().getResources().getColor(R.color.wemap_red));

        rectangle.set(0,0,rectHeight,edgeWidth);
        if (screenVirtRect.intersects(0,0,rectWidth,edgeWidth)) {
            // The band thickness scales with zoom, e.g. 7.5 pixels at scale 0.5.
            canvas.drawRect(0, 0, screenWidth, edgeWidth * scale, brush);
        }
        //bottom
        if (screenVirtRect.intersects(0,rectHeight-edgeWidth,rectWidth,rectHeight)) {
            canvas.drawRect(0, screenHeight - edgeWidth * scale, screenWidth, screenHeight, brush);
        }
        //left
        if (screenVirtRect.intersects(0,0,edgeWidth,rectWidth)) {
            canvas.drawRect(0, 0, edgeWidth*scale, screenHeight, brush);
        }
        //right
        if (screenVirtRect.intersects(rectWidth - edgeWidth,0,rectWidth,rectWidth)) {
            canvas.drawRect(screenWidth - edgeWidth*scale, 0, screenWidth, screenHeight, brush);
        }
    }


    /*************************************************
     *                                               *
     *                 Accessor Methods              *
     *                                               *
     *************************************************/

    public Map getMap(){
        // Returns the field itself, so a caller changes the same map this view draws.
        return map;
    }

    /***************************************************************
     *                                                             *
     *                       Networking Methods                    *
     *                                                             *
     ***************************************************************/

    //applies a received event to the map and the database

    public Boolean parsePacket(WeMapProtocolBuffer.WeMapBaseEvent_PB event, boolean joiningSession) {
        // Applies an event received from the session to the map. The database is updated only when
        // the map call returns an object. A redraw is then posted to the UI thread, so this can be
        // called from another thread.
        switch (event.getEventType()) {
            case ADD_NODE:
                WeMapProtocolBuffer.AddNodeEvent_PB addNodeEvent = event.getAddNodeEvent();
                Node nodeAdded = map.addNode(new Node(addNodeEvent.getNode()));
                if (nodeAdded != null) {
                    gv.myDB().addNode(WeMapActivity.mapID, nodeAdded);
                }
                break;

            case ADD_EDGE:
                WeMapProtocolBuffer.AddEdgeEvent_PB addEdgeEvent = event.getAddEdgeEvent();
                Edge newlyAddedEdge = map.addEdge(new Edge(addEdgeEvent.getEdge()));
                if (newlyAddedEdge != null) {
                    gv.myDB().addEdge(WeMapActivity.mapID, newlyAddedEdge);
                }
                break;

            case MOVE:
                WeMapProtocolBuffer.MoveEvent_PB moveEvent = event.getMoveEvent();
                String id = moveEvent.getObjectID();
                Point loc = new Point(moveEvent.getNewReferencePoint().getX(), moveEvent.getNewReferencePoint().getY());
                Node nodeMoved = map.moveNode(id, loc);
                if (nodeMoved != null) {
                    gv.myDB().updateNode(WeMapActivity.mapID, nodeMoved);
                }
                break;

            case REMOVE:
                WeMapProtocolBuffer.RemoveEvent_PB removeEvent = event.getRemoveEvent();

                Utils.print("Removing obj with id: " + removeEvent.getObjectID());

                // The object is looked up before it is deleted from the map, so the database call
                // receives the object rather than only its id.
                MapObject mapObject = map.getObjectById(removeEvent.getObjectID());
                map.delete(removeEvent.getObjectID());
                gv.myDB().deleteMapObject(WeMapActivity.mapID, mapObject);
                break;

            case EDIT_NODE:
                WeMapProtocolBuffer.EditNodeEvent_PB editNodeEvent = event.getEditNodeEvent();
                Node nodeEdited = map.editNode(new Node(editNodeEvent.getNode()));
                if (nodeEdited != null) {
                    gv.myDB().updateNode(WeMapActivity.mapID, nodeEdited);
                }
                break;

            case EDIT_EDGE:
                WeMapProtocolBuffer.EditEdgeEvent_PB editEdgeEvent = event.getEditEdgeEvent();
                Edge edgeEdited = map.editEdge(new Edge(editEdgeEvent.getEdge()));
                if (edgeEdited != null) {
                    gv.myDB().updateEdge(WeMapActivity.mapID, edgeEdited);
                }
                break;
        }

        // While joining a session no redraw is requested per event.
        if (!joiningSession) {
            parent.runOnUiThread(new Runnable() {
                public void run() {
                    invalidate();
                }
            });
        }
        // Returns true for every event type, including ones no case handles.
        return true;
    }

    /*************************************************
     *                                               *
     *                  Inner Classes                *
     *                                               *
     *************************************************/

    private class ColorButtonListener implements OnClickListener {

        /**
         * The swatch in the owning dialog that shows the picked color.
         */
        private View colorDisplay;

        public ColorButtonListener(View colorDisplay) {
            this.colorDisplay = colorDisplay;
        }

        @Override
        public void onClick(View v) {
            // Opens a color list with the current shared color checked, if it is one of the known
            // colors. Tapping a row only moves the check; OK writes the checked color into
            // selectedColor and the swatch, and Cancel leaves both unchanged.
            final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(aContext);
            dialog.setTitle("Pick a Color");
            dialog.setContent(R.layout.wemap_dialog_color_picker);
            dialog.setContentPadding(0, 0, 0, 0);

            ListView colorLV = (ListView) dialog.getContentView().findViewById(R.id.wemap_dialog_color_picker_listview);
            final ColorPickerListAdapter adapter = new ColorPickerListAdapter(aContext);
            colorLV.setAdapter(adapter);

            // Get the current node/edge color and make it check-marked.
            // If it is not one of the known colors, don't select anything
            WeMapColors sColor = WeMapColors.get(selectedColor, aContext);
            if (sColor != null) {
                adapter.setSelected(sColor.getListPosition());
            }

            colorLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    adapter.setSelected(position);
                    adapter.notifyDataSetChanged();
                }
            });

            dialog.setNeutralButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writing the shared field means the next create dialog starts with this color
                    // too.
                    WeMapColors sColor = WeMapColors.get(adapter.selectedPosition);
                    selectedColor = sColor.getColor(aContext);
                    colorDisplay.setBackgroundColor(selectedColor);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds a one-line description of a touch event, e.g. "event ACTION_POINTER_DOWN(pid
     * 1)[#0(pid 0)=100,200;#1(pid 1)=300,400]", with the action name taken from the masked action
     * code.
     */
    private void dumpEvent(MotionEvent event) {
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" ).append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            // Shifting the action by ACTION_POINTER_ID_SHIFT gives the index of the pointer that
            // went down or up.
            sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]" );
    }
}
